package com.taltezo.songs.famsdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to (not the current one of
 * AudioCacheService) and answers with SAVED or ERROR, echoing the request's extras. It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // This extra is AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and saver read.
        String filename = intent.getStringExtra("com.taltezo.songs.famsdev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.taltezo.songs.famsdev.extra.KEY");
        String path = intent.getStringExtra("com.taltezo.songs.famsdev.extra.PATH");
        String result = "SAVED";
        try {
            // the registered map is updated, so a later save of it keeps the entry
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // An unregistered index is read from disk and written back, but it is not
                // registered.
                map = new AudioCacheMap(null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Only the file's name is stored, and getPath puts it under getCacheDirPath. So
            // "…/cache/audio/1_song.mp3" is stored as "1_song.mp3", and the file must be in that
            // directory.
            map.setShortPath(key, new File(path).getName());
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.taltezo.songs.famsdev.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so receivers get the key and path back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
