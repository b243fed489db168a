package com.taltezo.songs.famsdev;

/**
 * Passes the status page read for an item on to the activity. On error it may record the page's
 * URL in lastBadHtml.
 */
final class Audio482903_StreamInfoListener
  implements HtmlLoadTask.ResultListener
{
  final Audio482903 activity;
  final AudioItem item;

  Audio482903_StreamInfoListener(Audio482903 activity, AudioItem item)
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
    // Only a malformed or unreachable page keeps the URL; any other error code is ignored and
    // leaves lastBadHtml unchanged.
    if ((code == HtmlLoadTask.ERROR_MALFORMED) || (code == HtmlLoadTask.ERROR_UNREACHABLE))
      this.activity.lastBadHtml = url;
  }
}
