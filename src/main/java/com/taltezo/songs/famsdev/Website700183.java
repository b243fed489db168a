/*
 * Shows one web page in a WebView, either a bundled asset page, saved state or a default URL, and
 * sends links with non-web schemes to other apps through intents. Each navigation goes through
 * UrlWebViewClient.handleUrl, which returns false when the WebView should load the URL itself and
 * true when it has handled the link or dropped it. GeoChromeClient answers geolocation prompts, at
 * times only after a runtime permission request. In that case it stores the WebView callback and
 * origin in pendingCallback and pendingOrigin, and onRequestPermissionsResult answers and clears
 * them when request code 1 comes back. pageLoading and refreshItem are shared by the page
 * callbacks and the options menu, so the refresh spinner shows whichever of the two comes first.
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

public class Website700183 extends AndromoActivity {
    /**
     * A single checker shared by every instance of this activity; only isParentReachable reads it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    int appNameResId = -1;

    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so that
     * a menu built in the middle of a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * While this is false, onCreate leaves WebView geolocation off and GeoChromeClient denies each
     * prompt at once, without asking the user.
     */
    private boolean geolocationEnabled = false;

    /**
     * Holds the WebView's geolocation answer while a runtime permission request is open; it is set
     * together with pendingOrigin and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult accepts.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failing call is ignored, and the call does nothing while webView is
     * null.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Method not available on this WebView.
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        } // if (webView...)
    }

    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            // Swaps the refresh item's view for a spinner, and onPageFinished puts back the
            // default view by passing null. Before the menu is inflated refreshItem is null, so
            // the call does nothing.
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website700183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    private final class UrlWebViewClient extends WebViewClient {
        /**
         * The last URL this client loaded or handed off, starting empty; the about:blank branch of
         * handleUrl uses it to reload the page or resend the link.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying, so lastUrl changes even when no app can open it; any
         * exception becomes a toast and a false return.
         */
        private boolean openUriWithIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        // Hands special schemes to other apps; returns false when the WebView should load the URL itself.
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlStr = url.toString();

            // The checks run in a fixed order: app URIs first, then the fixed schemes, then the
            // intent handler branch, then default loading. The sms and smsto schemes match here
            // only while useIntentHandler is false; otherwise they fall into the intent handler
            // branch.
            if (UriUtils.isAppUri(url)) {
                if (!IntentUtils.openUri(Website700183.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(url)), Toast.LENGTH_SHORT).show();
                } // if (!IntentUtils.openUri...
                lastUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, UriIntents.parse(UriUtils.getPhoneNumber(url), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useIntentHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The result is ignored and true is returned anyway, so the WebView never tries to
                // load an sms link itself, even when no app took it.
                openUriWithIntent(UriIntents.normalize(url, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(url, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useIntentHandler) {
                // fallbackUri stays null until toExternalUri returns, which lets the catch below
                // tell a failure before the conversion from a failure after it.
                Uri fallbackUri = null;

                try {
                    // Plain web URLs return false here, so the WebView loads them in place.
                    if (UriUtils.isWebUrl(url)) {
                        lastUrl = urlStr;
                        return false;
                    }

                    fallbackUri = UriIntents.toExternalUri(url);

                    urlStr = fallbackUri.toString();
                    try {
                        // Only ActivityNotFoundException is caught here and becomes a toast; any
                        // other exception reaches the outer catch.
                        IntentUtils.openUrl(view.getContext(), urlStr);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    } // catch

                    lastUrl = urlStr;
                    return true;
                } catch (Exception ex) {
                    // Each case in this catch shows a toast and ends by returning true, so the
                    // WebView never loads a URL whose handoff failed.
                    if (UriUtils.isWebUrl(url)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(url))), Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(url)), Toast.LENGTH_SHORT).show();
                    } // else
                } // catch

                lastUrl = urlStr;
                return true;
            } else {
                // The asset base URL loads in place and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                    // On about:blank, a last URL with one of the listed schemes is sent through
                    // handleUrl again; any other last URL is reloaded. For example, with lastUrl
                    // "tel:123" the dialer opens again and the blank page is not shown.
                    Uri uri = Uri.parse(lastUrl);
                    String lastScheme = (uri != null ? uri.getScheme() : "");
                    if ("andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme)) {
                        handleUrl(view, uri);

                        return true;
                    } // if ("andromo"...
                    view.loadUrl(lastUrl);
                    return true;
                } // else if ("about...
                // Any other URL in this branch is recorded and loaded by the WebView, since the
                // method then returns false.
                lastUrl = urlStr;
            } // else
            return false;
        } // handleUrl

        /**
         * Records the data URI before starting, so lastUrl changes even on failure. An
         * errorMessageResourceId of 0 suppresses the toast. Every caller in handleUrl ignores the
         * returned value.
         */
        private boolean launchIntent(String action, Uri data, int errorMessageResourceId) {
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
            } catch (Exception ex) {
                if (errorMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        } // launchIntent

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        } // shouldInterceptRequest

        /**
         * Overload used on API 24 and later; it routes to the same handleUrl as the String
         * overload below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
            return handleUrl(view, webResourceRequest.getUrl());
        } // shouldOverrideUrlLoading

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: lastUrl is cleared and true is returned, so
            // nothing loads.
            if ((url != null) && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = "";
            return true;
        } // shouldOverrideUrlLoading

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }

            // Writes the cookie store after each page finishes loading; it relies on onCreate
            // having called CookieSyncManager.createInstance.
            CookieSyncManager.getInstance().sync();
        } // onPageFinished

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showLoadingIndicator();
        } // onPageStarted

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        } // onReceivedError

        @Override
        public final void onLoadResource(WebView view, String url) {
        } // onLoadResource
    } // UrlWebViewClient

    private int originalOrientation = -1;

    /**
     * Chooses which of the last two branches in handleUrl runs; while false, URLs with unknown
     * schemes are recorded and loaded by the WebView.
     */
    private boolean useIntentHandler = false;

    /**
     * One flag drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appNameResId starts at -1, so the app name lookup runs only once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        } // if (appNameResId...

        setToolbarTitle(R.string.Website700183_activity_title);

        // Has to run before any CookieSyncManager.getInstance call, which happens in onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before the first loadUrl below, so the first navigation goes
        // through them too.
        webView.setWebChromeClient(new GeoChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());

        // enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database path from the package name, for example "/data/data/" + package +
        // "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and third-party cookies are set only on API 21 and later, because both
        // calls need that level.
        if (Build.VERSION.SDK_INT >= 19) {
            // Allow mixed HTTPS and HTTP content.
            if (Build.VERSION.SDK_INT >= 21) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                if (Build.VERSION.SDK_INT >= 21) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                } // if (Build...

            }
        } // if (Build.VERSION...

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom with the on-screen controls hidden gives pinch zoom without zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();

        if (intent != null) {
            url = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
        } // if (intent...

        if ((savedInstanceState == null) && (url != null) && !url.equals("")) {
            url = "file:///android_asset/Website700183" + url;
            webView.loadUrl(url);
        } // if (url...
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website700183_webview_content));
        } // else

        // The content ad goes into contentAdLayout, and onDelayedAdLoad loads into the same layout
        // again.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
    } // onCreate

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
    } // onDelayedAdLoad

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    } // setContentView

    @Override
    protected void onStart() {
        super.onStart();
    } // onStart

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed and paused by name through reflection, and cookie syncing is
        // started and stopped along with it.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    } // onResume

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    } // onPause

    @Override
    protected void onStop() {
        super.onStop();
    } // onStop

    @Override
    protected void onDestroy() {
        super.onDestroy();
    } // onDestroy

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView history, and falls through to the
        // normal behaviour only when there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } // if (keyCode...

        return super.onKeyDown(keyCode, event);
    } // onKeyDown

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle, and restoreState in onCreate reads it back.
        webView.saveState(outState);
    } // onSaveInstanceState

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results that arrive with no stored callback, are
        // left to the superclass.
        if (requestCode != 1 || pendingCallback == null || pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is allowed only if every requested permission was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // The last argument, false, tells the WebView not to keep this decision, so the same
        // origin will prompt again. For example, results {GRANTED, DENIED} give false, and an
        // empty array from a cancelled request also gives false.
        pendingCallback.invoke(pendingOrigin, granted, false);
        pendingCallback = null;
        pendingOrigin = null;
    } // onRequestPermissionsResult

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Saved so that the page callbacks can swap its view to and from the spinner.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        } // if (pageLoading)

        return super.onCreateOptionsMenu(menu);
    } //onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Refresh reloads the current page and consumes the event; any other item goes to the
        // superclass.
        case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        } // switch

        return true;
    } // onOptionsItemSelected

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    } // isParentReachable

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor

    private final class GeoChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, an estimatedSize of 5 MB
            // raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both permissions are already held, the origin is allowed at once and
                // nothing is stored.
                if ((ContextCompat.checkSelfPermission(Website700183.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Website700183.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } // if (ContextCompat...
                else {
                    // Stored before any request or dialog, because the answer arrives later in
                    // onRequestPermissionsResult or in a dialog listener.
                    pendingCallback = callback;
                    pendingOrigin  = origin;

                    // Should we show an explanation?
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website700183.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Website700183.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website700183.this, locationPermissions, 1);
                    } // if
                    else {
                        // Provide an additional rationale to the user.

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin at once, while OK requests
                                        // again with code 1 so that onRequestPermissionsResult
                                        // gives the answer.
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reynum aftur
                                        ActivityCompat.requestPermissions(Website700183.this, locationPermissions, 1);
                                        break;
                                } // switch
                            }
                        }; // dialogListener

                        // Dismissing the dialog without pressing a button, for example with the
                        // back key, denies the origin just like Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Neita staðsetningaþjónustunni
                                pendingCallback.invoke(pendingOrigin, false, false);
                            } // onCancel
                        }; // cancelListener

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Website700183.this);
                        alertDialogBuilder.setMessage(message)
                                          .setPositiveButton(android.R.string.ok, dialogListener)
                                          .setNegativeButton(android.R.string.cancel, dialogListener)
                                          .setOnCancelListener(cancelListener)
                                          .create().show();
                    } // else
                } // else
            } // if (geolocationEnabled...
            else {
                // Neita aðgang strax, án þess að sýna prompterinn.
                callback.invoke(origin, false, false);
            } // else
        } // onGeolocationPermissionsShowPrompt
    } // GeoChromeClient

} // Website700183
