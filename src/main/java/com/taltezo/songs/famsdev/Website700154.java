/*
 * Hosts an in-app browser screen: onCreate configures a WebView for scripts, storage, zoom,
 * cookies and downloads, then picks its first page from an asset path in the launch intent, from
 * saved state, or from a default string resource. UrlWebViewClient routes each navigation: app
 * URIs and special schemes such as tel, mailto and geo go to other apps through intents, while
 * ordinary URLs load in place. lastUrl remembers the latest handled URL so that an about:blank
 * load can relaunch or reload it. WebChromeHandler grants database quota and handles geolocation
 * by parking the WebView callback in pendingGeoCallback and pendingGeoOrigin, requesting
 * permissions with request code 1; onRequestPermissionsResult answers and clears them. Page start
 * and finish swap a spinner into the refresh menu item, and pause and resume are forwarded to the
 * WebView and cookie syncing.
 */
package com.taltezo.songs.famsdev;

import android.Manifest.permission;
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
import android.view.MenuInflater;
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

public class Website700154 extends AndromoActivity {
    WebView webView;
    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu exists; every use checks for
     * null first.
     */
    MenuItem refreshItem;
    
    private static ParentChecker parentChecker = new ParentChecker();
    
    int appNameResId = -1;
    /**
     * Starts false and nothing in this class assigns it, so handleUrl takes the in-app branches,
     * and WebChromeHandler denies every geolocation prompt unless these flags change.
     */
    private int pendingState = -1;
    private boolean externalLinks = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    /**
     * Held only while a location permission request or rationale dialog is open;
     * onRequestPermissionsResult answers it and resets both fields to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together, and the geolocation prompt grants access
     * only when both are held.
     */
    private static String[] locationPermissions = {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};


