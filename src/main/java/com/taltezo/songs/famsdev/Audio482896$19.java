package com.taltezo.songs.famsdev;

import android.widget.Toast;

final class Audio482896$19 implements Runnable {
    final Audio482896 audio;
    
    Audio482896$19(Audio482896 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
