package com.taltezo.songs.famsdev;

import java.util.Locale;

/**
 * Formats a playback position or duration for display.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int ms) {
        // Integer division drops the milliseconds: 61999 ms is 61 s, shown "1:01"; 3725000 ms is
        // shown "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
