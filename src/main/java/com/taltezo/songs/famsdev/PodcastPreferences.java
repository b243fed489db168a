package com.taltezo.songs.famsdev;

import android.content.Context;

/**
 * The podcast settings. The app has no settings screen to choose another player type, so tracks
 * are streamed.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // The context is not read; the result is always STREAM.
        return PlayerType.STREAM;
    }
}
