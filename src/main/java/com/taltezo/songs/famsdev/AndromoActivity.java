package com.taltezo.songs.famsdev;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.Arrays;

/**
 * Base of every screen: lays out the screen through the setContentView() hook, sets its Toolbar as
 * the action bar, and takes Up back to the launcher, which lists the screens' parent array.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the toolbar lookup so that findViewById can find R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow shows only when the screen has a parent to return to.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called when ads may be loaded again; the screens reload their content ad. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours once they are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable. CLEAR_TOP brings back a MainActivity
        // already in the task by closing the screens above it, and finish() closes this one too.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, MainActivity.class);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Tells whether a screen has a parent to go Up to: its parent list names it. */
    public static class ParentChecker {
        /**
         * True only for an AndromoActivity whose own parent array holds its simple class name, for
         * example "Audio482896".
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && Arrays.asList(
                    ((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }
}
