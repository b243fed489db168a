/*
 * Shows a web page in a WebView screen and sends links the page opens to the dialer, mail, maps,
 * the store and other apps through intents. The first page is chosen in a fixed order: a bundled
 * asset page named by an intent extra, then the saved WebView state, then a start page taken from
 * a string resource. UrlClient decides for each navigation whether the WebView loads the URL
 * itself, and keeps the last URL it handled in currentUrl so that a following about:blank can be
 * sent out again or reloaded. ChromeClient turns page location prompts into runtime permission
 * requests, leaving the callback and origin in fields that onRequestPermissionsResult answers and
 * then clears. The loading flag, set when a page starts and cleared when it finishes, works with
 * the refresh menu item to show a progress spinner.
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

public class Website700155 extends AndromoActivity {
	/**
	 * Request code that onRequestPermissionsResult matches to find the answer to a pending page
	 * location request.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST_ID = 1;

	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * -1 means the id has not been read yet; onCreate fills it from AppInfo once per instance.
	 */
	int appNameResId = -1;

	/**
	 * Set when ChromeClient has to ask the user for location access; the page keeps waiting until
	 * the dialog or onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Fine and coarse location are requested together, and onRequestPermissionsResult counts the
	 * request as granted only if every entry is granted.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	private static ParentChecker parentChecker = new ParentChecker();


	private int fallbackFlags = -1;
	/**
	 * Chooses the routing mode in handleUrlLoading: when true, sms links and unmatched schemes go
	 * through the external-link branch; when false, sms links are launched directly and other URLs
	 * reach the about:blank and default handling.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so that a menu
	 * built during a load still shows the spinner.
	 */
	private boolean loading = false;

	/**
	 * Controls both the WebView geolocation setting in onCreate and whether ChromeClient asks the
	 * user or denies at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;

	private static boolean isInsideAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds the public no-argument method by name through reflection and calls it on webView; a
	 * missing method or an error inside it is swallowed, so the lifecycle callback carries on. It
	 * does nothing before webView is set.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Puts a progress bar in place of the refresh item; onPageFinished removes it. It does nothing
	 * until the menu has been created.
	 */
	protected final void updateRefreshItem() {
		if (refreshMenuItem != null) {

				MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));

		}
	}




	private final class ChromeClient extends WebChromeClient {
		private ChromeClient() {
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
		                                          long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes gives a quota
			// of 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If permission is already granted, allow
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website700155.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
								android.support.v4.content.ContextCompat.checkSelfPermission(Website700155.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The third argument, false, keeps the grant from being retained, so the page
					// is asked about again on its next request.
					callback.invoke(origin, true, false);
				} else {

						// Kept for onRequestPermissionsResult or the dialog to answer later; a new
						// prompt that arrives before the answer replaces them.
						pendingGeoCallback = callback;
						pendingGeoOrigin = origin;

						String message = Website700155.this.getString(R.string.location_permission_request);
						// Show a rationale first when the system asks for one
						if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website700155.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Website700155.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
							// No rationale to show, just ask the system for permission
							ActivityCompat.requestPermissions(Website700155.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST_ID);
						} else {

							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// Only the positive and negative buttons are set, so no other
									// value reaches this switch.
									switch (which) {
										case AlertDialog.BUTTON_POSITIVE:
											// User clicked, ask the system for permission
											ActivityCompat.requestPermissions(Website700155.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST_ID);
											break;
										case AlertDialog.BUTTON_NEGATIVE:
											// User cancelled request, inform the web page
											pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
											break;
									}
								}
							};
							// Dismissing the dialog with back or an outside tap comes here, so the
							// page still gets a denial and does not wait forever.
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									// User cancelled request, inform the web page
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							};

							// Show the dialog
							AlertDialog dlg = new AlertDialog.Builder(Website700155.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
							dlg.show();
						}
				}
			} else {
				// Deny access without prompting
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class UrlClient extends WebViewClient {
		/**
		 * Last URL this client handled or passed on; the about:blank branch uses it to repeat the
		 * previous navigation.
		 */
		String currentUrl = "";

		/**
		 * Records the URL and then starts an activity for the action and URL; on any failure it
		 * shows the given message as a toast unless the id is 0, and returns false. Callers ignore
		 * the result.
		 */
		private boolean startActivityWithFallback(String action, Uri url, int resourceId_unavailableMsg) {
			currentUrl = url.toString();
			try {
				Intent i = new Intent(action, url);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (resourceId_unavailableMsg != 0) {
					Toast.makeText(getApplicationContext(), resourceId_unavailableMsg, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Builds the intent through IntentUtils from the URI and its original scheme; any failure
		 * shows the generic no-app toast.
		 */
		private boolean launchUriWithIntent(Uri uri, String scheme) {
			currentUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the navigation is used up here (an app opened, a toast shown or a
		 * reload issued) and false when the WebView should load the URL itself. Schemes are tested
		 * in a fixed order, so app URIs come first, and tel, mailto, geo, market and vnd.youtube
		 * are sent out whatever externalLinksEnabled says.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			Uri redirectUri = null;
			String redirectUrl = null;

			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Website700155.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}

				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String phoneNumber = UriUtils.getPhoneNumber(uri);
				// The number is taken out of the URI and rebuilt by UriIntents; ACTION_DIAL only
				// opens the dialer with it and places no call.
				Uri newUri = UriIntents.parse(phoneNumber, 5432);
				startActivityWithFallback(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
				return true;
			} else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri newUri = UriIntents.normalize(uri, 5432);
				launchUriWithIntent(newUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri newUri = UriIntents.normalize(uri, 5418);
				startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri newUri = UriIntents.normalize(uri, 5418);
				startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri newUri = UriIntents.normalize(uri, 5432);
				startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri newUri = UriIntents.normalize(uri, 5383);
				startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksEnabled) {
				try {
					if (UriUtils.isWebUrl(uri)) {

						currentUrl = url;
						return false;
					}

					redirectUri = UriIntents.toExternalUri(uri);
					if (redirectUri != null) {

						redirectUrl = redirectUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), redirectUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						currentUrl = redirectUrl;
						return true;
					}
				} catch (Exception e) {
				}

				// Reached only when the mapping gave null or something in the try threw;
				// redirectUri is non-null here only when opening the mapped URL threw something
				// other than ActivityNotFoundException.
				if (UriUtils.isWebUrl(uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
				else if (redirectUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(redirectUri)), Toast.LENGTH_SHORT).show();
					currentUrl = redirectUrl;
					return true;
				}
				else
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();

				currentUrl = url;
				return true;
			} else {
				// The WebView's own asset folder page loads normally.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {

					// An about:blank after an app link repeats that link: if the remembered URL
					// has one of the listed schemes it is dispatched again, otherwise it is
					// reloaded in the WebView. Example: after "mailto:x" sets currentUrl, an
					// about:blank runs the mailto branch again.
					Uri lastUri = Uri.parse(currentUrl);
					if (lastUri != null) {
						scheme = lastUri.getScheme();
						boolean canOpenApp = ("andromo".equals(scheme) ||
								"tel".equals(scheme) ||
								"mailto".equals(scheme) ||
								"geo".equals(scheme) ||
								"market".equals(scheme) ||
								"vnd.youtube".equals(scheme) ||
								"sms".equals(scheme) ||
								"smsto".equals(scheme)) ? true : false;
						if (canOpenApp) {

							handleUrlLoading(view, lastUri);
							return true;
						}
					}

					view.loadUrl(currentUrl);
					return true;
				}

				// Any other URL loads in the WebView and becomes the remembered URL.
				currentUrl = url;
				return false;
			}
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and never loaded, and currentUrl is cleared.
			if ((url == null) || (url.equals(""))) {
				currentUrl = "";
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}

		/**
		 * Used on API 24 and later; this form skips the null and empty check and passes the URI
		 * straight to handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			updateRefreshItem();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshMenuItem != null) {

					MenuItemCompat.setActionView(refreshMenuItem, (View) null);
			}
			// Writes the page's cookies to persistent storage after each load.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		// Read only once per instance, since appNameResId starts at -1.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		setToolbarTitle(R.string.Website700155_activity_title);

		// Must come before the CookieSyncManager.getInstance() calls in onPageFinished, onResume
		// and onPause.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is the app's private databases folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, HTTPS pages may load some HTTP content under WebView's
			// compatibility rules, and third-party cookies are accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugins are switched on only above API 7.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons stay hidden; pinch zoom still works when zoomEnabled is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads over to an external app
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition,
			                                  String mimeType, long contentLength) {

				// Try to start an activity for the download
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);

				// Try to open the url
				try {
					Website700155.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(Website700155.this.webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			// page is null when the extra is absent.
			page = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
		}

		// The extra is appended straight after the folder name, so it must start with "/" to name
		// a file inside it; an extra with "..", or a recreated screen, falls back to saved state
		// or the start page.
		if (instanceState == null && page != null && !page.equals("") && isInsideAssetFolder("file:///android_asset/Website700155" + page)) {

			String pageUrl = "file:///android_asset/Website700155" + page;
			webView.loadUrl(pageUrl);

		} else if (instanceState != null) {
			// Brings back the history saved in onSaveInstanceState, so a recreated screen shows
			// the page the user was on.
			webView.restoreState(instanceState);
		} else {
			String startPage = getString(R.string.Website700155_webview_content);
			webView.loadUrl(startPage);
		}

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Puts a content ad into the layout; onDelayedAdLoad loads it again later.
		AdHelper.loadAd(this, adLayout, AdConfig.AdFormat.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The WebView history is saved in the bundle beside the superclass's state.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshMenuItem != null) {
			// onPageStarted may already have run before the menu existed, so the spinner is set
			// here for a load that is still in progress.
			if (loading) updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// The spinner comes back through onPageStarted when the reload begins.
					webView.reload();
				}
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only when there is no history does the
		// default key handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView through reflection and restarts periodic cookie syncing; onPause
		// reverses both.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
	                                       final int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSIONS_REQUEST_ID:
				// Answers only a pending page request; with none pending, the result goes to the
				// superclass.
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					boolean granted = false;
					// An empty result array, as from an interrupted request, counts as denied;
					// otherwise every entry must be granted. Example: [GRANTED, DENIED] gives
					// denied.
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								// Permission not granted, break out of the for loop
								granted = false;
								break;
							}
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Cleared so that a later result with the same code does not reach a callback
					// that has already been answered.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Website700155_activity_title);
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
		// parentChecker is static, so every instance shares one checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdConfig.AdFormat.CONTENT);
	}
}
