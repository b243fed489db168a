/*
 * Hosts a WebView screen that opens a page from the app's bundled assets, a restored saved state
 * or a string resource, and sends clicked links through a per-scheme URL handler. onCreate sets up
 * the WebView's settings, a chrome client for database quotas and geolocation prompts, a page
 * client for navigation and progress, and a download listener that passes files to other apps. The
 * page client's handleUrl decides for each scheme whether the WebView loads a URL or an intent is
 * launched instead, and keeps the last URL in lastUrl so that a blank page can replay it. Page
 * start and finish events toggle the shared loading flag, which drives a spinner on the refresh
 * menu item even when the menu is built during a load. A geolocation prompt parks its callback and
 * origin in fields until the dialog answer or the runtime permission result arrives.
 */
package com.taltezo.songs.famsdev;

import android.Manifest;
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

public class Website700159 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult checks that code to match the answer to a pending geolocation
     * prompt.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int appNameResId = -1;
    private int lastState = -1;
    /**
     * When true, handleUrl skips its SMS branch and sends every non-web URL out to other apps;
     * when false, SMS links go through startUriIntent and unlisted URLs fall through to the
     * WebView.
     */
    private boolean externalIntents = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built during a load shows the spinner at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while it is
     * false, every location request from a page is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * geoCallback and geoOrigin hold one pending prompt between onGeolocationPermissionsShowPrompt
     * and its answer; onRequestPermissionsResult passes to super if either is null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Returns whether the URL's path has no parent-directory segments.
    private static boolean staysInAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            // Each segment is also split on single backslashes and trimmed, so forms such as
            // "a\..\b" or " .. " are caught as well.
            for (String part : segment.split("\\\\")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by name, ignoring failures.
    private void callWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            // The method is looked up by name at run time, so if the running WebView lacks it, the
            // call is skipped rather than failing.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    /**
     * Swaps the refresh icon for a new ProgressBar; onPageFinished sets the action view back to
     * null to restore the icon.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website700159_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back presses first reach onKeyDown, which walks the WebView history, so this only adds the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The app name id is read only once per instance, since -1 marks it as not yet set.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        this.setToolbarTitle(R.string.Website700159_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. a package p gives
        // "/data/data/p/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and up, mixed content runs in compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and the wide viewport also follow zoomEnabled, so page scaling and zoom
        // are switched on or off as one.
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener(){

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website700159.this.startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException activityNotFoundException) {
                    IntentUtils.openUrl(webView.getContext(), url);
                    return;
                }
            }
        });
        // getStringExtra returns null when the extra is absent, which is why the check below also
        // tests url for null.
        String url = "";
        Intent intent = this.getIntent();
        // Without an intent, url stays empty and the saved state or default page is used.
        if (intent != null) {
            url = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
        }
        if (bundle == null && url != null && !url.equals("") && staysInAssetFolder("file:///android_asset/Website700159" + url)) {
            url = "file:///android_asset/Website700159" + url;
            this.webView.loadUrl(url);
        } else if (bundle != null) {
            // Saved WebView state is restored whenever the screen is recreated.
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(this.getString(R.string.Website700159_webview_content));
        }
        // The same ad slot is filled again from onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdFormat.STANDARD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept for refreshMenuItem and onPageFinished; if a load is already running,
        // the spinner appears at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdFormat.STANDARD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true even if the WebView is null, so the refresh item is always consumed here.
        if (menuItem.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView and cookie sync are paused here and resumed in onResume.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is granted only if every requested permission was granted.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                // An empty result array, as on a cancelled request, leaves granted false and denies.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The retain flag is false, so the WebView asks again next time; the fields are then
        // cleared so a later result cannot answer the same prompt twice.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The WebView state goes into the same bundle that onCreate passes to restoreState.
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

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page overruns its quota, the new quota is twice the estimated size: an
            // estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Website700159.this.geolocationEnabled) {
                // With both location permissions already held, the origin is allowed at once and
                // nothing is stored.
                if (ContextCompat.checkSelfPermission(Website700159.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website700159.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The prompt is parked here, to be answered from the dialog or from
                    // onRequestPermissionsResult.
                    Website700159.this.geoCallback = callback;
                    Website700159.this.geoOrigin = origin;
                    // A rationale dialog is shown if the system asks for one for either
                    // permission; otherwise the request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website700159.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website700159.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Website700159.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Negative denies at once, and positive goes on to the system
                                // permission request.
                                switch (which){
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Website700159.this.geoCallback.invoke(Website700159.this.geoOrigin, false, false);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Website700159.this, locationPermissions, 1);
                                        break;
                                    }
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the dialog, e.g. with back, denies the prompt just as
                                // the negative button does.
                                Website700159.this.geoCallback.invoke(Website700159.this.geoOrigin, false, false);
                            }
                        };
                        // One click listener serves both buttons and tells them apart by the which
                        // argument.
                        new AlertDialog.Builder(Website700159.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website700159.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation switched off, every prompt is denied without being retained.
                callback.invoke(origin, false, false);
            }
        }

    }

    private final class PageClient extends WebViewClient {
        /**
         * Holds the last URL handled or launched, starting empty; handleUrl replays it when a
         * blank page is requested.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        /**
         * lastUrl is set before the launch, so a failed launch is still remembered; any exception
         * shows a toast and returns false, a result handleUrl ignores.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Website700159.this.startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                Toast.makeText(Website700159.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when it has consumed the URL, so the WebView must not load it, and false to
         * let the WebView load it; checks run in order: app URIs, tel, SMS, mailto, geo, market,
         * vnd.youtube, the external block, then the asset and blank-page cases.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Website700159.this, uri)) {
                    Toast.makeText(Website700159.this.getApplicationContext(), Website700159.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The phone number is pulled out of the URI and rebuilt before ACTION_DIAL, with a
                // dialer toast on failure.
                this.startIntent(Intent.ACTION_DIAL, UriIntents.parse(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // SMS links are launched here only when externalIntents is off; when it is on, they
            // reach the external block below.
            if (!Website700159.this.externalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.startUriIntent(UriIntents.normalize(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URLs go to the WebView; anything else is converted by toExternalUri and opened
            // elsewhere, with a missing app giving only a toast and still consuming the URL.
            if (Website700159.this.externalIntents) {
                Uri resolvedUri = null;
                String resolvedUrl = null;
                try {
                    if (UriUtils.isWebUrl(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    resolvedUri = UriIntents.toExternalUri(uri);
                    resolvedUrl = resolvedUri.toString();
                    try {
                        IntentUtils.openUrl(webView.getContext(), resolvedUrl);
                    }
                    catch (ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(Website700159.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = resolvedUrl;
                    return true;
                }
                catch (Exception exception) {
                }
                // Reached only when the try block threw; these three branches choose whether the
                // failure toast shows the original URI, the resolved URI or the raw one, and each
                // consumes the URL.
                if (UriUtils.isWebUrl(uri)) {
                    Toast.makeText(Website700159.this.getApplicationContext(), Website700159.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
                if (resolvedUri != null) {
                    Toast.makeText(Website700159.this.getApplicationContext(), Website700159.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(resolvedUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = resolvedUrl;
                    return true;
                }
                Toast.makeText(Website700159.this.getApplicationContext(), Website700159.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }
            // This asset URL is loaded by the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) return false;
            // A blank page replays the last URL: special schemes are handled again, others are reloaded.
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean lastIsExternal = false;
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        lastIsExternal = true;
                    }
                }
                if (lastIsExternal) {
                    // The recursive call relaunches the matching intent; its result is ignored and
                    // the blank page is always consumed.
                    this.handleUrl(webView, lastUri);
                    return true;
                }
                webView.loadUrl(this.lastUrl);
                return true;
            }
            // Any other URL is remembered and left for the WebView to load.
            this.lastUrl = url;
            return false;
        }

        /**
         * Records the URI as lastUrl before launching; a messageId of 0 suppresses the failure
         * toast, and handleUrl ignores the returned false.
         */
        private boolean startIntent(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website700159.this.startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                if (messageId != 0) {
                    Toast.makeText(Website700159.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, final String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, final String url) {
            // The load is over: the flag is cleared, the refresh icon is restored and cookies are
            // flushed to storage.
            Website700159.this.loading = false;
            if (Website700159.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website700159.this.refreshItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, final String url, Bitmap favicon) {
            // The flag is set before the spinner is shown, so a menu created later in the load
            // also picks it up.
            Website700159.this.loading = true;
            Website700159.this.refreshMenuItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * On API 24 and up, the WebView calls this request-based overload; older versions call the
         * String one below, and both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL clears lastUrl and is consumed, so nothing is loaded.
            if (url != null && !url.equals("")) {
                return this.handleUrl(webView, Uri.parse(url));
            }
            this.lastUrl = "";
            return true;
        }
    }

}
