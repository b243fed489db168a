package com.taltezo.songs.famsdev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad network here, so it loads no ad and leaves the
 * content ad layout empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdFormat format) {
    }
}
