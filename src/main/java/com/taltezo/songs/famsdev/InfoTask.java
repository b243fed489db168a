package com.taltezo.songs.famsdev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that runs off the UI thread and reports on it. The audio screens keep the
 * running one so they can cancel it.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Reads the tags of the retriever's source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // A missing tag comes back as null, so any field may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failing release is only logged, so callers need no handling.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
