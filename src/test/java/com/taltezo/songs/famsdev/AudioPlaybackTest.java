/*
 * Tests the Audio482896 playlist manager, AudioService playback, Playlist rules and AudioItem
 * parceling under Robolectric. The manager tests call onHandleIntent directly: expanding resource
 * arrays into a saved JSON playlist, loading it back subject to a maximum age, and reading the
 * resulting status. Every media source reports a 1000 ms duration, so idling the main looper past
 * that ends a track and drives the service's next, repeat and shuffle logic. One receiver collects
 * all manager and service broadcasts in order into received. The last and states helpers read that
 * list, and states also clears it. Other tests cover playing a remote track from the audio cache
 * and restoring a playlist through a PendingIntent load.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Extra-name prefix shared by the manager intents and their broadcast results.
     */
    private static final String PM = "com.taltezo.songs.famsdev.PlaylistManager.extra.";
    private static final String P96 = Audio482896_PlaylistManager.getActionPrefix();
    private static final String ID96 = "Audio482896/playlist_914869_798291_482896";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * Every matching broadcast in arrival order. load96 and states clear it, and other tests let
     * it grow.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P96 + "broadcast." + a);
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction("com.taltezo.songs.famsdev.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // A fixed 1000 ms duration for every data source; endTrack depends on it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans backwards, so it returns the newest broadcast whose action ends with the suffix, or
     * null when none matches.
     */
    private Intent last(String suffix) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().endsWith(suffix))
                return received.get(i);
        return null;
    }

    /** The expanded A896 tracks: tone_a, then the two entries of chord.m3u. */
    private Playlist expand96(Audio482896_PlaylistManager manager, String filename) {
        // The manager's current playlist is static. Setting a shell with only the path tells
        // EXPAND which playlist to fill.
        Playlist.Builder shell = new Playlist.Builder(app);
        shell.path = ID96;
        Audio482896_PlaylistManager.setCurrentPlaylist(shell.build());
        // onHandleIntent runs synchronously on the test thread; the idle afterwards delivers the
        // broadcasts it sent.
        manager.onHandleIntent(new Intent(P96 + "action.EXPAND")
                .putExtra(PM + "FILES_RES_ID", R.array.Audio482896_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Audio482896_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio482896_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio482896_track_types)
                .putExtra(PM + "FILENAME", filename)
                .putExtra(PM + "SAVE_AFTER_EXPANDING", true));
        idle();
        return Audio482896_PlaylistManager.getCurrentPlaylist();
    }

    private Intent load96(Audio482896_PlaylistManager manager, String filename, long maxAge) {
        // Clearing first makes the returned intent the final broadcast of this load alone. A load
        // that broadcasts nothing would make the index -1 and throw.
        received.clear();
        manager.onHandleIntent(new Intent(P96 + "action.LOAD").putExtra(PM + "FILENAME", filename)
                .putExtra(PM + "MAX_AGE_MILLISECS", maxAge));
        idle();
        return received.get(received.size() - 1);
    }

    @Test
    public void managerExpandsSavesAndLoadsPlaylists() throws Exception {
        // The 896 arrays expand into more tracks and the 907 arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio482896_track_types, R.array.Audio482896_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio482907_track_types, R.array.Audio482907_track_files));
        Audio482896_PlaylistManager manager = Robolectric.buildService(Audio482896_PlaylistManager.class).create().get();

        Playlist expanded = expand96(manager, "Audio482896_playlist.json");
        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertEquals("Audio482896_playlist.json", last("PLAYLIST_SAVED").getStringExtra(PM + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio482896_PlaylistManager.readStatus(app));
        // Three tracks: tone_a, then the two entries of chord.m3u, which sit at indexes 1 and 2.
        assertEquals(3, expanded.size());
        assertEquals("Tone C", expanded.getItem(1).title);
        assertEquals("tone_e.ogg", expanded.getTrackUri(2));
        assertEquals("Audio482896", expanded.folder);

        // A file written moments ago is well within a one-day maximum age.
        Intent loaded = load96(manager, "Audio482896_playlist.json", DAY);
        assertEquals(P96 + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(ID96, loaded.getStringExtra(PM + "PLAYLIST_ID"));
        assertTrue(Audio482896_PlaylistManager.getCurrentPlaylist().isSamePlaylist(expanded));
        // The status moves from SAVED after expanding to FRESH after a successful load.
        assertEquals(PlaylistStatus.FRESH, Audio482896_PlaylistManager.readStatus(app));

        Intent missing = load96(manager, "none.json", DAY);
        assertEquals(P96 + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(PM + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio482896_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleSavedPlaylistsAreNotLoaded() throws Exception {
        Audio482896_PlaylistManager manager = Robolectric.buildService(Audio482896_PlaylistManager.class).create().get();
        Playlist playlist = expand96(manager, "");
        // Two days old exceeds DAY. A stamp one day ahead is rejected as STALE too, so future
        // timestamps count as stale.
        long[] stamps = {System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis() + DAY};
        for (long stamp : stamps) {
            playlist.timestamp = stamp;
            // Writes the file directly, bypassing the manager, so the timestamp is exactly the one
            // set above.
            new Playlist.PlaylistStore(playlist).write(app, "old.json");
            Intent result = load96(manager, "old.json", DAY);
            assertEquals(P96 + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
            assertEquals("STALE", result.getStringExtra(PM + "STATUS"));
            assertEquals(PlaylistStatus.STALE, Audio482896_PlaylistManager.readStatus(app));
        }
        // a max age of 0 (the service's load intent) accepts any age
        assertEquals(P96 + "broadcast.PLAYLIST_LOADED", load96(manager, "old.json", 0).getAction());
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast in order, then clears received so
     * the next call sees only newer states.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : received)
            if (i.getAction().endsWith("STATE_CHANGED"))
                states.add(i.getStringExtra("com.taltezo.songs.famsdev.extra.STATE"));
        received.clear();
        return states;
    }

    /**
     * Every command uses start id 1. Actions that need no track pass index -1.
     */
    private void send(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private void endTrack() {
        // 1001 ms is just past the 1000 ms duration, so the shadow player reports completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void servicePlaysPlaylist() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio482903/playlist_914869_798291_482903";
        Playlist playlist = builder.fromResources(app, R.array.Audio482903_track_files, R.array.Audio482903_track_titles,
                R.array.Audio482903_track_descriptions, R.array.Audio482903_track_types).build();
        service.setPlaylist(playlist);

        // Playing index 1 yields Preparing then Playing; index 1 is Tone B and index 0 is Tone G.
        send(service, service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayState.Playing, playlist.playbackState);
        send(service, service.getPauseAction(), -1);
        // Seeking while paused is reported with POSITION_CHANGED, and resuming continues from 500
        // rather than from 0.
        service.seekTo(500);
        idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra("com.taltezo.songs.famsdev.extra.SEEK_POSITION", 0));
        send(service, service.getPlayAction(), 1);
        assertEquals("[Paused, Playing]", states().toString());
        assertEquals(500, service.getCurrentPosition());

        send(service, service.getNextAction(), -1);   // at the last track, repeat off: stays
        assertEquals(1, playlist.getCurrentIndex());
        send(service, service.getPreviousAction(), -1);
        assertEquals("Tone G", service.getCurrentItem().title);
        states();
        endTrack();                                   // tone G ends, tone B follows
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing]", states().toString());
        endTrack();                                   // the last track ends: stop
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getCurrentPosition());

        // With ONE_TRACK, the ending track 0 restarts at index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 0);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS and SHUFFLE, ending the last track builds a new order and starts at
        // index 0. The playlist still holds its two tracks.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service, service.getPlayAction(), 1);
        endTrack();                                   // past the end: a new order from the start
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.size());

        send(service, service.getStopAction(), -1);
        List<String> states = states();
        // Only the final state is checked, since stopping may pass through other states first.
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void serviceGivesARemoteFileTheAudioCacheHoldsFromThatFile() throws Exception {
        List<DataSource> played = new ArrayList<DataSource>();
        // Records every data source handed to the player, so the test can see whether a local file
        // or the URL was used.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        String url = "http://127.0.0.1:9/b.mp3";
        // Registers an index under audio_cache.dat that marks the URL as cached by an empty file.
        File file = AudioHost.cacheFile(url, new byte[0]);
        try {
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            service.setPlaylist(new Playlist.Builder("Audio482907/remote", "R").expand(new String[] {url},
                    new String[] {"B"}, new String[] {""}, new String[] {"remote"}).build());
            send(service, service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            // While the file exists the service plays its path and is not streaming.
            assertEquals(DataSource.toDataSource(file.getPath()), played.get(0));

            // With the file gone, the next play falls back to streaming the URL itself.
            file.delete();
            send(service, service.getPlayAction(), 0);
            assertTrue(service.isStreaming());
            assertEquals(DataSource.toDataSource(url), played.get(1));
        } finally {
            // Unregistering in finally keeps the cached entry from reaching later tests even when
            // an assert fails.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playIntentRestoresPlaylistThroughLoadIntent() throws Exception {
        Audio482896_PlaylistManager manager = Robolectric.buildService(Audio482896_PlaylistManager.class).create().get();
        expand96(manager, "Audio482896_playlist.json");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio482896_PlaylistManager.createLoadIntent(app, "Audio482896_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
        // The service has no playlist yet. The PLAY intent names the playlist id, the manager
        // prefix and a load PendingIntent, so the service must first have the playlist loaded.
        service.onStartCommand(new Intent("com.taltezo.songs.famsdev.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", 2)
                .putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_ID", ID96)
                .putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_MANAGER_PREFIX", P96)
                .putExtra("com.taltezo.songs.famsdev.extra.TITLE", "Tone E")
                .putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        assertNull(service.getPlaylist());

        // Firing the PendingIntent is recorded as a service start. Handing it to the manager by
        // hand completes the load, after which the service plays index 2, Tone E.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(P96 + "action.LOAD", sent.getAction());
        manager.onHandleIntent(sent);
        idle();
        assertEquals(ID96, service.getPlaylist().id);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistRules() {
        Playlist.Builder builder = new Playlist.Builder("Audio482907/playlist_914869_798291_482907", "T");
        // Three items of three types: an asset, a downloadable remote file and a live stream that
        // is not downloadable.
        Playlist p = builder.expand(new String[] {"a.ogg", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "L"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "stream"}).build();
        assertEquals("Audio482907", p.folder);
        assertTrue(p.getItem(1).isDownloadable() && p.getItem(1).isRemote() && !p.getItem(1).isAsset());
        assertTrue(p.getItem(2).type.isLiveStream() && !p.getItem(2).isDownloadable());
        // index bounds
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        // An out-of-range current index falls back to 0.
        p.setCurrentIndex(3);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(1, p.indexOf("http://h/b.mp3"));
        assertEquals(-1, p.indexOf("x"));
        assertFalse(p.isSamePlaylist(null));
        // repeat at both ends
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceType.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on an AUTOMATIC advance.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // shuffle order: the current track leads and stays current, the same tracks remain
        Playlist original = builder.build();
        p.shuffle();
        // The current track L moves to the front. Any order starting with L differs from A, B, L,
        // so hasSameOrder is false while the track set is unchanged.
        assertEquals("L", p.getItem(0).title);
        assertTrue(p.isCurrentIndex(0));
        assertFalse(p.hasSameOrder(original));
        assertTrue(p.isSamePlaylist(original));
        // cancelled and unreadable expansions
        Playlist.Builder cancelled = new Playlist.Builder("x/y", "T");
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        // A cancelled builder expands to an empty playlist of size 0.
        assertEquals(0, cancelled.expand(new String[] {"a"}, new String[] {"a"}, new String[] {""}, new String[] {"asset"}).build().size());
        new Playlist.Builder(app);
        // A playlist-type entry whose file cannot be read makes build() return null.
        assertNull(new Playlist.Builder("x/y", "T").expand(new String[] {"no.m3u"}, new String[] {"a"},
                new String[] {""}, new String[] {"playlist"}).build());
    }

    @Test
    public void audioItemSurvivesIntentParcel() {
        AudioItem item = new AudioItem("http://h/b.mp3", "B", "d", AudioItem.TrackType.REMOTE);
        item.artist = "X";
        Parcel parcel = Parcel.obtain();
        // Writes the whole Intent to a Parcel and rewinds it before reading, so the extras really
        // go through parceling.
        new Intent().putExtra("item", item).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // The extras class loader is set so the AudioItem extra can be unparceled.
        back.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem copy = back.getParcelableExtra("item");
        // The copy is a distinct object that still compares equal. It keeps the artist, leaves
        // year null and keeps the REMOTE type.
        assertTrue(copy != item && AudioItem.areEqual(copy, item));
        assertEquals("X", copy.artist);
        assertNull(copy.year);
        assertEquals(AudioItem.TrackType.REMOTE, copy.type);
        // areEqual with null is false, and the empty item is not the same as a real one.
        assertFalse(AudioItem.areEqual(null, item) || AudioItem.empty().isSameAs(item));
    }
}
