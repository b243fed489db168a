/*
 * Ends a failed track-info request on Audio482896 by removing the progress dialog and showing a
 * long toast; the trackInfo fields are not touched.
 */
package com.taltezo.songs.famsdev;

import android.widget.Toast;

final class Audio482896_TrackInfoFailure implements Runnable {
    final Audio482896 activity;
    
    Audio482896_TrackInfoFailure(Audio482896 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio482896.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
