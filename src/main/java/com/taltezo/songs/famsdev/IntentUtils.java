package com.taltezo.songs.famsdev;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts what a link asks for: one of the app's own screens, a messaging app or a browser.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Opens an app link, andromo://ScreenClass/page.html, on that screen with the page as its
     * NAVIGATION_PAGE extra. False when the app has no such screen.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        ComponentName screen = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
        try {
            // Checked first, so a missing screen gives false instead of an
            // ActivityNotFoundException.
            activity.getPackageManager().getActivityInfo(screen, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(new Intent().setComponent(screen)
                .putExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE", uri.getPath()));
        return true;
    }

    /** The messaging intent of an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        // smsto opens a message to compose; sms is only viewed.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens a URL in a browser; throws ActivityNotFoundException when none answers. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only activities that accept links from a browser answer.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }
}
