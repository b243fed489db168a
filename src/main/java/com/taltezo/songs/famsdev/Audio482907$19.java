package com.taltezo.songs.famsdev;

import android.widget.Toast;

final class Audio482907$19
  implements Runnable
{
  final Audio482907 this$0;

  Audio482907$19(Audio482907 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
