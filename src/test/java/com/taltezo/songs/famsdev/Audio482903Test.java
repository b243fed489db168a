/*
 * Drives the Audio482903 screen through AudioHost, on an h880dp configuration, with one local
 * HttpServer handler for every path. The handler serves the stream status page from the status
 * field, and audio files as two halves of zeros, where slow.mp3 waits for the release latch.
 * start() opens the screen on the manager's own two tracks, while startWithSavedTracks() first
 * saves a four-track playlist. Tests act through clicks, toolbar menu items and row context menu
 * entries picked by group id, settling after each. They then check views, toasts, dialog texts,
 * started intents, default sounds and the player and cache state.
 */
package com.taltezo.songs.famsdev;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h880dp")
public class Audio482903Test {
    /**
     * Each audio response declares SIZE bytes and sends them as two writes of SIZE / 2.
     */
    private static final int SIZE = 40000;

    private AudioHost host;
    private ActivityController<Audio482903> controller;
    private Audio482903 screen;
    private HttpServer server;
    private String base;
    /**
     * The body of /7.html, set by a test before the screen asks for it.
     */
    private String status = "";
    /**
     * Counts /7.html requests from the server's threads, so a test can assert that a failed status
     * is fetched only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Holds slow.mp3 halfway until counted down. Each test gets a new latch of count 1, so it is
     * released at most once.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        host = new AudioHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/" matches every request path, so serve alone answers the status page and all audio
        // files.
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing the latch here lets a handler still blocked on slow.mp3 finish, before stop(0)
        // closes the server.
        release.countDown();
        server.stop(0);
        // The registered cache map and the DataSource transforms and metadata are static. They are
        // reset so that nothing carries into the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    /** The remote host: the stream's status page, and audio files (slow.mp3 waits halfway for the test). */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The status page sends its whole text. Any other path sends the first of two halves of
        // zeros.
        byte[] body = path.equals("/7.html") ? status.getBytes("UTF-8") : new byte[SIZE / 2];
        if (path.equals("/7.html")) {
            statusRequests.incrementAndGet();
        }
        exchange.getResponseHeaders().set("Content-Type", path.equals("/7.html") ? "text/html" : "audio/mpeg");
        // Audio declares the full SIZE before half of it is sent, so a download is visibly in
        // progress between the two writes.
        exchange.sendResponseHeaders(200, path.equals("/7.html") ? body.length : SIZE);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        try {
            if (path.equals("/slow.mp3")) {
                // Only slow.mp3 waits here, for release or at most 10 seconds, which keeps its
                // download running long enough to be cancelled.
                release.await(10, TimeUnit.SECONDS);
            }
            // The status body went out in full above; audio paths send their second half to reach
            // SIZE.
            if (!path.equals("/7.html")) {
                out.write(body);
            }
        } catch (InterruptedException | IOException ignored) {
        }
        // Closing the exchange ends the response even when the second write failed, for example
        // after a cancelled download hung up.
        exchange.close();
    }

    private void start() throws Exception {
        controller = host.start(Audio482903.class);
        screen = controller.get();
        // The list is filled asynchronously; waiting for a non-empty adapter makes every test
        // start with its rows bound.
        host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    /** Starts the screen over a saved playlist that its manager loads: an asset, remote files and a live stream. */
    private void startWithSavedTracks() throws Exception {
        // Four tracks: a 392 Hz asset, a remote song, a live stream whose path starts with ';',
        // and slow.mp3, which the server holds halfway.
        Playlist playlist = new Playlist.Builder("Audio482903/playlist_914869_798291_482903", "T").expand(
                new String[] {"tone_g.ogg", base + "/song.mp3", base + "/;stream.mp3", base + "/slow.mp3"},
                new String[] {"Tone G", "Song", "Radio", "Slow"},
                new String[] {"A 392 Hz tone", "Remote song", "Live radio", "Slow song"},
                new String[] {"asset", "remote", "stream", "remote"}).build();
        // Artist and year are set only on the asset, so only its share text and info carry "Band"
        // and "2016".
        playlist.getItem(0).artist = "Band";
        playlist.getItem(0).year = "2016";
        new Playlist.PlaylistStore(playlist).write(host.app, "Audio482903_playlist.json");
        start();
        // Four rows confirm the saved playlist, not the manager's two default tracks, was loaded.
        assertEquals(4, list().getAdapter().getItemCount());
    }

    private void restart() throws Exception {
        // A full pause, stop and destroy before a new start shows that modes survive a fresh
        // screen, not just a recreation.
        controller.pause().stop().destroy();
        start();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // This does no layout pass of its own; it relies on the rows already being laid out on the
        // tall h880dp screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The entry of the row's context menu in the group, as the adapter and the screen build it. */
    private MenuItem rowMenu(int position, int group) {
        return AudioHost.rowMenu(screen, row(position), group);
    }

    private void select(int position, int group) throws Exception {
        screen.onContextItemSelected(rowMenu(position, group));
        host.settle();
    }

    /** Opens the row's track info, returns the texts it shows, closes it. */
    private String info(int position) throws Exception {
        // Group 6 is track info. The dialog is an AlertDialog that shows once its lookup ends.
        select(position, 6);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // Hidden fields add nothing, so "Slow|Slow song|" means only title and description
            // were shown. Each shown text is followed by '|'.
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(view.getText()).append('|');
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; a device prepares it on each show
        screen.removeDialog(2);
        // The joined texts, with a trailing '|' after each visible field.
        return shown.toString();
    }

    /** Confirms the latest dialog; returns the screen it opens for a result. */
    private ShadowActivity.IntentForResult confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private void setCanWriteSettings(boolean allowed) {
        // MODE_ERRORED refuses write-settings and MODE_ALLOWED grants it, for this app's uid and
        // package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private boolean soundSet(int type) {
        // A sound counts as set once the default URI of its type is non-null.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null;
    }

    @Test
    public void listsTracksThroughItsManagerAndKeepsThemOnRotation() throws Exception {
        start();
        // With no saved playlist, the manager's own two tracks are listed.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While refreshing, the refresh item shows a ProgressBar as its action view, which is
        // cleared once settled.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());

        // After recreation the screen field has to be read again from the controller, since the
        // old instance is gone.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void tapPlaysAndControlsFollow() throws Exception {
        start();
        row(1).performClick();
        host.settle();
        assertEquals("Tone B", text(R.id.track_title));
        // The tone lasts 3000 ms, so the total shows 0:03 and the seek bar maximum is 3000.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        // While playing, pause is shown and play is GONE; pausing swaps them back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second of looper time moves the position to 1000 ms, which shows as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seek.getMax());
        // fromUser true marks this as a drag by the user, seeking the player to 2000 ms, shown as
        // 0:02.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, host.audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.prev);
        // In the default list, Tone G comes before Tone B, so prev from row 1 reaches row 0.
        assertEquals("Tone G", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        menu(R.id.goto_current_track);
        // Once stopped there is no current track, so this only shows the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatWithIndicatorsAndToastsAreKept() throws Exception {
        start();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The play button's filter is taken as the "on" tint, and the shuffle indicator's starting
        // filter as "off". They differ, so each comparison below tells the two apart.
        Object on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        Object off = shuffle.getColorFilter();
        assertFalse(on.equals(off));
        menu(R.id.shuffle_mode_on);
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        // The repeat indicator moves from one track to all tracks, showing the plain repeat icon
        // in the on tint.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // After a full restart, shuffle is still on and repeat still covers all tracks. One more
        // tap on repeat turns it off.
        restart();
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // shuffle on puts the playing track first; the rows follow, so a tapped row plays what it shows
        row(1).performClick();
        host.settle();
        menu(R.id.shuffle_mode_on);
        CharSequence shown = ((TextView) row(1).findViewById(R.id.row_title)).getText();
        row(1).performClick();
        host.settle();
        assertEquals(shown, text(R.id.track_title));
    }

    @Test
    public void trackInfoFromTheRowMenu() throws Exception {
        // Every asset file descriptor maps to the key "asset", so the tags below apply to the tone
        // whatever its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2016");
        // The remote song's title tag replaces the playlist title, so its info shows "Song Title"
        // rather than "Song".
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_TITLE, "Song Title");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ALBUM, "Album");
        status = "<html><body>12,1,30,100,9,128,Band - Live song</body></html>";
        startWithSavedTracks();
        assertEquals("Tone G|Band|2016|A 392 Hz tone|", info(0));
        assertEquals("Song Title|Album|Remote song|", info(1));
        // The stream's title joins the playlist title and the song field by a blank line, and the
        // status page fills the block that follows.
        assertEquals("Radio\n\nBand - Live song|The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps|Live radio|", info(2));
        // slow.mp3 has no tags, so only the playlist title and description are shown.
        assertEquals("Slow|Slow song|", info(3));
    }

    @Test
    public void sharesAndSetsSoundsThroughTheWriteSettingsScreen() throws Exception {
        startWithSavedTracks();
        select(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the asset has artist and year, which its share adds in parentheses.
        assertEquals("Listening to Tone G (Band, 2016)", share.getStringExtra(Intent.EXTRA_TEXT));

        setCanWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 is the notification sound. With storage granted but write-settings refused, it
        // asks for the settings screen first.
        select(0, 2);
        ShadowActivity.IntentForResult settings = confirm();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's package.
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertFalse(soundSet(RingtoneManager.TYPE_NOTIFICATION));
        setCanWriteSettings(true);
        // Returning with RESULT_OK, now that write-settings is allowed, carries out the waiting
        // notification request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.waitFor(() -> soundSet(RingtoneManager.TYPE_NOTIFICATION));
        // With both grants in place, group 1 sets the ringtone straight away.
        select(0, 1);
        host.waitFor(() -> soundSet(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesFromTheRowMenu() throws Exception {
        startWithSavedTracks();
        String url = base + "/song.mp3";
        // The live stream row offers no group 11 entry, so it cannot be downloaded and played.
        assertNull(rowMenu(2, 11));
        // Group 11 downloads the remote song in full, SIZE bytes, and plays it.
        select(1, 11);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("Song", text(R.id.track_title));
        String path = host.cache.getCachePath(url);
        assertEquals(SIZE, new File(path).length());
        menu(R.id.share);
        assertEquals("Listening to Song " + url, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 19 deletes the download. Afterwards the row offers group 12 again.
        select(1, 19);
        host.waitFor(() -> !new File(path).exists());
        assertFalse(host.cache.isCached(url));
        assertNotNull(rowMenu(1, 12));

        String slow = base + "/slow.mp3";
        // slow.mp3 stays DOWNLOADING until release, which gives group 13 a running download to
        // cancel.
        select(3, 12);
        host.waitFor(() -> host.cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        select(3, 13);
        release.countDown();
        host.waitFor(() -> host.cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // Cancelling leaves no partial file, and the row offers the download again.
        assertFalse(new File(host.cache.getCachePath(slow)).exists());
        assertNotNull(rowMenu(3, 12));
    }

    @Test
    public void failedStreamStatusIsNotFetchedAgainEvenAfterRotation() throws Exception {
        status = "<html><body>Not a status page</body></html>";
        startWithSavedTracks();
        assertEquals("Radio|Live radio|", info(2));
        // The failure is remembered across recreation: the second info still shows no status and
        // the server counts one request.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals("Radio|Live radio|", info(2));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void soundRules() throws Exception {
        TelephonyManager phone = host.app.getSystemService(TelephonyManager.class);
        // With no phone radio, the row offers no ringtone entry (group 1).
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        startWithSavedTracks();
        assertNull(rowMenu(0, 1));

        // the storage permission is asked with the sound type as request code
        select(0, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granting the storage permission for request code 2 carries out the notification request.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.waitFor(() -> soundSet(RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 3);
        // Group 3 is the alarm sound, which a live stream cannot become.
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // coming back from the write-settings screen without the grant drops the request
        setCanWriteSettings(false);
        select(0, 3);
        // With write-settings still refused, returning from the settings screen with
        // RESULT_CANCELED leaves no alarm set.
        shadowOf(screen).receiveResult(confirm().intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertFalse(soundSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void cacheSyncClearsEntriesWhoseFileIsGone() throws Exception {
        startWithSavedTracks();
        String url = base + "/song.mp3";
        // Group 12 downloads the song, after which the row offers deletion (group 19).
        select(1, 12);
        host.waitFor(() -> host.cache.isCached(url));
        assertNotNull(rowMenu(1, 19));
        controller.pause().stop();
        host.settle();
        assertTrue(new File(host.cache.getCachePath(url)).delete());
        // Restarting the stopped screen syncs with the disk. The deleted file clears the cached
        // flag and brings back group 11.
        controller.restart().resume();
        host.waitFor(() -> !host.cache.isCached(url));
        assertNotNull(rowMenu(1, 11));
    }

    @Test
    public void rowMenuPlaybackActsOnTheCurrentTrackOnly() throws Exception {
        startWithSavedTracks();
        // Group 14 starts playing row 0.
        select(0, 14);
        assertTrue(host.audio.isPlaying());
        // An item with group 16 that does not come from a row's menu is ignored, so playback goes
        // on.
        RoboMenuItem notCurrent = new RoboMenuItem(1);
        notCurrent.setGroupId(16);
        screen.onContextItemSelected(notCurrent);
        host.settle();
        assertTrue(host.audio.isPlaying());
        // Playing 1500 ms first puts the position past 0, so the check after group 18 shows a real
        // rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // On the current track, group 16 pauses, 18 moves to position 0, 15 resumes and 17 stops.
        select(0, 16);
        assertTrue(host.audio.isPaused());
        select(0, 18);
        assertEquals(0, host.audio.getCurrentPosition());
        select(0, 15);
        assertTrue(host.audio.isPlaying());
        select(0, 17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void anotherListPlayingLeavesTheControlsToIt() throws Exception {
        Playlist other = new Playlist.Builder("Audio482907/playlist_914869_798291_482907", "T")
                .expand(new String[] {"tone_d.ogg"}, new String[] {"Tone D"}, new String[] {""}, new String[] {"asset"}).build();
        // Another list is set on the shared player before this screen starts, so the screen shows
        // no track as its own.
        host.audio.setPlaylist(other);
        start();
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // next only marks row 1 as activated, while the player stays stopped; play then starts
        // Tone B from this screen's list.
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertTrue(host.audio.isStopped());
        click(R.id.play);
        assertEquals("Tone B", text(R.id.track_title));
    }
}
