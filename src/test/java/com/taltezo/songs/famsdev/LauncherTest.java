/*
 * Checks that the launcher lists one entry per class in activity_000_classes and that tapping the
 * second entry starts Website700154. It then checks that the screen's home button leads back to
 * MainActivity. The Intent captured from the tap is used to build the screen, so it starts exactly
 * as the launcher asked.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsScreensOpensTheTappedOneAndUpComesBack() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("Web page 2", list.getAdapter().getItem(1));
        // The launcher is the top of the hierarchy, so there is no parent to navigate up to.
        assertFalse(launcher.isParentReachable());

        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website700154.class.getName(), started.getComponent().getClassName());

        Website700154 screen = Robolectric.buildActivity(Website700154.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up is expected to return to the launcher already on the stack through CLEAR_TOP and to
        // finish the current screen, rather than stacking a new launcher.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
