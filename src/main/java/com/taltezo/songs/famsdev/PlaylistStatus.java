package com.taltezo.songs.famsdev;

/**
 * The state of a playlist manager's last request, kept in its preferences and sent by name in its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored and broadcast by name, so renaming a constant breaks values already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
