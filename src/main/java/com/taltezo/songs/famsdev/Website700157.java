/*
 * Shows a bundled or configured page in a WebView screen with a toolbar, a refresh menu item and a
 * content ad, and sends links the WebView should not open itself to other apps. onCreate
 * configures the WebView and attaches ChromeClient and WebClient. WebClient decides for each URL
 * whether the WebView loads it or an intent is launched, and its page start and finish callbacks
 * drive the refresh spinner through the shared pageLoading and refreshMenuItem fields.
 * ChromeClient answers geolocation prompts, parking the pending callback and origin in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers them for request code 1. Lifecycle
 * methods pause and resume the WebView and cookie syncing, and save and restore its history when
 * the screen is recreated.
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

public class Website700157 extends AndromoActivity {

	/**
	 * Set in onCreate; most methods below use it without a null check, so they rely on onCreate
	 * having run first.
	 */
	WebView webView;
	/**
	 * Null until the options menu is created; the spinner helpers do nothing while it is null.
	 */
	MenuItem refreshMenuItem;
	/**
	 * -1 means not yet resolved; onCreate fills it once.
	 */
	int appNameResId = -1;

	/**
	 * When true, links with non-web schemes go through the generic branch of handleUrl to other
	 * apps, and sms/smsto links go there instead of their own branch.
	 */
	private boolean externalSchemes = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created during a load can still
	 * show the spinner.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Requested together under request code 1; onRequestPermissionsResult needs every entry
	 * granted.
	 */
	private final static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};

	/* Geolocation permissions related vars */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private final static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing before
	 * webView is set, and any lookup or invocation failure, including an exception thrown by the
	 * method itself, is swallowed so a lifecycle callback never fails because of it.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView == null) {
			return;
		}

		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			// NoOp
		} catch (IllegalAccessException e) {
			// NoOp
		} catch (InvocationTargetException e) {
			// NoOp
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		/* Save the state of the WebView */
		webView.saveState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops background cookie syncing while the screen is hidden;
		// onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through WebView history first; only when there is no history left does
			// the key fall through to the default handling.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshMenuItem = menu.findItem(R.id.refresh);
		// The page may have started loading before the menu existed, in which case onPageStarted
		// could not show the spinner; this shows it now.
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Replacing the item's action view with a ProgressBar shows a spinner in place of the
			// refresh icon; onPageFinished restores the icon by clearing the view.
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading fires onPageStarted and onPageFinished again, which show and then
					// clear the spinner.
					webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes sets the quota
			// to 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted.
				if (ContextCompat.checkSelfPermission(Website700157.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website700157.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					// All permissions granted
					callback.invoke(origin, true, false);

				} else {
					// Kept so that the dialog buttons or onRequestPermissionsResult can answer the
					// page later.
					geoCallback = callback;
					geoOrigin = origin;

					// If the user has declined before, an explanation dialog comes first;
					// otherwise the system permission prompt is shown directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website700157.this, "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website700157.this, "android.permission.ACCESS_COARSE_LOCATION")) {

						// Request User for location permission
						final String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									// OK leads to the system prompt with request code 1, whose
									// answer arrives in onRequestPermissionsResult; Cancel refuses
									// the page at once.
									case DialogInterface.BUTTON_POSITIVE:
										// User wants to allow location
										ActivityCompat.requestPermissions(Website700157.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// User denied location permission
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without pressing a button also counts as a
						// refusal, so the page still gets an answer.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								// User denied location permission
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Website700157.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(onCancelListener);

						builder.create().show();

					} else {
						ActivityCompat.requestPermissions(Website700157.this, LOCATION_PERMISSIONS, 1);
					}
				}

			} else {
				// The arguments after the origin are allow and retain, so the refusal is not
				// remembered and the page will be asked about again.
				callback.invoke(origin, false, false);
			}
		}

	}

	private final class WebClient extends WebViewClient {

		/**
		 * Last URL handled or opened, kept so a later about:blank navigation can replay it; starts
		 * empty.
		 */
		String lastUrl = "";

		/**
		 * Starts an activity for the given action and URI and returns false if that throws,
		 * showing noInfoMsg as a toast unless it is 0. lastUrl is recorded before the attempt, so
		 * it is kept even when the launch fails.
		 */
		private boolean launchAction(final String action, final Uri uri, final int noInfoMsg) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);

			} catch (Exception exc) {
				if (noInfoMsg != 0) {
					Toast.makeText(getApplicationContext(), noInfoMsg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			return true;
		}

		/**
		 * Same as launchAction, but IntentUtils.createIntent builds the intent from the URI and
		 * scheme, and the failure toast text is fixed.
		 */
		private boolean launchIntentForUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);

			} catch (Exception exc) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}

			return true;
		}

		/**
		 * Returns false to let the WebView load the URI itself, true when it was handled here.
		 * Branches are tried in order, so app URIs and tel links are caught before the
		 * externalSchemes test, and sms/smsto only have their own branch while externalSchemes is
		 * false. A failed launch is reported by toast but still returns true.
		 */
		private boolean handleUrl(WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// App URIs are opened by IntentUtils; a failure shows the URI's display text but still
			// keeps the WebView from loading it.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Website700157.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;

			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL only puts the number into the dialer; it does not place the call.
				launchAction(Intent.ACTION_DIAL, UriIntents.parse(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;

			} else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(UriIntents.normalize(uri, 5432), scheme);
				return true;

			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5418), R.string.no_email_clients_configured);
				return true;

			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;

			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;

			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntents.normalize(uri, 5383), R.string.no_app_found_to_open_url);
				return true;

			} else if (externalSchemes) {
				Uri newUri = null;
				String targetUrl = null;
				try {
					if (UriUtils.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}

					newUri = UriIntents.toExternalUri(uri);
					targetUrl = newUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), targetUrl);

					} catch (ActivityNotFoundException exc) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = targetUrl;
					return true;

				} catch (Exception e) {
					if (UriUtils.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();

						lastUrl = url;
						return true;
					}

					if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(newUri)), Toast.LENGTH_SHORT).show();

						lastUrl = targetUrl;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();

					lastUrl = url;
					return true;
				}

			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;

			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Re-handle the previous URL if it used a scheme that is opened outside the WebView
				Uri lastUri = Uri.parse(lastUrl);
				// about:blank never updates lastUrl, so an earlier external-scheme link is handled
				// again and any other earlier URL is reloaded instead of the blank page; e.g.
				// after tel:123, about:blank opens the dialer again.
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {

						handleUrl(view, lastUri);
						return true;
					}
				}

				view.loadUrl(lastUrl);
				return true;

			} else {
				// Ordinary URLs are remembered and left to the WebView.
				lastUrl = url;
				return false;
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed rather than loaded, and lastUrl is cleared, so a
			// following about:blank reloads nothing useful.
			if (url == null || url.equals("")) {
				lastUrl = "";
				return true;
			}

			final Uri uri = Uri.parse(url);

			return handleUrl(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// Entry point used on newer platforms. Unlike the string overload it has no empty-URL
			// check and passes the request's Uri straight to handleUrl.
			final Uri uri = request.getUrl();

			return handleUrl(view, uri);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Marks the page as loading and shows the spinner if the menu already exists.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.setActionView(refreshMenuItem, (View) null);
			}

			/* Ensure that all cookies are committed to persistent storage */
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolve once and keep the value for later use
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		setToolbarTitle(R.string.Website700157_activity_title);

		// getInstance, called in onPause, onResume and onPageFinished, only works after the sync
		// manager has been created here.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			// Enable HTML5 Geolocation API (requires runtime permission on Android M and higher)
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		// JavaScript can run and can open windows without a user gesture.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, e.g. package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, mixed HTTP content on HTTPS pages follows compatibility mode, and
			// third-party cookies, which are off by default there, are accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden; with zoom
		// on, overview mode and a wide viewport fit the page width to the screen.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// A download is handed to an app that can view the URL with the reported MIME
				// type; if no such app exists, the URL alone goes to IntentUtils.openUrl.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url),mimetype);
				try
				{
					startActivity(intent);
				} catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageUri = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, and the check below allows for
			// that.
			pageUri = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
		}
		// Saved state, when the screen is recreated, takes priority over a navigation page passed
		// in the intent, and that over the default content string. The page value is appended
		// directly after the asset folder name, so it needs its own leading separator.
		if (savedInstanceState == null && pageUri != null && !pageUri.equals("")) {
			String url = "file:///android_asset/Website700157" + pageUri;
			webView.loadUrl(url);

		} else if (savedInstanceState != null) {
			/* Restore the previous state of the WebView */
			webView.restoreState(savedInstanceState);

		} else {
			/* If none exists, just use whatever is in resources */
			webView.loadUrl(getString(R.string.Website700157_webview_content));
		}

		// Loads the content ad into its layout; onDelayedAdLoad makes the same call again later.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);

	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Results for other request codes, or results that arrive with no pending geolocation
		// prompt, go to the default handling.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		/* if result is not empty */
		boolean allPermissionsGranted = false;
		// An empty result array, as when the request is interrupted, counts as a denial, and so
		// does any single denied entry, e.g. {GRANTED, DENIED}.
		if (grantResults.length > 0) {
			allPermissionsGranted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
					break;
				}
			}
		}

		if (allPermissionsGranted) {
			/* User granted location permission */
			geoCallback.invoke(geoOrigin, true, false);
		} else {
			/* User denied location permission */
			geoCallback.invoke(geoOrigin, false, false);
		}

		// Clearing the pending pair means a later result with code 1 but no new prompt falls
		// through to super.
		geoCallback = null;
		geoOrigin = null;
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
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Repeats the content ad load from onCreate after the superclass's delayed-load handling.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website700157_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public void onBackPressed() {
		super.onBackPressed();
	}

}
