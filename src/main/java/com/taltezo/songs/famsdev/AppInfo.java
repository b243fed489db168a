package com.taltezo.songs.famsdev;

import android.content.Context;

/**
 * The app's name, looked up once by its string id.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