    /**
     * Calls a no-argument public WebView method by name through reflection. A missing method or a
     * failure inside it is swallowed, so onPause and onResume never fail here.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Look the method up by name; a missing one is skipped
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }    

    /**
     * Puts a new ProgressBar in place of the refresh icon; onPageFinished passes null to bring the
     * icon back.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    /**
     * Reports whether a relative page path climbs out of its folder. It ignores anything after the
     * first '?' or '#', percent-decodes the rest, and splits on both slash kinds. Example:
     * "/a/%2E%2E/b?x=1" is cut to "/a/%2E%2E/b" and decoded to "/a/../b", and its ".." segment
     * returns true. "/page.html#.." is cut to "/page.html" and returns false.
     */
    private static boolean hasParentSegment(String page) {
        String path = page;
        int end = path.length();
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        // Decoding before the split is what catches encoded dots and slashes, such as %2E%2E or
        // %2F.
        String decoded = Uri.decode(path.substring(0, end));
        for (String segment : decoded.split("[/\\\\]")) {
            // Trimming also matches a segment like " .. " that has stray spaces around it.
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website700154_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // -1 means the app name id has not been read yet, so it is fetched only once per instance.
        if (appNameResId == -1) { 
            appNameResId = AppInfo.getAppNameResId(this); 
        }

        setToolbarTitle(R.string.Website700154_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in onPause, onResume and
        // onPageFinished, or those calls fail.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        
        // Geolocation is switched on only when the flag is set; the chrome client checks the same
        // flag again before answering prompts.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, hence the
        // guard. Compatibility mode lets a secure page load some insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Allow plugins to run
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // setPluginState is only called on API levels above ECLAIR_MR1, as the guard above
            // requires.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Allow zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        
        // Disable on-screen zoom buttons
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Overview mode and wide viewport follow the same flag as zoom, so with zoom off the page
        // is laid out at the screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                
                // Downloads go to an external app picked by URL and MIME type. If no app takes
                // that pair, IntentUtils.openUrl gets the bare URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anf) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        
        // First try the navigation intent extra
        String url = "";
        Intent navIntent = getIntent();
        if (navIntent != null) {
            // The extra may be absent, in which case url becomes null; the check below treats null
            // like an empty string.
            url = navIntent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
        }

        // If we got something, load the local file
        if ((savedInstanceState == null) && (url != null) && !url.equals("") && !hasParentSegment(url)) {
            url = "file:///android_asset/Website700154" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // If recreated or no URL, restore the saved instance state
            webView.restoreState(savedInstanceState);
        } else {
            // If no usable URL or saved state, load the normal web page
            webView.loadUrl(getString(R.string.Website700154_webview_content));
        }
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
    }
    
    /**
     * If a page began loading before the menu existed, the spinner could not be shown then, so it
     * is started here from the loading flag.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad into the same layout as onCreate does, once the base class signals its
     * delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
  
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and leaves the screen only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page and consumes the event. The resulting onPageStarted
        // then shows the spinner.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause lets the WebView suspend its work while the screen is hidden, and
        // stopping sync ends cookie syncing until onResume restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 1 with a pending callback and origin belong to the
        // geolocation flow; all other results go to the base class.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean success = true;
        // Access is granted only if every result is PERMISSION_GRANTED. An empty array, which a
        // cancelled request can return, counts as denied. For example, {GRANTED, DENIED} gives
        // false.
        if (grantResults.length > 0) {
            // Setting to false on any non-success result.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }
        } else {
            success = false;
        }
        // The last argument, false, means the answer is not remembered, so the page is asked again
        // next time.
        pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView is resumed and cookie syncing restarts.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved WebView state is what onCreate restores when the screen is recreated.
        webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }
    
    
    /**
     * Decides for each navigation whether the WebView loads it (false) or it is handled here
     * (true). lastUrl records the latest URL it saw, for the about:blank replay.
     */
    private final class UrlWebViewClient extends WebViewClient {
        String lastUrl = "";
        
        /**
         * Records the URI before launching so that about:blank can replay it even if the launch
         * fails. Any exception shows the given message, unless the id is 0, and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        /**
         * Like launchIntent, but the intent comes from IntentUtils.createIntent with the scheme,
         * and a failure always shows the generic "no app found" message.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme); 
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                               Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Branch order matters: app URIs come first, then tel, then sms and smsto (only when
         * externalLinks is off), then mailto, geo, market and vnd.youtube, then the externalLinks
         * catch-all. Any URL left over loads in the WebView. Every special branch returns true,
         * even when its launch fails, so the WebView never tries to load those schemes itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            
            String scheme = uri.getScheme();
            String url = uri.toString();
            
            // A failed open shows the display text of the URI, yet the URL is still consumed and
            // recorded.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Website700154.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            
            } else if ("tel".equals(scheme)) {
                // Build a dial action with a valid telephone number
                uri = UriIntents.parse(UriUtils.getPhoneNumber(uri), 5432);
                // A dial action only opens the dialer with the number filled in; nothing is called
                // without the user.
                launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            
            } else if (!externalLinks && 
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriIntents.normalize(uri, 5432);
                launchUriIntent(uri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                uri = UriIntents.normalize(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            
            } else if ("geo".equals(scheme)) {
                uri = UriIntents.normalize(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
                
            } else if ("market".equals(scheme)) {
                uri = UriIntents.normalize(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriIntents.normalize(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
                
            } else if (externalLinks) {
                // When this flag is on, web URLs still load in place, while any other scheme is
                // converted by UriIntents.toExternalUri and handed to another app.
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // Don't bother with error handling if we weren't going to handle this URI anyway
                    if (UriUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // If building or opening the fallback throws, externalUri and externalUrl keep
                    // whatever was set. The toast below then picks its URL from those values.
                    externalUri = UriIntents.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        // A missing handler gets a toast here, but the URL still counts as handled
                        // and is recorded below.
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    // Fall through to the error message below
                }
                // Reached only when something in the try block threw. The toast names the
                // converted URI if one was built, and otherwise the original.
                if (UriUtils.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.getDisplayText(externalUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }
            
            else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is left for the WebView to load.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Handle the last URL again if it used one of the schemes handled above,
                // otherwise reload it
                
                boolean relaunch = false;
                // Uses the lastUrl recorded by an earlier call. If it was an app or special
                // scheme, for example "tel:123", that URL goes through handleUrl again. Any other
                // URL, for example an https page, is reloaded into the view.
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    String uriScheme = uri.getScheme();
                    if ("andromo".equals(uriScheme) ||
                            "tel".equals(uriScheme) ||
                            "mailto".equals(uriScheme) ||
                            "geo".equals(uriScheme) ||
                            "market".equals(uriScheme) ||
                            "vnd.youtube".equals(uriScheme) ||
                            "sms".equals(uriScheme) ||
                            "smsto".equals(uriScheme)) {
                        relaunch = true;
                    }
                }
                if (relaunch) {
                    handleUrl(view, uri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Ordinary URLs are recorded and returned as false, so the WebView loads them itself.
            lastUrl = url;
            return false;
        }
        
        /**
         * Used on API 24 and later; it passes the request's URI to the same handleUrl as the
         * string overload.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty URL is checked here because Uri.parse would not give handleUrl a usable
            // scheme for it.
            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            // A null or empty URL is consumed so the WebView does not try to load it. lastUrl is
            // cleared.
            lastUrl = "";
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        /**
         * Clears the loading flag and spinner that onPageStarted set, then flushes cookies so they
         * persist.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the spinner starts so that a menu created mid-load also shows it.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Passes every request through unchanged to the default behaviour.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
    
    /**
     * Answers WebView requests for storage quota and geolocation access.
     */
    private final class WebChromeHandler extends WebChromeClient {        

        /**
         * For example, an estimate of 5 MB raises the quota to 10 MB, whatever the current quota
         * is.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated database size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If the flag is off, the origin is denied at once. If both permissions are held, it is
         * granted at once. Otherwise the callback is parked and answered later, by the dialog or
         * by onRequestPermissionsResult.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt
                (String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.
                        checkSelfPermission(Website700154.this, permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.
                                checkSelfPermission(Website700154.this, permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request so that the later handlers can answer
                    // the same origin.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
    
                    // When the system says a rationale is due, a dialog explains the request
                    // first. Only OK goes on to the permission request; Cancel or dismissing the
                    // dialog denies the origin.
                    if (ActivityCompat.
                            shouldShowRequestPermissionRationale(Website700154.this, permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.
                                    shouldShowRequestPermissionRationale(Website700154.this, permission.ACCESS_COARSE_LOCATION)) {
                        String geoPermissionMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener geoPermissionClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the value onRequestPermissionsResult
                                    // checks for.
                                    ActivityCompat.requestPermissions
                                            (Website700154.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener geoPermissionCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website700154.this);
                        builder.setMessage(geoPermissionMessage).
                                setPositiveButton(android.R.string.ok, geoPermissionClickListener).
                                setNegativeButton(android.R.string.cancel, geoPermissionClickListener).
                                setOnCancelListener(geoPermissionCancelListener).create().show();
                    } else {
                        ActivityCompat.
                                requestPermissions
                                        (Website700154.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
