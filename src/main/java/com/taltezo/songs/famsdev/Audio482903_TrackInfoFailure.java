package com.taltezo.songs.famsdev;

import android.widget.Toast;

/**
 * Failure path of a track-info request. No dialog is shown, only a toast with the error string.
 */
final class Audio482903_TrackInfoFailure
  implements Runnable
{
  final Audio482903 activity;

  Audio482903_TrackInfoFailure(Audio482903 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // The progress dialog is dismissed first so the failure toast is not left behind an open dialog.
    this.activity.removeDialog(Audio482903.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
