package com.taltezo.songs.famsdev;

final class Audio482907$16
  implements HtmlLoadTask.ResultListener
{
  final Audio482907 this$0;
  final AudioItem val$a;

  Audio482907$16(Audio482907 activity, AudioItem item)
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
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }
}
