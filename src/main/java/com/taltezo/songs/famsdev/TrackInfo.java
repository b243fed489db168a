package com.taltezo.songs.famsdev;

/** The tags of an audio file; any of them may be null. */
public class TrackInfo {
    /**
     * Fields are set directly; null means the tag is absent.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
