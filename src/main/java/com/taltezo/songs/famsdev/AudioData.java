package com.taltezo.songs.famsdev;

/** A live stream's status, as its server's status page ("7.html") tells it. */
public class AudioData {
    /**
     * The value empty() returns. All its counts and its status are 0, so it reads as offline.
     */
    private static final AudioData EMPTY = new AudioData();

    public int currentListeners;
    /** Non-zero while the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "" so a page without a title still gives a non-null value.
     */
    String songTitle = "";

    /** The shared "no data" value; callers compare with it by reference. */
    public static AudioData empty() {
        return EMPTY;
    }

    /** The current song's title, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
