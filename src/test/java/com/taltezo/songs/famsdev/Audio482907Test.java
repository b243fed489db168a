package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio482907Test {
    private final AudioHost host = new AudioHost();
    private ActivityController<Audio482907> controller;
    private Audio482907 screen;

    private void open() throws Exception {
        controller = host.start(Audio482907.class);
        screen = controller.get();
    }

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

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Long-presses the row and picks the entry with this title from the context menu it opens. */
    private void rowMenu(int position, int titleRes) throws Exception {
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int p = 0; p < items.getAdapter().getCount(); p++) {
            if (screen.getString(titleRes).equals(((MenuItem) items.getAdapter().getItem(p)).getTitle().toString())) {
                shadowOf(items).performItemClick(p);
                host.settle();
                return;
            }
        }
        fail(screen.getString(titleRes) + " is not in the row menu");
    }

    @Test
    public void listsItsTracksAndKeepsThemAcrossRotation() throws Exception {
        open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone D", text(row(0), R.id.row_title));
        assertEquals("A 698 Hz tone", text(row(1), R.id.row_description));
        row(1).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone F", text(row(1), R.id.row_title));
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
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        assertEquals(1, bar.getProgress() / 1000);
        assertEquals("0:01", shown(R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, host.audio.getCurrentPosition());
        assertEquals("0:02", shown(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.prev);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("Tone D", shown(R.id.track_title));
        assertTrue(row(0).isActivated());
        click(R.id.next);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("Tone F", shown(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        open();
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
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }
}
