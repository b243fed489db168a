/*
 * Runs on the IntentService worker thread, one intent at a time. The file name arrives in the
 * FILENAME extra and is sent back in the same extra, and the outcome is carried by the suffix of
 * the broadcast action. MERGE_AND_DELETE is only echoed, so the receiver of the broadcast acts on
 * it.
 */
package com.taltezo.songs.famsdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new AudioCacheMap, registers it under the file's name and
 * answers with LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent nothing is read and no broadcast is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, filename);
            // The map is registered only after a full read, so a failed read leaves any earlier
            // registration as it was.
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a missing file produces the action ending in ".broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
        broadcast.putExtra("com.taltezo.songs.famsdev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
