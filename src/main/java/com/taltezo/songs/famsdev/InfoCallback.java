package com.taltezo.songs.famsdev;

/** Receives a file's tags on the UI thread; null means none could be read. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
