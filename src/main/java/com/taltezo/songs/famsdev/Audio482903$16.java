package com.taltezo.songs.famsdev;

final class Audio482903$16
  implements HtmlLoadTask.ResultListener
{
  final Audio482903 this$0;
  final AudioItem val$a;

  Audio482903$16(Audio482903 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onResult(AudioData data)
  {
    this.this$0.showTrackInfo(this.val$a, data);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html; any other error code is ignored and leaves
    // lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }
}
