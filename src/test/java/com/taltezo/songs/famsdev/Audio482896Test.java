/*
 * Drives the Audio482896 screen through AudioHost, which starts it, waits for conditions and
 * exposes the player (audio) and download cache (cache) the screen uses. A local HttpServer on a
 * port the system picks serves /song.mp3 in two halves that the hold latch can keep apart, and
 * /7.html as the live stream's status page, counting each request. Most tests call open() to save
 * a three-track playlist first. They then act through row taps, the toolbar menu and the row
 * context menu, where pick chooses an entry by its group id. Results are read from views, toasts,
 * dialogs, started intents and the player's state.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio482896 opened from the launcher. Its saved playlist holds an asset, a remote file and a
 * live stream served from 127.0.0.1; without one, the manager expands the resources.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio482896Test {
    /**
     * ASSET, REMOTE and STREAM are the row positions of the playlist open() saves. SIZE is the
     * byte length /song.mp3 declares and the length a finished download must reach.
     */
    private static final int ASSET = 0, REMOTE = 1, STREAM = 2, SIZE = 20000;
    private AudioHost host;
    private HttpServer server;
    private String base;
    /**
     * Written by server threads and read by the test thread, hence volatile. statusHits counts
     * /7.html requests, and badStatus makes that page a body with no status line.
     */
    private volatile int statusHits;
    private volatile boolean badStatus;
    /** The remote file is sent in two halves; the second waits until this is released. */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        host = new AudioHost();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound, so tests never depend on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The full length is declared before any byte is sent, so the client expects SIZE
                // bytes while only the first half has arrived.
                exchange.sendResponseHeaders(200, SIZE);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[SIZE / 2]);
                // Flushing the first half lets the download get under way, and be seen as
                // DOWNLOADING, while the handler blocks below.
                out.flush();
                try {
                    // With the default latch of count 0 this returns at once and the file arrives
                    // whole. Otherwise it waits for countDown, or for at most 10 seconds.
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The second half completes the SIZE bytes, so a download that was not cancelled
                // ends with a file of exactly SIZE.
                out.write(new byte[SIZE / 2]);
                out.close();
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statusHits++;
                // In the good body, the other test class reads 12 as listeners, 9 as unique
                // listeners, 30 as the peak, 100 as the maximum, 128 as the bitrate and the last
                // field as the song title. The bad body has no such line.
                reply(exchange, "text/html", (badStatus ? "<html><body>Not a status page</body></html>"
                        : "<html><body>12,1,30,100,9,128,Band - Song</body></html>").getBytes("UTF-8"));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, such as a handler
        // still blocked on hold.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length sent is the body's exact byte count, so the client reads the whole page and
        // the exchange ends cleanly.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Saves the playlist the manager LOADs: an asset, a remote file and a live stream. */
    private Audio482896 open() throws Exception {
        // The saved list is built from parallel arrays, one entry per track: a file, a title, a
        // description and a kind. The live stream is the one whose path starts with ';'.
        Playlist saved = new Playlist.Builder("Audio482896/playlist_914869_798291_482896", null)
                .expand(new String[] {"tone_a.ogg", base + "/song.mp3", base + "/;stream.mp3"},
                        new String[] {"Tone A", "Song", "Radio"},
                        new String[] {"A 440 Hz tone", "A remote song", "A live stream"},
                        new String[] {"asset", "remote", "stream"}).build();
        // Artist and year are set only on the asset after build. This is why the asset alone
        // shares as "Tone A (Tuner, 2001)".
        saved.getItem(ASSET).artist = "Tuner";
        saved.getItem(ASSET).year = "2001";
        // The playlist has to be written under this file name before the screen starts, so the
        // manager finds it on launch.
        new Playlist.PlaylistStore(saved).write(host.app, "Audio482896_playlist.json");
        final Audio482896 screen = host.start(Audio482896.class).get();
        // The screen loads the list asynchronously, so callers only get it back once all three
        // rows are bound.
        host.waitFor(() -> rows(screen) == 3);
        return screen;
    }

    private static int rows(Activity screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // 0 while no adapter is set yet lets waitFor poll before the list is bound, instead of
        // failing on null.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A measure spec of 0 is UNSPECIFIED, and the explicit 1000x2000 layout makes the list
        // create view holders. Without it, findViewHolderForAdapterPosition finds none and this
        // returns a null view.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view of a screen, row or dialog; null when it is hidden. */
    private static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        // Only GONE counts as hidden; an INVISIBLE view still returns its text.
        return v.getVisibility() != View.GONE ? ((TextView) v).getText().toString() : null;
    }

    /** Builds the row's context menu as a long press does, and picks the entry of the group. */
    private boolean pick(Activity screen, int position, int group) {
        MenuItem item = AudioHost.rowMenu(screen, row(screen, position), group);
        // false when the row's menu has no entry in that group, or when the screen does not handle
        // it. Tests rely on false to show an entry is not offered.
        return item != null && screen.onContextItemSelected(item);
    }

    private static Menu menu(Activity screen) {
        // Idling the main looper first runs posted work, so the toolbar menu is in place before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Track info from the row menu: the dialog once its lookup has ended. Robolectric's showDialog
     * prepares a kept dialog only when it creates it, so the last one is removed first.
     */
    private Dialog info(Audio482896 screen, int position) throws Exception {
        // Dialog id 2 is the track info dialog. Removing it makes the next showDialog create, and
        // so prepare, it for the new row.
        screen.removeDialog(2);
        assertTrue(pick(screen, position, 6));
        // Showing alone is not enough; the wait also needs title_text to exist, that is, the
        // content laid in once the lookup ends.
        host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTracksExpandedByItsManager() throws Exception {
        // With no saved playlist, the rows come from the manager's own expansion of the resources,
        // giving Tone C and Tone E.
        ActivityController<Audio482896> controller = host.start(Audio482896.class);
        host.waitFor(() -> rows(controller.get()) == 3);
        assertEquals("Tone C", text(row(controller.get(), 1), R.id.row_title));
        MenuItem refresh = menu(controller.get()).findItem(R.id.refresh);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // During a refresh, the refresh item's action view is a ProgressBar. It is cleared when
        // the refresh ends, which the wait below detects.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.waitFor(() -> refresh.getActionView() == null);

        // Recreating the activity must bring back the same three rows.
        controller.recreate();
        host.waitFor(() -> rows(controller.get()) == 3);
        assertEquals("Tone E", text(row(controller.get(), 2), R.id.row_title));
    }

    @Test
    public void playsTracksWithControlsAndSeekBar() throws Exception {
        Audio482896 screen = open();
        row(screen, ASSET).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        // The tone lasts 3000 ms, which formats as 0:03. The seek bar's maximum is the duration in
        // milliseconds.
        assertEquals("0:03", text(screen, R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        // 1100 ms of looper time moves the position past 1000 ms, and 1100 / 1000 = 1 whole second
        // shows as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(screen, R.id.time_current));
        // fromUser true marks this as a drag by the user, which seeks the player to 2000 ms, shown
        // as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, host.audio.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        // Resuming has to continue from the 2000 ms position, not restart the track.
        host.waitFor(() -> host.audio.isPlaying() && host.audio.getCurrentPosition() >= 2000);
        screen.findViewById(R.id.next).performClick();
        host.waitFor(() -> host.audio.isPlaying() && "Song".equals(text(screen, R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        host.waitFor(() -> host.audio.isPlaying() && "Tone A".equals(text(screen, R.id.track_title)));
        // After prev and next, the row of the playing track is the one marked activated.
        assertTrue(row(screen, ASSET).isActivated());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor(() -> host.audio.isStopped());
        // After stop, the title falls back to the no_track string and the clock to 0:00.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        ActivityController<Audio482896> first = host.start(Audio482896.class);
        Audio482896 screen = first.get();
        host.waitFor(() -> rows(screen) == 3);
        menu(screen);
        // Choosing single repeat swaps the indicator to the repeat-one icon and sets ONE_TRACK on
        // the player.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // Tapping the repeat indicator moves from one track to all tracks, as the toast shows.
        // This is why the restarted screen has repeat_mode_all checked.
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The shuffle indicator's colour filter while shuffle is off serves as the reference for
        // the on state.
        android.graphics.ColorFilter off = shuffle.getColorFilter();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertFalse(off.equals(shuffle.getColorFilter()));
        // Each tap on the shuffle indicator toggles shuffle, so two taps leave it on.
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // Destroying the first screen and starting a new one shows both modes are stored, not just
        // kept in the activity.
        first.pause().stop().destroy();

        Audio482896 again = host.start(Audio482896.class).get();
        host.waitFor(() -> rows(again) == 3);
        Menu menu = menu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(off.equals(((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // shuffle on puts the playing track first; the rows follow, so a tapped row plays what it shows
        row(again, 1).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_on);
        String shown = text(row(again, 1), R.id.row_title);
        row(again, 1).performClick();
        host.settle();
        assertEquals(shown, text(again, R.id.track_title));
    }

    @Test
    public void showsTrackInfoFromTheRowMenu() throws Exception {
        Audio482896 screen = open();
        // Each asset file descriptor becomes the key "asset@" plus its offset. This lets the
        // metadata below be registered for the asset's data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio482896/tone_a.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The asset's title tag overrides the playlist title "Tone A". Having no album tag, it
        // leaves album_text hidden.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        Dialog dialog = info(screen, ASSET);
        assertEquals("Concert A", text(dialog, R.id.title_text));
        assertEquals("Tuner", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A 440 Hz tone", text(dialog, R.id.description_text));

        dialog = info(screen, REMOTE);
        // The remote file has no title tag, so the playlist title "Song" stays. Album and year
        // come from its tags, and artist stays hidden.
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("2016", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.artist_text));

        dialog = info(screen, STREAM);
        String nl = System.getProperty("line.separator");
        // A live stream's title is the playlist title, a blank line, and the song field of the
        // status page.
        assertEquals("Radio" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals("A live stream", text(dialog, R.id.description_text));
    }

    /** Whether the user allows the app to write system settings (app op 23, WRITE_SETTINGS). */
    private void writeSettings(int mode) {
        // The app op mode decides whether the app may write system settings: MODE_IGNORED refuses
        // and MODE_ALLOWED grants.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(23,
                android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void sharesAndSetsSoundsThroughThePermissionScreens() throws Exception {
        Audio482896 screen = open();
        assertTrue(pick(screen, REMOTE, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A remote track shares its title followed by its URL.
        assertEquals("Listening to Song " + base + "/song.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        writeSettings(AppOpsManager.MODE_IGNORED);
        // Group 1 sets the ringtone. With write-settings refused, it first asks in a dialog.
        assertTrue(pick(screen, ASSET, 1));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Confirming the dialog opens the system screen where the user grants write-settings.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Once write-settings is granted, the storage permission is requested with request code 1,
        // matching group 1.
        assertEquals(1, asked.requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting storage lets the ringtone be set, which may finish after this call returns;
        // hence the wait.
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheRowMenu() throws Exception {
        // A latch of count 1 holds the second half of the file, so the download stays in progress
        // until it is cancelled.
        hold = new CountDownLatch(1);
        Audio482896 screen = open();
        String song = base + "/song.mp3";
        // Group 12 starts a download and group 13 cancels it. The latch is only released
        // afterwards, so the cancel meets a running download.
        assertTrue(pick(screen, REMOTE, 12));
        host.waitFor(() -> host.cache.getCacheItem(song).state == CacheItem.CacheState.DOWNLOADING);
        assertTrue(pick(screen, REMOTE, 13));
        host.settle();
        hold.countDown();
        host.waitFor(() -> host.cache.getCacheItem(song).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download must not start playback.
        assertFalse(host.audio.isPlaying());

        // The latch is now at 0, so group 11 downloads the whole file at once and plays the track.
        assertTrue(pick(screen, REMOTE, 11));
        host.waitFor(() -> host.audio.isPlaying() && "Song".equals(text(screen, R.id.track_title)));
        File file = new File(host.cache.getCachePath(song));
        assertEquals(SIZE, file.length());
        // Group 19 deletes the download: the file goes and the cache entry's downloaded flag
        // clears.
        assertTrue(pick(screen, REMOTE, 19));
        host.waitFor(() -> !file.exists() && !host.cache.getCacheItem(song).downloaded);
    }

    @Test
    public void failedStreamStatusShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        badStatus = true;
        Audio482896 screen = open();
        for (int i = 0; i < 2; i++) {
            // The dialog is opened twice, yet statusHits stays at 1. A failed status lookup is
            // remembered and not requested again, and its title is shown without a song line or
            // status block.
            Dialog dialog = info(screen, STREAM);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream", text(dialog, R.id.description_text));
            assertEquals(1, statusHits);
        }
    }

    @Test
    public void setAsRefusesLiveStreamsAndDropsARequestStillNotAllowed() throws Exception {
        Audio482896 screen = open();
        // Storage is granted first, so the live-stream refusal and the later write-settings
        // refusal are the only things stopping each request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm sound, which a live stream can never become.
        assertTrue(pick(screen, STREAM, 3));
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        writeSettings(AppOpsManager.MODE_IGNORED);
        assertTrue(pick(screen, ASSET, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Coming back from the settings screen with RESULT_CANCELED, while write-settings is still
        // refused, drops the notification request (group 2).
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTheTrackDetailsOrWhatIsPlaying() throws Exception {
        Audio482896 screen = open();
        assertTrue(pick(screen, ASSET, 4));
        assertEquals("Listening to Tone A (Tuner, 2001)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(screen);
        // Before any row is tapped, the toolbar's share gives the same text as the first row's
        // share.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A (Tuner, 2001)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(screen, REMOTE).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        // Once the remote track plays, the toolbar's share follows the playing track, URL
        // included.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Song " + base + "/song.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playerErrorIsShownAsTheTitle() throws Exception {
        Audio482896 screen = open();
        // Setting this data source now throws, so playing the remote row fails with the message
        // shown as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/song.mp3"), new IOException("gone"));
        row(screen, REMOTE).performClick();
        host.waitFor(() -> text(screen, R.id.track_title).startsWith("Unable to play " + base + "/song.mp3"));
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void cacheSyncClearsTheFlagOfADownloadWhoseFileIsGone() throws Exception {
        Audio482896 screen = open();
        String song = base + "/song.mp3";
        assertTrue(pick(screen, REMOTE, 12));
        // Group 12 is only offered while the track is not downloaded, so after the download it is
        // gone.
        host.waitFor(() -> host.cache.getCacheItem(song).downloaded);
        assertFalse(pick(screen, REMOTE, 12));
        assertTrue(new File(host.cache.getCachePath(song)).delete());

        // A new screen syncs the cache with the files on disk. The missing file clears the
        // downloaded flag and brings group 12 back.
        Audio482896 again = host.start(Audio482896.class).get();
        host.waitFor(() -> rows(again) == 3 && !host.cache.getCacheItem(song).downloaded);
        assertTrue(pick(again, REMOTE, 12));
    }
}
