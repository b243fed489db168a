package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the device for the audio screens: binds them to a real AudioService and AudioCacheService,
 * runs every service they start, and decodes each track as a 3 s sound.
 */
class AudioHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** The running instance of each other service: a start goes to it, as on a device. */
    private final Map<Class<?>, ServiceController<?>> started = new HashMap<Class<?>, ServiceController<?>>();
    private int startId;

    AudioHost() {
        // a fresh local broadcast manager, so the screens and services of earlier tests hear nothing
        try {
            // Reflection on the support library's private singleton field; if that field is
            // renamed, setup fails with an IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports 3000 ms and prepares without delay, whatever its content.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Created but never started directly; starts reach them through settle.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding hands out these instances' binders, so the screens talk to the same objects
        // settle starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Opens the screen from the launcher's list. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // -1 when the screen is not in the launcher's list, and the click then fails.
        int row = Arrays.asList(launcher.getParentClassNamesArray()).indexOf(screen.getSimpleName());
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(row);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        settle();
        return controller;
    }

    /** Hands each service start the app asked for to its service, until none is left. */
    void settle() throws Exception {
        // 20 rounds, sleeping 50 ms after a round with work and 20 ms otherwise, so each call
        // takes at least 0.4 s and lets worker threads post results.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            boolean any = false;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                any = true;
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (next.getAction() == null && type == AudioCacheService.class) {
                    continue; // Robolectric lists the bind intent too
                } else if (type == AudioService.class) {
                    // The two bound services take starts on the shared instance, never a new
                    // controller.
                    audio.onStartCommand(next, 0, ++startId);
                } else if (type == AudioCacheService.class) {
                    cache.onStartCommand(next, 0, ++startId);
                } else if (started.containsKey(type)) {
                    started.get(type).withIntent(next).startCommand(0, ++startId);
                } else {
                    started.put(type, Robolectric.buildService(type, next).create().startCommand(0, ++startId));
                }
            }
            Thread.sleep(any ? 50 : 20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 50 settles, so at least 20 s before the assertion fails.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            settle();
        }
        assertTrue(condition.call());
    }

    /** The entry of the row's context menu in the group, as a long press builds it; null when there is none. */
    static MenuItem rowMenu(Activity screen, View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group wins.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Puts a file with the content into the cache index the screens select ("audio_cache.dat") as
     * the download of the URL; unregister the index when done.
     */
    static File cacheFile(String url, byte[] content) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setShortPath(url, cache.createShortPath(url));
        cache.setCached(url, true);
        File file = new File(cache.getPath(url));
        // The cache directory may not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        // Registered under the name the screens select; it stays until a call with null.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        return file;
    }
}
