/*
 * Reads an audio file's tags from the first URL given: doInBackground opens it with
 * MediaMetadataRetriever and returns the tags, or null when the source fails, and onPostExecute
 * passes that result to the callback.
 */
package com.taltezo.songs.famsdev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file, given its URL. */
public class RemoteInfoTask extends InfoTask<String> {
    private final InfoCallback callback;

    public RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the form of setDataSource that takes a network URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on both success and failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
