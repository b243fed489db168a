package com.taltezo.songs.famsdev;

/**
 * How podcast tracks are played; the audio screens only stream.
 */
public enum PlayerType {
    /**
     * The only value: PodcastPreferences always returns it.
     */
    STREAM
}
