/*
 * Hosts a WebView screen that loads a bundled asset page, a saved WebView state or a URL from a
 * string resource, and routes each link through an inner WebViewClient. That client decides for
 * each URL whether the WebView loads it or an external activity is started, and keeps the last
 * handled URL in lastUrl so that a following about:blank can send it again. The chrome client
 * answers database quota and geolocation prompts, keeping the geolocation callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult with request code 1
 * completes it. Page start and finish set the loading flag, which the options menu reads to show a
 * spinner on the refresh item.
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

public class Website700195 extends AndromoActivity {
	private final class WebViewUrlClient extends WebViewClient {
		/**
		 * Last URL this client handled or handed off; it is read back only when about:blank
		 * arrives.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Used on API 24 and above; it passes the request URI straight to handleUrl, without the
		 * null or blank check of the string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true cancels the load, so a blank URL is never loaded and lastUrl is
			// reset.
			if (url == null || url.equals(""))
			{
				// Always return true for null or blank urls
				lastUrl = "";
				return true;
			}
			else
			{
				// A bit wonky, but we want to parse the URL
				return handleUrl(view, Uri.parse(url));
			}
		}

		/**
		 * Tests the scheme in a fixed order, and the first match wins; true means the WebView must
		 * not load the URL (it was handled or failed), false lets the WebView load it. Example:
		 * "mailto:a@b" starts an ACTION_VIEW intent, stores lastUrl and returns true; an https URL
		 * with openExternalApps false falls to the final else and returns false.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			final String scheme = url.getScheme();
			final String urlString = url.toString();

			// App URIs are checked first; lastUrl is stored even when opening fails.
			if (UriUtils.isAppUri(url)) {
				if(!IntentUtils.openUri(Website700195.this, url)){
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}
			else if("tel".equals(scheme)) {
				// The number is taken from the URI and rebuilt, then sent with ACTION_DIAL, which
				// opens the dialer without placing a call.
				Uri phoneUri = UriIntents.parse(UriUtils.getPhoneNumber(url), 0x1538);
				launchActivityIntent(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			}
			else if(!openExternalApps && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriIntents.normalize(url, 0x1538);
				launchUriIntent(smsUri, scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				Uri mailUri = UriIntents.normalize(url, 0x152A);
				launchActivityIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
				Uri geoUri = UriIntents.normalize(url, 0x152A);
				launchActivityIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) {
				Uri marketUri = UriIntents.normalize(url, 0x1538);
				launchActivityIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriIntents.normalize(url, 0x1507);
				launchActivityIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternalApps) {
				Uri appUri = null;
				String appUrl = null;
				try {
					if (UriUtils.isWebUrl(url)) {
						// Let the WebView handle this URI itself
						lastUrl = urlString;
						return false;
					} else {
						appUri = UriIntents.toExternalUri(url);
						appUrl = appUri.toString();

						try
						{
							IntentUtils.openUrl(view.getContext(), appUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = appUrl;
						return true;
					}
				} catch (Exception e) {
					// The URI could not be opened, so tell the user
					if (UriUtils.isWebUrl(url)) {
						// Any exception from the checks, the conversion or the open call except
						// ActivityNotFoundException lands here. The toast names the converted URI
						// when conversion succeeded, and each branch cancels the load.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(url))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					} else if (appUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(appUri)), Toast.LENGTH_SHORT).show();
						lastUrl = appUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(url)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}
				}
			}

			// The webkit asset directory is loaded by the WebView unchanged.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// An about:blank that follows a specially handled URL is treated as a repeat of
				// that URL.
				Uri prevUri = Uri.parse(lastUrl);
				if (prevUri != null) {
					final String prevScheme = prevUri.getScheme();
					// Re-dispatch the previous URL if it had one of the specially handled schemes
					if ("andromo".equals(prevScheme) ||
							"tel".equals(prevScheme) ||
							"mailto".equals(prevScheme) ||
							"geo".equals(prevScheme) ||
							"market".equals(prevScheme) ||
							"vnd.youtube".equals(prevScheme) ||
							"sms".equals(prevScheme) ||
							"smsto".equals(prevScheme)) {
						// The result of the recursive call is ignored, and about:blank is
						// cancelled either way. Example: with lastUrl "tel:123" the dialer opens
						// again and true is returned.
						handleUrl(view, prevUri);
						return true;
					}
					else {
						// The previous URL is loaded again, and control then reaches the final
						// return true, so about:blank itself is not shown.
						view.loadUrl(lastUrl);
					}
				}
			} else {
				// By default, just use normal handler
				lastUrl = urlString;
				return false;
			}

			return true;
		}

		/**
		 * Stores lastUrl before trying; the caller ignores the boolean, so a failure only shows a
		 * toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent uriIntent = IntentUtils.createIntent(uri, scheme);
				startActivity(uriIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern as launchUriIntent but builds a plain intent for the given action; a
		 * messageId of 0 suppresses the toast.
		 */
		private boolean launchActivityIntent(String action, Uri uri, int messageId) {
		    lastUrl = uri.toString();
            try {
                Intent uriIntent = new Intent(action, uri);
                startActivity(uriIntent);
				return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
				return false;
            }
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets the flag so that a menu created later still shows the spinner.
			Website700195.this.loading = true;
			Website700195.this.animateRefreshIcon();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Removing the action view brings back the normal refresh icon; cookies are synced
			// after each finished page.
			Website700195.this.loading = false;
			if (Website700195.this.refreshItem != null) {
				MenuItemCompat.setActionView(Website700195.this.refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	private final class ChromeEventClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When the flag is false the origin is denied without a prompt, and the final false
			// keeps the WebView from remembering the answer.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			boolean fineLocGranted = false;
			boolean coarseLocGranted = false;
			if (ContextCompat.checkSelfPermission(Website700195.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				fineLocGranted = true;
			}
			if (ContextCompat.checkSelfPermission(Website700195.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				coarseLocGranted = true;
			}

			// The origin is allowed only when both location permissions are held; otherwise
			// permission is requested.
			if (fineLocGranted && coarseLocGranted)
			{
				callback.invoke(origin, true, false);
				return;
			}
			else
			{
				// Save the permission callback here
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// The rationale dialog appears only when the system asks for one. OK requests both
				// permissions with code 1, which onRequestPermissionsResult matches, while Cancel
				// or dismissing the dialog denies the origin at once.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website700195.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website700195.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website700195.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					new AlertDialog.Builder(Website700195.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				}
				else
				{
					// The answer arrives in onRequestPermissionsResult under request code 1.
					ActivityCompat.requestPermissions(Website700195.this, locationPermissions, 1);
				}
			}
		}
	}

	/**
	 * -1 marks the app name id as not yet resolved, so onCreate resolves them only once per
	 * instance.
	 */
	int appNameResId = -1;
	MenuItem refreshItem;
	WebView webView;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();
	private int lastIndex = -1;
	/**
	 * Chooses which branch of handleUrl treats SMS and unmatched URLs.
	 */
	private boolean openExternalApps = false;
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives five WebView zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Replaces the refresh icon with a ProgressBar. Before the menu exists this does nothing, and
	 * onCreateOptionsMenu calls it again if a page is still loading.
	 */
	protected final void animateRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website700195_activity_title);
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
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Any lookup or invocation
	 * failure is ignored, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Silently ignore exception
			} catch (IllegalAccessException e) {
				// Silently ignore exception
			} catch (InvocationTargetException e) {
				// Silently ignore exception
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Skips resolving again when the id was already set.
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getAppNameResId(this);
		}

		setToolbarTitle(R.string.Website700195_activity_title);
		CookieSyncManager.createInstance(this);
		// The WebView has to be found before any client or setting is attached.
		this.webView = (WebView)findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeEventClient());
		if (geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new WebViewUrlClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from this app's package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		// Plugins are enabled on every API level above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom gestures follow zoomEnabled, while the on-screen zoom buttons stay hidden.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to a viewer chosen by MIME type, and if no activity accepts that, the URL
		// is opened as a plain link.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be null; the condition below treats null and empty alike.
			startPage = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
		}

		// If a navigation page was passed in to a fresh start, load that page from the assets
		// Otherwise load the page from the saved instance state
		// If we don't have a saved instance, use the default start page
		if (savedInstanceState == null && startPage != null && !startPage.equals("")) {
			String url = "file:///android_asset/Website700195" + startPage;
			this.webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			// Default start URL, taken from a string resource.
			this.webView.loadUrl(getString(R.string.Website700195_webview_content));
		}

		// Fetch ads for this activity
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page callbacks can swap its spinner; if a page is already
		// loading, the spinner is applied now.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			this.animateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the WebView history, and default handling runs only when there is
			// no page to go back to.
			if (this.webView.canGoBack()) {
				this.webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true even when webView is null, so the item is consumed either way.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie sync stops while paused and is started again in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Code 1 comes from the geolocation requests; without a pending callback the
				// result goes to the superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null)
				{
					boolean granted = false;
					// An empty result array counts as denied, and any single denial denies the
					// origin, e.g. [GRANTED, DENIED] gives false.
					if (grantResults.length > 0) {
						granted = true;
						// Check all results to make sure they're granted
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Cleared so that a later result cannot invoke the same callback again.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				}
				else
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The WebView state is written to the bundle after the superclass's.
		super.onSaveInstanceState(outState);
		// onCreate reads this saved state back with restoreState when the bundle is not null.
		this.webView.saveState(outState);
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
