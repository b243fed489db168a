package com.taltezo.songs.famsdev;

/**
 * One entry of the audio cache: the state of a track's download or playback, whether its file is
 * in the cache, the file's short name inside the cache directory and the saved playback position.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every lookup without an entry; its fields must not be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Empty rather than null while no file is cached.
     */
    public String localFile = "";
    public int progress;

    /**
     * The shared "no entry" item.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
