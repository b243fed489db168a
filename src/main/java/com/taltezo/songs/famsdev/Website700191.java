/*
 * Shows one web page in a WebView, with a toolbar, a refresh menu item and a banner ad. onCreate
 * sets up the WebView with a chrome client and a view client, then loads an asset page named by
 * the intent, the saved state, or the default content URL. The view client sends each URL either
 * to the WebView or to other apps by its scheme, and it toggles a loading spinner on the refresh
 * item. Geolocation prompts go through the runtime permission flow: the chrome client stores the
 * pending callback and origin in fields, and onRequestPermissionsResult answers and clears them.
 * The pause and resume callbacks forward to the WebView and stop or start cookie syncing.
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

/**
 * Overrides of the base activity's hooks: no detail screen, no custom window color, toolbar on,
 * and a fixed layout, analytics type and parent lookup.
 */
public class Website700191 extends AndromoActivity
{

	int appNameResId = -1;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every spinner update checks it first.
	 */
	MenuItem refreshItem;
	/**
	 * Both permissions are requested together under request code 1, which is the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// appNameResId starts at -1 as an unset marker, so the helper is asked only once per instance.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		setToolbarTitle(R.string.Website700191_activity_title);
		// The sync manager instance is created here because onPause, onResume and onPageFinished
		// reach it through getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name; for this package it is
		// "/data/data/com.taltezo.songs.famsdev/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// These calls run only on API 21 and up. Compatibility mode lets a secure page load
			// some insecure subresources, and third-party cookies are accepted for this WebView
			// only.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// ECLAIR_MR1 is API 7, so plugins are switched on only from API 8, where setPluginState
		// exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The one zoomEnabled flag drives pinch zoom, overview mode and the wide viewport
		// together, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener()
			{
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					// A download is handed to whichever app opens the URL with its MIME type; when
					// none exists the URL is opened through IntentUtils instead.
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimetype);
					try
					{
						startActivity(intent);
					} catch (ActivityNotFoundException e)
					{
						// Opening the bare URL without the MIME type still lets a browser or
						// another app take the download.
						IntentUtils.openUrl(webView.getContext(), url);
					}
				}
			});

		// getStringExtra returns null when the extra is absent, which is why the check below tests
		// for null as well as empty.
		String url = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// A non-empty extra is a path under the bundled asset folder and, on a fresh start,
			// takes priority over the default content URL.
			url = intent.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && url != null && !url.equals(""))
		{
			String urlPath = "file:///android_asset/Website700191" + url;
			webView.loadUrl(urlPath);
		} else
		{
			// Saved state is restored whenever the screen is recreated, so a rotation does not
			// reset the current page.
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			} else
			{
				webView.loadUrl(getString(R.string.Website700191_webview_content));
			}
		}

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner is requested here on creation and again from onDelayedAdLoad, into the same
		// layout.
		AdHelper.loadAd(this, bannerLayout, AdConfig.AdFormat.BANNER);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, bannerLayout, AdConfig.AdFormat.BANNER);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The method is looked up by name through reflection. A missing method or a failed call is
		// silently ignored, and nothing happens before the WebView exists.
		invokeWebViewMethod("onPause");
		// Stopping sync here is matched by startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}


	WebView webView;

	/**
	 * Calls a public no-argument WebView method by name, for example "onPause" or "onResume".
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsme)
			{

			} catch (IllegalAccessException iae)
			{

			} catch (InvocationTargetException ite)
			{

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may have started loading before the menu existed, so the spinner is restored from
		// the loading flag once refreshItem is known.
		if (loading)
		{
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// The reload fires onPageStarted, which puts the spinner back on this same
					// item.
					webView.reload();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	protected final void showLoadingIndicator()
	{
		if (refreshItem != null)
		{
			// The refresh icon is replaced by a spinner until onPageFinished sets the action view
			// back to null.
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
	}


	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// The quota is always twice the estimate, so an estimated 5 MB database gets 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// When geolocation is off, every origin is refused at once in the else branch.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Website700191.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(Website700191.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					)
				{
					// permission is already available
					callback.invoke(origin, true, false);
				} else
				{
					// request the permission
					geoCallback = callback;
					// The callback and origin are kept so the dialog or the permission result can
					// answer later. A second prompt before that answer overwrites them.
					geoOrigin = origin;
					// The explanation dialog appears if either permission calls for a rationale;
					// otherwise the system request is made directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website700191.this, Manifest.permission.ACCESS_FINE_LOCATION)
						||
						ActivityCompat.shouldShowRequestPermissionRationale(Website700191.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						)
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Website700191.this, LOCATION_PERMISSIONS, 1);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											// Refusing or cancelling the dialog denies the origin
											// but leaves the stored fields set.
											geoCallback.invoke(geoOrigin, false, false);
											break;
									}
								}
							};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									geoCallback.invoke(geoOrigin, false, false);
								}
							};
						new AlertDialog.Builder(Website700191.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogOnClickListener)
								.setNegativeButton(android.R.string.cancel, dialogOnClickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else
					{
						// Uses the same request code 1, so the answer arrives in
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Website700191.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Set only while a location permission request is pending; both fields are reset after the
	 * result is handled.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// A result with code 1 but no pending request is passed to the superclass instead.
				if (geoCallback != null && geoOrigin != null)
				{
					if (grantResults.length > 0)
					{
						// The origin is allowed only if every result is granted. With fine granted
						// and coarse denied, granted becomes false. An empty result array, as from
						// an interrupted request, is a denial.
						boolean granted = true;
						for (int result : grantResults)
						{
							if (result != PackageManager.PERMISSION_GRANTED)
							{
								granted = false;
								break;
							}
						}
						geoCallback.invoke(geoOrigin, granted, false);
					} else
					{
						geoCallback.invoke(geoOrigin, false, false);
					}
					// Clearing the fields stops a later result from answering the same callback
					// twice.
					geoCallback = null;
					geoOrigin = null;
				} else
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	///////////////////////////////////////////////
	// This is the custom WebViewClient.
	///////////////////////////////////////////////

	private final class WebClient extends WebViewClient
	{

		/**
		 * Holds the last URL handled. When about:blank loads, it is used to replay a special URL
		 * or to reload the last page.
		 */
		String lastUrl = "";

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}


		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The API 24+ overload passes the request's URL into the same routing as the string
			// overload.
			return handleUrlLoad(view, request.getUrl());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed so the WebView does not navigate, and lastUrl
			// is cleared.
			if ((url == null) || (url.equals("")))
			{
				lastUrl = "";
				return true;
			}

			return handleUrlLoad(view, Uri.parse(url));
		}

		/**
		 * lastUrl is set before the launch, so an about:blank replay can retry it. Any exception
		 * gives a toast and a false result.
		 */
		private boolean launchIntentFromUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessageRes of 0 turns off the toast on failure; either way, false means no
		 * activity was started.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageRes)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e)
			{
				if (errorMessageRes != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the URL is consumed and the WebView must not load it, and false when
		 * the WebView should load it. Schemes are checked in order, and app URIs come first.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlStr = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Website700191.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme))
			{
				// The number opens the dialer with ACTION_DIAL rather than placing a call. The
				// launch result is ignored and the URL is always consumed.
				final Uri intentUri = UriIntents.parse(UriUtils.getPhoneNumber(uri), 5432);
				final String action = Intent.ACTION_DIAL;
				launchIntentWithFallback(action, intentUri, R.string.dialer_not_available);
				return true;
			} else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				final Uri intentUri = UriIntents.normalize(uri, 5432);
				launchIntentFromUri(intentUri, scheme);
				return true;
			} else if ("mailto".equals(scheme))
			{
				final String action = Intent.ACTION_VIEW;
				final Uri intentUri = UriIntents.normalize(uri, 5418);
				launchIntentWithFallback(action, intentUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme))
			{
				final String action = Intent.ACTION_VIEW;
				final Uri intentUri = UriIntents.normalize(uri, 5418);
				launchIntentWithFallback(action, intentUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme))
			{
				final String action = Intent.ACTION_VIEW;
				final Uri intentUri = UriIntents.normalize(uri, 5432);
				launchIntentWithFallback(action, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme))
			{
				final String action = Intent.ACTION_VIEW;
				final Uri intentUri = UriIntents.normalize(uri, 5383);
				launchIntentWithFallback(action, intentUri, R.string.no_app_found_to_open_url);
				return true;
			} else
			{
				// With externalSchemes on, any URL not matched above is either loaded by the
				// WebView, if it is a web URL, or converted and handed to another app.
				if (externalSchemes)
				{
					String intentUrl = null;
					Uri intentUri = null;
					try
					{
						// Let the WebView handle URLs it can load itself
						if (UriUtils.isWebUrl(uri))
						{
							lastUrl = urlStr;
							return false;
						}

						// Try to obtain Intent URL
						intentUri = UriIntents.toExternalUri(uri);
						intentUrl = intentUri.toString();
					} catch (Exception e)
					{
					}

					// If valid Intent URL, then try to open it. Otherwise, report the failure
					if (intentUrl != null)
					{
						try
						{
							try
							{
								// The inner catch shows a toast for a missing app and still
								// consumes the URL; other exceptions fall through to the failure
								// toasts below.
								IntentUtils.openUrl(view.getContext(), intentUrl);
							} catch (ActivityNotFoundException e)
							{
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = intentUrl;
							return true;
						} catch (Exception e)
						{
						}
					}
					if (UriUtils.isWebUrl(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null)
					{
						// A URL that did convert is recorded and consumed even though opening it
						// failed.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					} else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlStr;
					return true;
				} else
				{
					// With externalSchemes off, unmatched URLs load in the WebView and are
					// recorded in lastUrl. The exceptions are the webkit asset URL, which is not
					// recorded, and about:blank.
					if ("file:///android_asset/webkit/".equals(urlStr))
					{
						// Let the WebView load its internal webkit asset URL
						return false;
					} else if ("about:blank".equalsIgnoreCase(urlStr))
					{
						// If lastUrl is a special URL, handle it again; otherwise reload lastUrl
						Uri lastUri = Uri.parse(lastUrl);
						if (lastUri != null)
						{
							String lastScheme = lastUri.getScheme();
							// This list matches the schemes routed above, plus the app scheme
							// checked first, so a replay goes back through the same branch.
							boolean lastSchemeIsSpecial =  "andromo".equals(lastScheme)
								||
								"tel".equals(lastScheme)
								||
								"mailto".equals(lastScheme)
								||
								"geo".equals(lastScheme)
								||
								"market".equals(lastScheme)
								||
								"vnd.youtube".equals(lastScheme)
								||
								"sms".equals(lastScheme)
								||
								"smsto".equals(lastScheme);
							if (!lastSchemeIsSpecial)
							{
								lastUri = null;
							}
						}
						if (lastUri != null) {
							handleUrlLoad(view, lastUri);
							return true;
						} else {
							view.loadUrl(lastUrl);
							return true;
						}
					}
					lastUrl = urlStr;
					return false;
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Clears the spinner and writes the cookies now rather than waiting for the periodic
			// sync.
			loading = false;
			if (refreshItem != null)
			{
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Sets the flag that onCreateOptionsMenu reads, in case the menu is built after
			// loading has begun.
			loading = true;
			showLoadingIndicator();
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
	}

	private int pendingIndex = -1;
	/**
	 * Chooses between the two handling modes for unmatched schemes in handleUrlLoad; it also
	 * decides whether sms links get their own branch.
	 */
	private boolean externalSchemes = false;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; only when no page is left does the default
		// handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;


	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		super.onSaveInstanceState(saveInstanceState);
		// The WebView state is saved into the bundle too, which is what onCreate restores when
		// the screen is recreated.
		webView.saveState(saveInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website700191_activity_title);
	}

	/**
	 * One static checker is shared by all instances of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// The checker is given this activity and the "material" argument to decide whether the
		// parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent's class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

}
