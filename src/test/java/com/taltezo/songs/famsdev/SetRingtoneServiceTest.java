/*
 * Runs SetRingtoneService on one request at a time and listens on the local broadcast manager for
 * its reply. setAs registers a receiver for the two reply actions and builds the intent with the
 * item, folder and type extras. It calls onHandleIntent on the test thread, idles the main looper
 * so the broadcast is delivered, then unregisters and returns the action suffix. The tests read
 * the new default sound back through RingtoneManager and the content resolver and compare its
 * bytes with the source.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String FOLDER = "Audio482896";
    static final String TRACK = "tone_a.ogg";
    /**
     * Every action and extra name shares this prefix; the receiver strips it so replies compare as
     * the short names RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.taltezo.songs.famsdev.SetRingtoneService.";

    private String reply;

    private String setAs(AudioItem item, int type) {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reply = intent.getAction().substring(PREFIX.length());
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Cleared before each call so a missing broadcast returns null instead of the previous
        // answer.
        reply = null;
        // onHandleIntent is called directly instead of through startService, so the work is
        // finished before the looper is idled and the reply delivered.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return reply;
    }

    @Test
    public void setsAssetTrackAsDefaultSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioItem item = new AudioItem(TRACK, "Tone", "", AudioItem.TrackType.ASSET);
        long size = context.getAssets().openFd(FOLDER + "/" + TRACK).getLength();
        // The same asset is set for each of the three types in turn. Each must read back exactly
        // the asset's length: a 1000-byte asset gives 1000 single-byte reads before read returns
        // -1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            assertEquals("RINGTONE_SET", setAs(item, type));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            InputStream in = context.getContentResolver().openInputStream(uri);
            long read = 0;
            while (in.read() >= 0) {
                read++;
            }
            assertEquals(size, read);
            in.close();
        }
    }

    @Test
    public void remoteTrackComesFromTheFileTheAudioCacheHolds() throws Exception {
        String url = "http://127.0.0.1:9/b.ogg";
        // The track is not downloaded here; the three bytes cached for the URL are what must end
        // up as the alarm sound, so read returns 3 into the eight-byte buffer.
        AudioHost.cacheFile(url, new byte[] {1, 2, 3});
        try {
            assertEquals("RINGTONE_SET", setAs(new AudioItem(url, "B", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM));
            Context context = RuntimeEnvironment.getApplication();
            InputStream in = context.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
            assertEquals(3, in.read(new byte[8]));
            in.close();
        } finally {
            // Placed in finally so it runs even when an assertion fails, leaving audio_cache.dat
            // registered with null for the tests that follow.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void liveStreamOrMissingFileIsAnError() {
        // A live stream has no file to copy, and an asset name absent from the folder cannot be
        // opened, so both must answer ERROR rather than RINGTONE_SET.
        assertEquals("ERROR", setAs(new AudioItem("http://127.0.0.1:1/live", "Live", "",
                AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", setAs(new AudioItem("missing.ogg", "Missing", "",
                AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM));
    }
}
