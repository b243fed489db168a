package com.taltezo.songs.famsdev;

import android.net.Uri;

/**
 * Tests and display forms of the links a web screen routes.
 */
public final class UriUtils {
    /** Longest display text a toast shows before it is shortened. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** A link in the app's own scheme, naming one of its screens. */
    public static boolean isAppUri(Uri uri) {
        // The scheme match is case-sensitive, unlike in isWebUrl.
        return "andromo".equals(uri.getScheme());
    }

    public static String getDisplayText(Uri uri) {
        // Percent escapes are decoded, so this text is for reading only.
        return Uri.decode(uri.toString());
    }

    public static String formatForDisplay(String text) {
        // Longer texts keep their first 57 chars plus "...", so the result is exactly 60 long.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /** The number of a tel: link. */
    public static String getPhoneNumber(Uri uri) {
        // getSchemeSpecificPart decodes, so an escaped number comes back plain.
        return uri.getSchemeSpecificPart();
    }

    /** Pages the WebView loads itself. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
