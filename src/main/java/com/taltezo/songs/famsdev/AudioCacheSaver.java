/*
 * On each start the service first enters the foreground with an ongoing, low-importance
 * notification, then the intent is queued for onHandleIntent. onHandleIntent looks up the map
 * registered under the FILENAME extra, writes it with AudioCacheMap.write, and sends a local
 * broadcast that carries the file name back. AudioCacheUpdater uses the same startForeground
 * helper.
 */
package com.taltezo.songs.famsdev;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file and answers with SAVED or
 * ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the audio_cache
     * channel, which the service may have to create itself.
     */
    static void startForeground(Service service) {
        // Notification channels exist only from Android O; creating the channel again on a later
        // start keeps the existing one with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // On versions before O the channel id is ignored by NotificationCompat.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(R.drawable.ic_audio_cache).setOngoing(true).setShowWhen(false).build();
        // Each start reuses one notification id, so repeated starts update a single notification
        // instead of adding new ones.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs for every start before super queues the intent, so the service goes
        // into the foreground promptly, even when the intent is null.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            // When no map is registered under the name, nothing is written and the result is
            // ERROR.
            if (map == null) {
                result = "ERROR";
            } else {
                map.write(this, filename);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in ".broadcast.SAVED" or ".broadcast.ERROR".
        Intent broadcast = new Intent("com.taltezo.songs.famsdev.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
