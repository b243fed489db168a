/*
 * Builds the launcher list: each class name in the activity_000_classes array is turned into a
 * title by looking up the string resource named after it, the titles fill a simple list, and a tap
 * starts the activity whose class is the app's package name plus the tapped name. The names stay
 * in a field so the click handler can map a list position back to its class, since titles and
 * names share indexes.
 */
package com.taltezo.songs.famsdev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the screens named in R.array.activity_000_classes by their titles and starts
 * the one tapped.
 */
public class MainActivity extends AndromoActivity {
    private String[] classNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // getIdentifier returns 0 when no "<name>_activity_title" string exists, and
            // getString(0) then throws, so every listed name needs a matching title resource.
            titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes classNames directly because titles was filled in the same
                // order, e.g. position 2 starts the package name + "." + classNames[2].
                startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + classNames[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_list);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }
}
