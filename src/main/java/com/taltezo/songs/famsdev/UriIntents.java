package com.taltezo.songs.famsdev;

import android.net.Uri;

/**
 * Makes the URIs handed to other apps' intents. The int each call passes is kept by the callers as
 * given and not interpreted here.
 */
public final class UriIntents {
    private UriIntents() {
    }

    /** The dial URI of a phone number. */
    public static Uri parse(String number, int code) {
        // fromParts encodes the number, so a '#' stays part of it instead of starting a fragment.
        return Uri.fromParts("tel", number, null);
    }

    public static Uri normalize(Uri uri, int code) {
        return uri;
    }

    /** The URI another app opens for a link the WebView does not load. */
    public static Uri toExternalUri(Uri uri) {
        // Returned as given, whatever its scheme.
        return uri;
    }
}
