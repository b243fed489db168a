/*
 * Passes a stream status result for one Audio482907 track to the activity's showTrackInfo, and on
 * a malformed or unreachable page stores the URL in lastBadHtml.
 */
package com.taltezo.songs.famsdev;

final class Audio482907_StreamInfoListener
  implements HtmlLoadTask.ResultListener
{
  final Audio482907 activity;
  final AudioItem item;

  Audio482907_StreamInfoListener(Audio482907 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(AudioData data)
  {
    this.activity.showTrackInfo(this.item, data);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Any other error code leaves lastBadHtml unchanged.
    if ((code == HtmlLoadTask.ERROR_MALFORMED) || (code == HtmlLoadTask.ERROR_UNREACHABLE))
      this.activity.lastBadHtml = url;
  }
}
