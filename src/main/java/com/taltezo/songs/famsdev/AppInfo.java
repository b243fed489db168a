package com.taltezo.songs.famsdev;

import android.content.Context;

/**
 * The app's name, looked up once by its string id.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * This is 0 when the manifest gives the label as a literal string rather than a string
     * resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of the id, or the app's label when the id is 0. */
    public static String getAppName(Context context, int resId) {
        return resId != 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
