/*
 * Ends a failed track-info request on Audio482907: the progress dialog is removed and a long toast
 * is shown, while the trackInfo fields stay as they were.
 */
package com.taltezo.songs.famsdev;

import android.widget.Toast;

final class Audio482907_TrackInfoFailure
  implements Runnable
{
  final Audio482907 activity;

  Audio482907_TrackInfoFailure(Audio482907 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio482907.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
