package com.taltezo.songs.famsdev;

/**
 * Ad settings the screens pass to AdHelper.
 */
public final class AdConfig {
    private AdConfig() {
    }

    /**
     * The format a screen passes to AdHelper.loadAd for its ad layout.
     */
    public enum AdFormat {
        CONTENT, BANNER, STANDARD, DEFAULT
    }
}
