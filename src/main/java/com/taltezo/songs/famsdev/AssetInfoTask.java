/*
 * Reads the artist, album and year tags of one audio asset from its already opened descriptor,
 * working from the asset's offset and length within that descriptor. The result, or null when
 * reading fails, is handed to the InfoCallback given at construction once the task completes.
 */
package com.taltezo.songs.famsdev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio asset, given its opened descriptor (closed when done). */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length restrict the retriever to the asset's own bytes, since an
            // asset's descriptor can point into a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on success and on failure, so the retriever is released and
            // the descriptor closed either way; a failed close is only logged and does not change
            // the result.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast lets null through, so the callback must handle a null TrackInfo.
        callback.onTrackInfo((TrackInfo) result);
    }
}
