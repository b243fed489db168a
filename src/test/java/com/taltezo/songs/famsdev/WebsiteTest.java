/*
 * Runs the same checks against each of the ten web screens, which the parameterized runner loads
 * by class name. start builds the named screen with an optional NAVIGATION_PAGE extra, idles the
 * main looper and finds its WebView. The WebView's shadow records loads, reloads and back steps,
 * and exposes the client and download listener the screen installed. The tests call those hooks
 * directly: page start and finish toggle the refresh item, links are routed to other apps or
 * screens, downloads become view intents, and missing apps give toasts. validatesPage marks the
 * four screens that keep a page path inside their own asset folder.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** Each of the ten web screens, through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteTest {
    private static final String PAGE = "com.taltezo.songs.famsdev.NAVIGATION_PAGE";

    /**
     * {0} labels each run with the screen's class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Website700151", false}, {"Website700154", true}, {"Website700155", true},
                {"Website700157", false}, {"Website700158", true}, {"Website700159", true},
                {"Website700183", false}, {"Website700191", false}, {"Website700194", false},
                {"Website700195", false}});
    }

    private final String name;
    private final boolean validatesPage;
    /**
     * Kept so the navigation test can recreate the same activity, as on a rotation.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    public WebsiteTest(String name, boolean validatesPage) {
        this.name = name;
        this.validatesPage = validatesPage;
    }

    /**
     * Each call builds a fresh activity and overwrites controller, activity and webView, so a test
     * may call it several times.
     */
    private void start(String page) throws Exception {
        Intent intent = new Intent();
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        // asSubclass throws ClassCastException at once if a listed name is not an Activity.
        Class<? extends Activity> type = Class.forName("com.taltezo.songs.famsdev." + name).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = (WebView) activity.findViewById(R.id.webView1);
    }

    private String assetUrl(String page) {
        return "file:///android_asset/" + name + page;
    }

    @Test
    public void showsStartPageRefreshesAndGoesBackThroughHistory() throws Exception {
        start(null);
        assertEquals(assetUrl("/index.html"), shadowOf(webView).getLastLoadedUrl());

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // These calls stand in for a real page load: while it runs the refresh item shows an
        // action view, and once it finishes the view is removed.
        client.onPageStarted(webView, assetUrl("/index.html"), null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, assetUrl("/index.html"));
        assertNull(refresh.getActionView());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With history, back is consumed by goBack. Without it, the key press and release pass
        // through to the activity, which finishes without another goBack.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationPageOpensInsideTheAssetFolder() throws Exception {
        start("/page2.html");
        assertEquals(assetUrl("/page2.html"), shadowOf(webView).getLastLoadedUrl());
        // A path climbing out with ".." is loaded as given by screens that do not validate, while
        // validating screens fall back to their own index page.
        start("/../Website700151/index.html");
        assertEquals(validatesPage ? assetUrl("/index.html") : assetUrl("/../Website700151/index.html"),
                shadowOf(webView).getLastLoadedUrl());

        // a page browsed to stays when the screen is turned
        start("/page2.html");
        // Two entries are pushed so the last one, index.html, differs from the extra's page2.html;
        // after recreate the screen must reload that last entry, not the page from the intent.
        shadowOf(webView).pushEntryToHistory(assetUrl("/page2.html"));
        shadowOf(webView).pushEntryToHistory(assetUrl("/index.html"));
        activity = controller.recreate().get();
        assertEquals(assetUrl("/index.html"), shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    private Intent route(String url) {
        // Every routed link must be consumed by the client; the intent it started, or null if
        // none, is returned for checking.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routesLinksToTheirApps() throws Exception {
        start(null);
        Intent dial = route("tel:5550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        assertEquals(Intent.ACTION_VIEW, route("sms:5550100").getAction());
        assertEquals(Intent.ACTION_SENDTO, route("smsto:5550100").getAction());
        for (String url : new String[] {"mailto:info@example.com", "geo:64.1,-21.9", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent view = route(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // about:blank replays the last target
        assertEquals("vnd.youtube:abc", route("about:blank").getDataString());
        // a null link clears it, so about:blank then replays nothing
        assertNull(route(null));
        // The return value is not asserted here, because after the null link there is no target
        // left and nothing may be started.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "about:blank");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Plain web links are not overridden, so the WebView loads them itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));

        // A link whose host names a screen class opens that screen with the rest of the link as
        // its NAVIGATION_PAGE extra. An unknown class starts nothing and toasts failed_to_open_url
        // with the link.
        Intent screen = route("andromo://Website700195/page2.html");
        assertEquals("com.taltezo.songs.famsdev.Website700195", screen.getComponent().getClassName());
        assertEquals("/page2.html", screen.getStringExtra(PAGE));
        assertNull(route("andromo://NoSuchScreen/page2.html"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/page2.html"), ShadowToast.getTextOfLatestToast());

        // A download is passed on as a view intent carrying the URL and the mime type given to
        // onDownloadStart.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "", "", "audio/mpeg", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/mpeg", download.getType());
        assertEquals("http://127.0.0.1/a.mp3", download.getDataString());
    }

    @Test
    public void toastsWhenNoAppAnswers() throws Exception {
        start(null);
        // Makes startActivity throw when no activity resolves the intent, so each link below takes
        // the screen's no-app path and shows the toast named in its case.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:5550100", "dialer_not_available"}, {"sms:5550100", "no_app_found_to_open_url"},
                {"mailto:info@example.com", "no_email_clients_configured"}, {"geo:64.1,-21.9", "no_app_found_to_open_map_location"},
                {"market://details?id=x", "no_app_found_to_open_market_link"}, {"vnd.youtube:abc", "no_app_found_to_open_url"}};
        for (String[] c : cases) {
            route(c[0]);
            // The toast text is looked up by resource name, and the link is the assertion message
            // so a failure names its case.
            int id = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(c[0], activity.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // a download no viewer takes goes to the browser
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.mp3")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        // Only this browsable, typeless view of the URL resolves, so the typed download intent
        // finds nothing and the screen must start an intent with no type and the BROWSABLE
        // category.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "", "", "audio/mpeg", 10);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNull(opened.getType());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
