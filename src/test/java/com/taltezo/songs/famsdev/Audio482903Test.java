package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio482903Test {
    private AudioHost host;
    private ActivityController<Audio482903> controller;
    private Audio482903 screen;

    @Before
    public void setUp() {
        host = new AudioHost();
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void start() throws Exception {
        controller = host.start(Audio482903.class);
        screen = controller.get();
        host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** The entry of the row's context menu in the group, as the adapter and the screen build it. */
    private MenuItem rowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void listsTracksThroughItsManagerAndKeepsThemOnRotation() throws Exception {
        start();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());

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
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seek.getMax());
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
        assertEquals("Tone G", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
