package com.taltezo.songs.famsdev;

import android.os.Environment;

/**
 * Settings of the audio cache. The cache directory lies on external storage, so the cache and
 * the files in it are usable only while that storage is mounted.
 */
public final class CacheSettings {

    public static boolean isCacheAvailable() {
        // Read on each call, so mounting changes show at once. A read-only mount counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageAvailable() {
        return isCacheAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
