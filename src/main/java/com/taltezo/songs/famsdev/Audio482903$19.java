package com.taltezo.songs.famsdev;

import android.widget.Toast;

final class Audio482903$19
  implements Runnable
{
  final Audio482903 this$0;

  Audio482903$19(Audio482903 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed first so the failure toast is not left behind an open dialog; the
    // toast uses the long duration value 1.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
