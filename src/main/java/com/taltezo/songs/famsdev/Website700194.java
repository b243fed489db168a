/*
 * Hosts a WebView screen that opens a bundled asset page named by an intent extra, a saved WebView
 * state, or a default URL from resources, then routes each link the user follows. onCreate
 * configures the WebView and installs two inner clients: GeoChromeClient answers storage-quota and
 * location prompts, and UrlOverrideWebViewClient decides per navigation whether the WebView loads
 * the URL or another app handles it. Both clients share the activity's fields: pageLoading and
 * refreshItem drive the toolbar spinner, and pendingGeoCallback with pendingGeoOrigin carries a
 * location prompt across the runtime permission request. That request ends in
 * onRequestPermissionsResult, which answers the stored callback.
 */
package com.taltezo.songs.famsdev;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Website700194 extends AndromoActivity {

   //
   // Fields
   //
   WebView           webView;
   /**
    * Null until onCreateOptionsMenu runs, so startRefreshAnimation and onPageFinished both check
    * it before changing its action view.
    */
   MenuItem          refreshItem;

   /**
    * Passed unchanged to every requestPermissions call here, from the rationale dialog and from
    * the direct path; the request code below is what onRequestPermissionsResult matches on.
    */
   private static String[]  GEOLOCATION_PERMISSIONS   = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   private static final int GEOLOCATION_PERMISSIONS_REQUEST = 1;
   /**
    * Static, so one checker serves every instance of this screen; isParentReachable queries it
    * with the "material" key.
    */
   private static AndromoActivity.ParentChecker   reachabilityChecker = new ParentChecker();
   int               appNameResId          = -1;
   private int       lastState             = -1;
   /**
    * While false, handleUrl sends sms and smsto links to launchIntentForUri and skips its
    * external-apps block; when true, those schemes fall through to that block instead.
    */
   private boolean   useExternalApps       = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
    * built during a load still shows the spinner.
    */
   private boolean   pageLoading           = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and whether GeoChromeClient ever asks
    * for location permission.
    */
   private boolean   geolocationEnabled    = false;
   /**
    * One switch drives four zoom and viewport settings together, while the on-screen zoom buttons
    * stay hidden either way.
    */
   private boolean   zoomEnabled           = true;
   
   /**
    * Holds the WebView's location prompt while the permission request is pending;
    * onRequestPermissionsResult answers only when both this and pendingGeoOrigin are set.
    */
   private GeolocationPermissions.Callback  pendingGeoCallback = null;
   private String    pendingGeoOrigin   = null;


   //
   // Public methods
   //
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Website";
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Website700194_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   
   //
   // Protected methods
   //
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   
   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
   }

   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   
   @Override
   protected void setContentView() {
      // The layout must provide webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
      // look up by id.
      setContentView(R.layout.webview_main);
   }

   
   //
   // Event listeners
   //
   @Override
   @SuppressWarnings("deprecation")
   public void onBackPressed() { 
      // onKeyDown consumes the back key while the WebView has history, so history navigation is
      // handled there and this defers to the superclass.
      super.onBackPressed(); 
   }


   @Override
   @SuppressLint({ "NewApi" })
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // appNameResId starts at -1 and is filled only once per instance.
      if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

      setToolbarTitle(R.string.Website700194_activity_title);

      // Created before any getInstance call, because onPause, onResume and onPageFinished all use
      // the shared instance.
      CookieSyncManager.createInstance(this);
      webView = (WebView) findViewById(R.id.webView1);
      // The chrome client is installed before geolocation is enabled so location prompts reach
      // GeoChromeClient.
      webView.setWebChromeClient(new GeoChromeClient());
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new UrlOverrideWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true); // enable javascript
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Web databases are kept under the app's own data directory, built from its package name.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      // API 21 and later only: allows mixed content in compatibility mode and accepts third-party
      // cookies for this WebView.
      if (android.os.Build.VERSION.SDK_INT >= 21) {
         webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (android.os.Build.VERSION.SDK_INT > 7) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Zooming stays available by gesture, but the on-screen controls are never drawn.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Create download listener to handle attachments
      webView.setDownloadListener(new DownloadListener()
      {
         // A download is offered to any app that views its URL with the reported MIME type; if
         // none exists, the same URL goes to IntentUtils.openUrl instead.
         public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
               IntentUtils.openUrl(webView.getContext(), url);
            }
         }
      });

      // Check navigation page and load accordingly
      String page = "";
      // getStringExtra returns null when the extra is absent, so page may be "" or null, and the
      // check below accepts neither.
      Intent intent = getIntent();
      if (intent != null) {
         page = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
      }
      // On a fresh start a non-empty NAVIGATION_PAGE extra is loaded. Its value is appended
      // directly to the asset path prefix, so it must carry its own leading separator.
      if ((savedInstanceState == null) && (page != null) && !page.equals("")) {
         String assetFileName = "file:///android_asset/Website700194" + page;
         webView.loadUrl(assetFileName);
      } else if (savedInstanceState != null) {
         // On recreation the saved WebView state wins over any navigation extra, so the restored
         // page is not replaced.
         webView.restoreState(savedInstanceState);
      } else {
         // Neither an extra nor a saved state: the start URL comes from a string resource.
         webView.loadUrl(getString(R.string.Website700194_webview_content));
      }

      // onDelayedAdLoad repeats this same call into the same container.
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.DEFAULT);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.webview_options_menu, menu);

      // The spinner is started here as well as in onPageStarted, because a page can begin loading
      // before the menu exists.
      refreshItem = menu.findItem(R.id.refresh);
      if (pageLoading) {
         startRefreshAnimation();
      }
      return super.onCreateOptionsMenu(menu);
   }


   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.DEFAULT);
   }
 

   @Override
   @SuppressWarnings("deprecation")
   protected void onDestroy() { 
      super.onDestroy();
   }


   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back first walks the WebView's history, and returning true consumes the key; only with no
      // history left does the activity handle it.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.refresh:
            if (webView != null) {
               // A reload triggers onPageStarted, which swaps the refresh item for a spinner until
               // onPageFinished.
               webView.reload();
            }
            return true;
      }

      return super.onOptionsItemSelected(item);
   }


   @Override
   protected void onPause() {
      super.onPause();
      // The WebView's onPause is called by name through callWebViewMethod, and cookie syncing
      // stops until onResume starts it again.
      callWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      // Results for other request codes, or arriving with no stored prompt, go to the superclass
      // untouched.
      if ((requestCode != GEOLOCATION_PERMISSIONS_REQUEST) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }
      
      // Handle permission results if we have a callback
      boolean granted = true; 
      if (grantResults.length > 0) {
         for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
            }
         }
      } else {
         granted = false;
      }
      // The third argument, false, tells the WebView not to remember the decision. Clearing both
      // fields afterwards makes a later result with this code go to the superclass.
      pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin   = null;
   }

   
   @Override
   protected void onResume() {
      super.onResume();
      // Mirrors onPause: the WebView's onResume is invoked by name and cookie syncing restarts.
      callWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
   }

   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The WebView state is written after the superclass's. onCreate restores it when the screen
      // is recreated.
      super.onSaveInstanceState(outState);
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

   
   /**
    * Looks up a public no-argument WebView method by name and invokes it. A null webView is
    * skipped, and a missing method or a failed call is ignored without effect.
    */
   private void callWebViewMethod(String methodName) {
      if (webView != null) { 
         try {
            WebView.class.getMethod(methodName).invoke(webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {}
      }
   }

   
   protected final void startRefreshAnimation() {
      if (refreshItem != null) {
         // A ProgressBar replaces the refresh icon; onPageFinished restores the icon by setting
         // the action view to null.
         MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
      }
   }


   private final class GeoChromeClient extends WebChromeClient {
      
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, so an estimate of 5,000,000 bytes gets a quota of
         // 10,000,000.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }
      
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if (!geolocationEnabled) {
            // With location turned off for this screen, every origin is denied at once and the
            // decision is not retained.
            callback.invoke(origin, false, false);
         } else {
         
            // Check and request permissions if necessary
            if (ContextCompat.checkSelfPermission(Website700194.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(Website700194.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               
               // See if we need to explain this again
               pendingGeoCallback = callback;
               // The prompt is stored before any dialog or request, because the dialog listeners
               // and onRequestPermissionsResult answer it later.
               pendingGeoOrigin   = origin;
               // The explanation dialog appears if either location permission calls for a
               // rationale.
               if (ActivityCompat.shouldShowRequestPermissionRationale(Website700194.this, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(Website700194.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  DialogInterface.OnClickListener requestPermissionsClick = new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface parent, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE: {
                              // OK starts the system request, whose outcome arrives in
                              // onRequestPermissionsResult.
                              ActivityCompat.requestPermissions(Website700194.this, GEOLOCATION_PERMISSIONS, GEOLOCATION_PERMISSIONS_REQUEST);
                              break;
                           }
                           case DialogInterface.BUTTON_NEGATIVE: {
                              // Cancel and dismissing the dialog both deny the stored prompt
                              // directly, without a system request.
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                           }
                        }
                     }
                  };
                  DialogInterface.OnCancelListener requestPermissionsCancel = new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface parent) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  };

                  // Prompt the user with an explanation
                  String prompt = Website700194.this.getString(R.string.location_permission_request);
                  new AlertDialog.Builder(Website700194.this)
                  .setMessage(prompt)
                  .setPositiveButton(android.R.string.ok, requestPermissionsClick)
                  .setNegativeButton(android.R.string.cancel, requestPermissionsClick)
                  .setOnCancelListener(requestPermissionsCancel)
                  .create()
                  .show();
               } else {

                  // No explanation needed, just request the permission(s)
                  ActivityCompat.requestPermissions(Website700194.this, GEOLOCATION_PERMISSIONS, GEOLOCATION_PERMISSIONS_REQUEST);
               }
               // Returns without answering the callback, since the permission result will answer
               // it later.
               return;
            }

            // We have permission(s) already
            callback.invoke(origin, true, false);
         }
      }
   }
   
   
   /**
    * Decides for each navigation whether the WebView loads the URL (false) or the app handles it
    * (true). lastUrl records the most recent URL seen so an "about:blank" navigation can replay
    * it.
    */
   private final class UrlOverrideWebViewClient extends WebViewClient {

      String lastUrl = "";

      @Override
      @TargetApi(android.os.Build.VERSION_CODES.N)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // The Uri-based overload converts the request and shares handleUrl with the String
         // overload below.
         Uri uri = request.getUrl();
         return handleUrl(view, uri);
      }
      
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is swallowed (true) and lastUrl is cleared. A later "about:blank"
         // then parses that empty value.
         if ((url == null) || url.equals("")) {
            lastUrl = "";
            return true;
         }

         Uri uri = Uri.parse(url);
         return handleUrl(view, uri);
      }

      private boolean launchIntentForUri(Uri intentURI, String scheme) {
          // lastUrl is updated before the attempt, so it changes even when no app opens the link.
          lastUrl = intentURI.toString();
          try {
              Intent intent = IntentUtils.createIntent(intentURI, scheme);
              startActivity(intent);
          } catch (Exception e) {
              // On failure a toast appears and false is returned, but handleUrl ignores this
              // result and still returns true.
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
              return false; 
          } 
          return true;
      }

      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         // App URIs are always consumed: on success lastUrl is recorded, and on failure a toast
         // names the link before it is recorded.
         if (UriUtils.isAppUri(uri)) {
            if (IntentUtils.openUri(Website700194.this, uri)) {
                lastUrl = uri.toString();
                return true;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }
         }
         
         // Special urls
         if ("tel".equals(scheme)) {
            // tel links open the dialer with the extracted number rather than placing a call.
            launchIntent(Intent.ACTION_DIAL, UriIntents.parse(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         }
         if (!useExternalApps) {
            if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                launchIntentForUri(UriIntents.normalize(uri, 5432), scheme);
                return true;
            }
         }
         if ("mailto".equals(scheme)) {
            launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }
         if ("geo".equals(scheme)) {
            launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         if ("market".equals(scheme)) {
            launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         if ("vnd.youtube".equals(scheme)) {
            launchIntent(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }

         // In external mode, web URLs stay in the WebView, and any other URI is converted and sent
         // to another app, with the URL consumed either way.
         if (useExternalApps) {
            String finalUrl = null;
            Uri intentUri = null;
            try {
                  if (UriUtils.isWebUrl(uri)) {
                      lastUrl = url;
                      return false;
                  }
                  intentUri = UriIntents.toExternalUri(uri);
                  finalUrl = intentUri.toString();

                  try {
                      IntentUtils.openUrl(view.getContext(), finalUrl);
                  } catch (ActivityNotFoundException e) {
                      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }

                  lastUrl = finalUrl;
                  return true;
            } catch (Exception e) {
               // The uri could not be opened externally, report it
               if (UriUtils.isWebUrl(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                  lastUrl = url;
                  return true;
               }
               if (intentUri != null) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(intentUri)), Toast.LENGTH_SHORT).show();
                  lastUrl = finalUrl;
                  return true;
               }
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
               lastUrl = url;
               return true;
            }
         }
         
         // Let the webview load this url itself
         if (url.equals("file:///android_asset/webkit/")) {
             return false;
         }
         // On "about:blank", handle the last url again if it is one of the special urls,
         // otherwise reload the last url.
         if (url.equalsIgnoreCase("about:blank")) {
             // lastUrl starts as "" and is reset to "" by an empty URL, so this can parse an empty
             // string.
             Uri lastUri = Uri.parse(lastUrl);
             boolean lastIsExternal = false;
             if (lastUri != null) {
                 String lastScheme = lastUri.getScheme();
                 if ("andromo".equals(lastScheme)
                     || "tel".equals(lastScheme)
                     || "mailto".equals(lastScheme)
                     || "geo".equals(lastScheme)
                     || "market".equals(lastScheme)
                     || "vnd.youtube".equals(lastScheme)
                     || "sms".equals(lastScheme)
                     || "smsto".equals(lastScheme)) {
                         lastIsExternal = true;
                 }
             }
             if (lastIsExternal) {
                 // A remembered link with one of the listed schemes is dispatched again through
                 // handleUrl instead of being loaded as a page.
                 handleUrl(view, lastUri);
                 return true;
             }
             view.loadUrl(lastUrl);
             return true;
         }

         // Any other URL is recorded and left for the WebView to load normally.
         lastUrl = url;
         return false;
      }

      
      /**
       * Records the URI, then tries to start an activity with the given action. A failMessage of 0
       * suppresses the toast, and the returned flag tells whether an activity started.
       */
      private boolean launchIntent(String action, Uri uri, int failMessage) {
         lastUrl = uri.toString();
         boolean launched = false;
         try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            launched = true;
         } catch (Exception e) {
            if (failMessage != 0) {
               Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
            }
         }
         return launched;
      }
      
      /**
       * Empty overrides: resource loads and load errors produce no action here.
       */
      @Override
      public void onLoadResource(WebView view, String url) {
      }

      
      @Override
      @SuppressWarnings("deprecation")
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }

      
      @Override
      public void onPageFinished(WebView view, String url) {
         // Clears the loading flag, removes the spinner, and flushes cookies once each page
         // finishes.
         pageLoading = false;
         if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
         }
         CookieSyncManager.getInstance().sync();
      }

      
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         // Sets the flag that onCreateOptionsMenu checks, then shows the spinner if the menu
         // already exists.
         pageLoading = true;
         startRefreshAnimation();
      }

      
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         // Passes every request through to the default handling without intercepting it.
         return super.shouldInterceptRequest(view, url);
      }
      
   }
}
