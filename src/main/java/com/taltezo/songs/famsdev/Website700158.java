/*
 * An Android activity that shows web content in a WebView and decides which link loads stay inside
 * it and which are handed to other apps through intents. onCreate configures the WebView
 * (JavaScript, storage, zoom, downloads), then loads one of three things: an asset page named by a
 * navigation extra, the saved WebView state, or a default content string. UrlClient routes
 * navigations through handleUrl and records the last handled URL in lastUrl, so that a later
 * about:blank load can replay or reload it. Its page start and finish callbacks drive the refresh
 * spinner through the shared pageLoading flag. ChromeClient answers geolocation prompts, parking
 * the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult, with request code 1, completes it.
 */
package com.taltezo.songs.famsdev;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website700158 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows geolocation only when every returned result is granted.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Assigned from the layout in onCreate; onKeyDown and onSaveInstanceState dereference it
     * without a null check, so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why startRefreshSpinner and onPageFinished
     * check it before touching the action view.
     */
    MenuItem refreshItem;
    int appNameResId = -1;
    private int spareIndex = -1;
    /**
     * While false, sms and smsto links go through openWithIntent and the generic external-app
     * branch of handleUrl is skipped; while true, that branch handles every link not matched
     * earlier.
     */
    private boolean externalAppsAllowed = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Read twice: onCreate turns on WebView geolocation only when it is set, and ChromeClient
     * denies every prompt outright when it is clear.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * These two hold a geolocation prompt that waits for a permission request or a rationale
     * dialog; only onRequestPermissionsResult clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, if this WebView has it.
    private void callWebViewMethod(String method)
    {
        // Does nothing while webView is null. getMethod finds public methods by name, inherited
        // ones included, and every lookup or invocation failure is swallowed, so callers never see
        // an error when the method is absent.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            }
            catch (NoSuchMethodException ignored) { }
            catch (IllegalAccessException ignored) { }
            catch (InvocationTargetException ignored) { }
        }
    }

    // Accepts only file URLs that stay inside this activity's asset pages.
    private static boolean isAssetPageUrl(final String url)
    {
        final Uri uri = Uri.parse(url);
        final String path = uri.getPath();
        // All four checks must pass before the individual segments are examined; a URL with a null
        // path or a different scheme is rejected at once.
        if (!"file".equals(uri.getScheme()) || path == null || path.indexOf('\\') >= 0 || !path.startsWith("/android_asset/Website700158")) {
            return false;
        }
        // Any ".." segment rejects the URL, so "/../other/x.html" fails even though the raw path
        // string starts with the asset prefix.
        for (final String segment : uri.getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Swaps the refresh item's action view for a progress bar; onPageFinished resets it to null.
     * Before the menu exists this is a no-op.
     */
    protected final void startRefreshSpinner()
    {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website700158_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Website700158.reachabilityChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appNameResId is set only once per instance; -1 means not yet assigned.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        this.setToolbarTitle(R.string.Website700158_activity_title);
        // The CookieSyncManager singleton must exist before onResume, onPause and onPageFinished
        // call getInstance, which throws if createInstance was never called.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // The geolocation setting is only ever switched on here; ChromeClient checks the same flag
        // before it asks for permissions.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and later, mixed HTTP and HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are switched on only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden in every case, so when zoomEnabled is true zooming is
        // by gesture only.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to another app as ACTION_VIEW with the server's MIME type; if no
        // app handles that type, IntentUtils.openUrl retries with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website700158.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(Website700158.this.webView.getContext(), url);
                }
            }
        });
        // page starts as "" but becomes null when the extra is missing, so the condition below
        // checks for both null and empty.
        String page = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
        }
        // On a fresh start the navigation extra is appended to this activity's asset root and
        // loaded only if isAssetPageUrl accepts it. Otherwise the saved WebView state is restored,
        // or the default content string is loaded on a fresh start.
        if (savedInstanceState == null && page != null && !page.equals("") && isAssetPageUrl("file:///android_asset/Website700158" + page)) {
            this.webView.loadUrl("file:///android_asset/Website700158" + page);
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            // Also reached on a fresh start when the extra is present but isAssetPageUrl rejects
            // it.
            this.webView.loadUrl(this.getString(R.string.Website700158_webview_content));
        }
        // The banner ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdFormat.BANNER);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If onPageStarted ran before the menu was built, pageLoading is already true and the
        // spinner is shown at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdFormat.BANNER);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back walks the WebView history first and leaves the activity only when there is no
        // history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Only the refresh item is handled here. Its reload triggers onPageStarted again, which
        // shows the spinner.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
        // in the same order.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here; every other
        // result goes to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = true;
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0) {
                for (int length = grantResults.length, i = 0; i < length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            else {
                granted = false;
            }
            // The final false tells the WebView not to retain the decision, so the next prompt
            // from this origin asks again.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes, then cookie syncing restarts.
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The WebView state is saved too; onCreate restores it when the screen is recreated.
        this.webView.saveState(bundle);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }
    
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is set to twice the estimated size;
            // for example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website700158.this.geolocationEnabled) {
                // When both permissions are already granted, the prompt is allowed immediately and
                // nothing is stored as pending.
                if (ContextCompat.checkSelfPermission(Website700158.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website700158.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any request so that onRequestPermissionsResult or the dialog
                // listeners can answer the same callback later.
                Website700158.this.pendingGeoCallback = callback;
                Website700158.this.pendingGeoOrigin = origin;
                // With no rationale needed, permissions are requested at once; otherwise a dialog
                // explains first. In the dialog, the negative button or cancelling denies, and
                // the positive button starts the request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website700158.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website700158.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Website700158.this, Website700158.locationPermissions, 1);
                    return;
                }
                final String message = Website700158.this.getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any button other than positive or negative is ignored.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Website700158.this.pendingGeoCallback.invoke(Website700158.this.pendingGeoOrigin, false, false);
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Website700158.this, Website700158.locationPermissions, 1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                };
                // The dialog uses the framework's OK and Cancel labels, and both buttons share one
                // listener that tells them apart by the which value.
                new AlertDialog.Builder(Website700158.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Website700158.this.pendingGeoCallback.invoke(Website700158.this.pendingGeoOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // With geolocation disabled, every prompt is denied and the decision is not retained.
            callback.invoke(origin, false, false);
        }
    }
    
    private final class UrlClient extends WebViewClient
    {
        /**
         * Holds the URL most recently routed by handleUrl or its helpers. It starts as "" and is
         * read by the about:blank branch to decide whether to replay that URL or reload it.
         */
        String lastUrl;
        
        private UrlClient() {
            this.lastUrl = "";
        }
        
        /**
         * Records the URI as lastUrl before starting the activity, so a failed launch is still
         * remembered. Any exception shows the given toast unless messageId is 0, and the method
         * returns whether the start succeeded. Callers in handleUrl return true either way.
         */
        private boolean launchIntent(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            try {
                Website700158.this.startActivity(new Intent(action, uri));
                return true;
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Website700158.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        /**
         * Like launchIntent, but the intent comes from IntentUtils.createIntent for the given
         * scheme, and failure always shows the generic no-app toast.
         */
        private boolean openWithIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                Website700158.this.startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Website700158.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        public final void onLoadResource(final WebView webView, final String url) {
        }
        
        /**
         * Ends the loading state, removes the spinner and flushes cookies to storage.
         */
        public final void onPageFinished(final WebView webView, final String url) {
            Website700158.this.pageLoading = false;
            if (Website700158.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website700158.this.refreshItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
        }
        
        public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            Website700158.this.pageLoading = true;
            Website700158.this.startRefreshSpinner();
        }
        
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        }
        
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }
        
        /**
         * The API 24 and later overload gets a Uri directly. Both overloads end in handleUrl,
         * where true means the WebView does not load the URL itself.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }
        
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is swallowed and lastUrl is reset, so a later about:blank has
            // nothing to replay.
            if (url == null || url.equals("")) {
                this.lastUrl = "";
                return true;
            }
            return this.handleUrl(webView, Uri.parse(url));
        }
        
        /**
         * Checks run in a fixed order, and the first match wins: app URIs, tel, sms and smsto
         * (only when external apps are not allowed), mailto, geo, market, vnd.youtube, then the
         * external-app branch, the webkit asset URL, about:blank, and finally ordinary loading in
         * the WebView.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // App URIs are always consumed, even when opening fails and only a toast is shown.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Website700158.this, uri)) {
                    Toast.makeText(Website700158.this.getApplicationContext(), Website700158.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayText(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in; ACTION_DIAL does not place
                // the call.
                this.launchIntent("android.intent.action.DIAL", UriIntents.parse(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // When external apps are allowed, sms and smsto skip this test and are handled by the
            // external-app branch below.
            if (!Website700158.this.externalAppsAllowed && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openWithIntent(UriIntents.normalize(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.normalize(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.normalize(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URLs stay in the WebView. Any other URL is converted by UriIntents.toExternalUri
            // and opened outside; a missing app only shows a toast. Any other exception falls to
            // the toasts below. This branch returns in every case, so later checks run only when
            // external apps are not allowed.
            if (Website700158.this.externalAppsAllowed) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebUrl(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriIntents.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(Website700158.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception ex) {
                    // falls through to the error toast below
                }
                // The fallback message names the original web URL if there is one, otherwise the
                // converted URI if conversion succeeded, and otherwise the original URI.
                if (UriUtils.isWebUrl(uri)) {
                    Toast.makeText(Website700158.this.getApplicationContext(), Website700158.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.getDisplayText(uri)) }), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
                if (externalUri != null) {
                    Toast.makeText(Website700158.this.getApplicationContext(), Website700158.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayText(externalUri) }), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                Toast.makeText(Website700158.this.getApplicationContext(), Website700158.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayText(uri) }), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }
            // This exact URL is left for the WebView to load normally.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // When the previous URL used one of the externally handled schemes, for example after
            // a mailto link was launched, handleUrl runs again on it; any other previous URL is
            // loaded back into the WebView instead of the blank page.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the previous URL if it was one handled outside the WebView
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean relaunch = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    relaunch = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (relaunch) {
                    this.handleUrl(webView, lastUri);
                    return true;
                }
                webView.loadUrl(this.lastUrl);
                return true;
            }
            else {
                // Every remaining URL is loaded by the WebView itself and remembered for the
                // about:blank case.
                this.lastUrl = url;
                return false;
            }
        }
    }
}
