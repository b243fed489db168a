/*
 * Robolectric tests drive the Audio482907 screen through one AudioHost, whose audio player state
 * is what most assertions read. open() starts the screen, records its controller, and keeps
 * `controller` and `screen` pointing at it; close() tears down every recorded controller after
 * each test. The helpers find list rows, read text views, click views and dialog buttons, and call
 * host.settle() so that posted work runs before the next assertion. The tests cover the track
 * list, the playback controls, keeping shuffle and repeat across restarts, the track-info dialog,
 * sharing, setting a track as a sound through the permission screens, and leaving another screen's
 * playback untouched.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio482907Test {
    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh host; tests
     * start screens with it and wait on it for playback to change.
     */
    private final AudioHost host = new AudioHost();
    /**
     * Both fields are reassigned by open(), and `screen` must be fetched again after recreate(),
     * because recreate() replaces the activity instance.
     */
    private ActivityController<Audio482907> controller;
    private Audio482907 screen;

    /**
     * Holds every controller a test starts, including other screens, so close() can find them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * Calling this a second time in a test replaces `controller` and `screen`; the earlier
     * controller stays in `opened` for teardown.
     */
    private void open() throws Exception {
        controller = host.start(Audio482907.class);
        opened.add(controller);
        screen = controller.get();
    }

    /** Stops the screens, so that their receivers leave the shared broadcast manager. */
    @After
    public void close() {
        for (ActivityController<?> c : opened) {
            // Skips controllers the test already destroyed itself, such as the restart in the
            // shuffle test, so only live screens go through pause, stop and destroy.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /**
     * findViewByPosition returns null for a position that is not laid out, so this only works for
     * rows the list has attached.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Settling after the click lets posted UI updates and toasts happen before the caller asserts.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Presses a button of the app's last dialog. */
    private void press(int button) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button's action may post work, so the looper is settled as in click().
        host.settle();
    }

    /** Long-presses the row and picks the entry with this title from the menu it opens, if there is one. */
    private boolean rowMenu(int position, int titleRes) throws Exception {
        // The long press must be handled, because the menu is read back as the latest dialog; if
        // none opened, an older dialog would be searched.
        assertTrue(row(position).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        // Entries are matched on their displayed title, compared with the string resource, not on
        // item ids.
        for (int p = 0; p < items.getAdapter().getCount(); p++) {
            if (screen.getString(titleRes).equals(((MenuItem) items.getAdapter().getItem(p)).getTitle().toString())) {
                shadowOf(items).performItemClick(p);
                host.settle();
                return true;
            }
        }
        // Dismissing when nothing matched keeps a stale menu from being picked up later; returning
        // false lets a test assert that an entry is absent.
        menu.dismiss();
        return false;
    }

    @Test
    public void listsItsTracksAndKeepsThemAcrossRotation() throws Exception {
        open();
        // The screen lists two tracks, and the toolbar has no refresh item.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone D", text(row(0), R.id.row_title));
        assertEquals("A 698 Hz tone", text(row(1), R.id.row_description));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        row(1).performClick();
        // Playback starts asynchronously, so the test waits on the host's player instead of
        // asserting right away.
        host.waitFor(() -> host.audio.isPlaying());
        // recreate() stands in for a rotation; the new activity must show the same list, selection
        // and now-playing state.
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone F", text(row(1), R.id.row_title));
        // The activated row marks the track that is playing.
        assertTrue(row(1).isActivated());
        assertEquals("Tone F", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsATappedTrackAndFollowsTheControls() throws Exception {
        open();
        row(1).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("Tone F", shown(R.id.track_title));
        // The total 0:03 matches the seek bar maximum of 3000 ms checked below.
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone F", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));
        // Advancing the main looper just past one second lets the periodic progress update run
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        // Integer division accepts any progress from 1000 to 1999 ms, so the exact tick time does
        // not matter.
        assertEquals(1, bar.getProgress() / 1000);
        assertEquals("0:01", shown(R.id.time_current));
        // Passing fromUser as true makes this look like a drag, so the screen seeks the player to
        // 2000 ms and the label shows 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, host.audio.getCurrentPosition());
        assertEquals("0:02", shown(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: after another 501 ms the label is invisible, and
        // pressing play makes it visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // From Tone F, prev goes back to Tone D in row 0, and next returns to Tone F.
        click(R.id.prev);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("Tone D", shown(R.id.track_title));
        assertTrue(row(0).isActivated());
        click(R.id.next);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("Tone F", shown(R.id.track_title));
        // Stop resets the title to the no-track text and the time to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));

        // With nothing playing, the go-to-current-track item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        open();
        // The repeat button cycles through one track, all tracks and off, and each step is traced
        // here by its toast and its icon.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        // clickMenuItem returns whether the item was handled; the menu can set the repeat mode
        // directly as well.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        // Destroying and reopening is a restart: the checked menu items and the repeat icon must
        // come from state that outlived the activity.
        controller.pause().stop().destroy();
        open();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        // shuffle on puts the playing track first; the rows follow, so a tapped row plays what it shows
        row(1).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        host.settle();
        // The title is read after the reorder, so the check holds whichever track shuffle moved
        // into row 1.
        String shown = text(row(1), R.id.row_title);
        row(1).performClick();
        host.settle();
        assertEquals(shown, shown(R.id.track_title));
    }

    /**
     * getCreatedFromResId tells which drawable resource the repeat indicator currently shows.
     */
    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** The tag reader keys an asset by its offset in the package, so the screen's own descriptor matches. */
    private DataSource asset(String name) throws Exception {
        // The transform turns every file descriptor into a key built from its offset, so the key
        // computed here equals the one the screen's own open produces.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio482907/" + name);
        // Only the start offset is needed, so the descriptor is closed at once.
        afd.close();
        return DataSource.toDataSource("asset@" + afd.getStartOffset());
    }

    /**
     * The dialog's fields are filled after it opens, so the helper waits for the title view before
     * returning the dialog's view tree.
     */
    private View trackInfo(int position) throws Exception {
        assertTrue(rowMenu(position, R.string.audio_context_menu_track_info));
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void showsAnAssetsTagsOrItsTitleAndDescription() throws Exception {
        // Tone D has an artist and a year but no album, so the album heading is hidden; reading
        // Tone F throws, so its dialog falls back to title and description.
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_d.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_d.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addException(asset("tone_f.ogg"), new IllegalArgumentException("unreadable"));
        open();
        View info = trackInfo(0);
        assertEquals("Tone D", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A 587 Hz tone", text(info, R.id.description_text));
        press(Dialog.BUTTON_POSITIVE);
        // Robolectric's showDialog prepares a dialog only when it creates it: ask again on a new activity
        controller.recreate();
        host.settle();
        screen = controller.get();
        info = trackInfo(1);
        assertEquals("Tone F", text(info, R.id.title_text));
        // With no readable tags, the artist field and the shoutcast heading are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A 698 Hz tone", text(info, R.id.description_text));
    }

    /** What the user answers on the system screen that lets the app change settings. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the app-op that decides whether this app may write system settings, for this
        // process's uid and package.
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Returns the sound of this type set for the app's context, or null while none is set.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void sharesATrackAndSetsItAsASound() throws Exception {
        open();
        // Sharing from the row menu sends the same text as the toolbar share.
        assertTrue(rowMenu(1, R.string.audio_context_menu_share));
        Intent send = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone F", send.getStringExtra(Intent.EXTRA_TEXT));

        // Without the settings right, the explanation dialog's positive button opens the system
        // write-settings screen for this package.
        allowWriteSettings(false);
        assertTrue(rowMenu(0, R.string.audio_context_menu_ringtone));
        press(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The settings result arrives only after both rights are granted, so the ringtone can then
        // be written.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.waitFor(() -> sound(RingtoneManager.TYPE_RINGTONE) != null);

        // Without storage permission, picking the alarm sound asks for it, and answering granted
        // continues to set the alarm only.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(rowMenu(1, R.string.audio_context_menu_alarm_sound));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.waitFor(() -> sound(RingtoneManager.TYPE_ALARM) != null);
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void setAsStopsWhenTheUserOrTheDeviceCannot() throws Exception {
        allowWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        assertTrue(rowMenu(0, R.string.audio_context_menu_notification_sound));
        press(Dialog.BUTTON_NEGATIVE);
        // peek leaves the started intent in place; the negative button must not open the
        // write-settings screen.
        assertFalse(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(shadowOf(screen).peekNextStartedActivityForResult().intent.getAction()));
        assertTrue(rowMenu(0, R.string.audio_context_menu_notification_sound));
        press(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null); // still not allowed
        host.settle();
        // A cancelled settings screen with the right still denied leaves the notification sound
        // unset.
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        allowWriteSettings(true);
        // With external storage removed, the screen refuses and explains why in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(rowMenu(0, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // On a device with no phone, the ringtone entry is missing from the menu, but the
        // notification sound can still be set.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenu(0, R.string.audio_context_menu_ringtone));
        assertTrue(rowMenu(0, R.string.audio_context_menu_notification_sound));
        host.waitFor(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void leavesAnotherScreensPlaylistAlone() throws Exception {
        // The other screen is started first, so it is at index 0 of `opened`; its three tracks
        // load asynchronously.
        opened.add(host.start(Audio482896.class));
        Audio482896 other = (Audio482896) opened.get(0).get();
        RecyclerView list = (RecyclerView) other.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.getLayoutManager().findViewByPosition(0).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        // The other screen's now-playing text is kept so the test can check that this screen does
        // not replace it.
        String playing = host.audio.getNowPlayingText();
        open();
        // A new screen does not take over the other screen's playback, so its controls stay idle
        // and its seek bar is disabled.
        assertEquals(screen.getString(R.string.no_track), shown(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next); // moves this list's selection only
        assertTrue(row(1).isActivated());
        assertEquals(playing, host.audio.getNowPlayingText());
        assertEquals(screen.getString(R.string.no_track), shown(R.id.track_title));
        // Tapping a row does take over the player, which then plays Tone D and enables this
        // screen's seek bar.
        row(0).performClick();
        host.waitFor(() -> host.audio.isPlaying() && "Tone D".equals(host.audio.getNowPlayingText()));
        assertEquals("Tone D", shown(R.id.track_title));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }
}
