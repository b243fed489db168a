/*
 * Hosts a WebView screen that loads either a bundled asset page named by the launching intent, the
 * state saved before the screen was recreated, or a page from a string resource. onCreate
 * configures JavaScript, storage, cookies, zoom and downloads, then installs PageClient to route
 * each navigation by scheme to the dialer, mail, maps, store, other apps or the WebView itself.
 * ChromeClient grows database quotas and answers geolocation prompts, keeping the pending callback
 * and origin in fields until onRequestPermissionsResult or a rationale dialog replies. Page start
 * and finish swap a progress spinner into the refresh menu item, and the resume and pause hooks
 * forward to the WebView and toggle cookie syncing.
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

public class Website700151 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	int appNameResId = -1;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it about
	 * this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int pendingRequestCode = -1;
	/**
	 * Chooses between the two routing branches of handleUrlLoad: when false, sms and smsto links
	 * launch directly and other URLs load in the view; when true, any non-web URL is converted and
	 * handed to another app.
	 */
	private boolean handleExternalSchemes = false;
	/**
	 * Written by PageClient on page start and finish, and read in onCreateOptionsMenu so a menu
	 * built while a page is still loading shows the spinner at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
	 * while it is false every origin is denied without asking.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, holds a geolocation prompt that is waiting on the runtime
	 * permission request; onRequestPermissionsResult ignores code 1 unless both are set, and
	 * clears both after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appNameResId starts at -1 and is looked up only when still unset.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		
		setToolbarTitle(R.string.Website700151_activity_title);

		// The sync manager must exist before CookieSyncManager.getInstance() is called in
		// onResume, onPause and onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = ((WebView)findViewById(R.id.webView1));
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			//noinspection deprecation
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		//noinspection deprecation
		webView.getSettings().setJavaScriptEnabled(true);
		//noinspection deprecation
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		//noinspection deprecation
		webView.getSettings().setLightTouchEnabled(true);
		//noinspection deprecation
		webView.getSettings().setDatabaseEnabled(true);
		//noinspection deprecation
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		//noinspection deprecation
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and per-WebView third-party cookie settings exist only from API 21,
		// so older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//noinspection deprecation
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			//noinspection deprecation
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		//noinspection deprecation
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		//noinspection deprecation
		webView.getSettings().setDisplayZoomControls(false);
		//noinspection deprecation
		webView.getSettings().setSupportZoom(zoomEnabled);
		//noinspection deprecation
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		//noinspection deprecation
		webView.getSettings().setUseWideViewPort(zoomEnabled);
	    webView.setDownloadListener(new DownloadListener() {
	    	@Override
	    	public void onDownloadStart(String url, String userAgent, String
	    			contentDisposition, String mimetype, long contentLength) {

	    		// The download is handed to another app with the server's MIME type; if no app
	    		// accepts that type, the URL is opened through IntentUtils instead.
	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
				    IntentUtils.openUrl(webView.getContext(), url);
				}
			}
	    });
	    
	    // A non-empty NAVIGATION_PAGE extra opens a fresh start; a recreated screen restores its
	    // saved state instead. The extra is appended to the asset base path with no separator, so
	    // the extra must supply its own leading slash.
	    String targetUrl = "";
		Intent in = getIntent();
		if (in != null) {
			targetUrl = in.getStringExtra("com.taltezo.songs.famsdev.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && targetUrl != null && !targetUrl.equals("")) {
			webView.loadUrl("file:///android_asset/Website700151" + targetUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// Reached on a fresh start when the extra is missing or empty, so the screen shows the
			// page named in the string resource.
			webView.loadUrl(getString(R.string.Website700151_webview_content));
		}

		// The content ad is requested here and again from onDelayedAdLoad, both into the same
		// layout.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
	    // Kept so the loading indicator can replace this item's action view; it stays null until
	    // the menu exists, which is why showLoadingIndicator and onPageFinished check it.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (pageLoading) {
	    	showLoadingIndicator();
	    }
	    return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.refresh:
	    		if (webView != null) {
	    			// Reloading triggers onPageStarted again, which puts the spinner back on this
	    			// item.
	    			webView.reload();
	    		}
	    		return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs the WebView's own resume with restarting cookie sync; onPause stops both in the
		// same order after the superclass call.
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
	 * The WebView state is saved in the bundle beside the superclass's state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    webView.saveState(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first, and only when no earlier page remains does the
	    // default handling leave the screen.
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

	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; a null view, a missing
	 * method or a failure inside the call all end in doing nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
		}
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);        
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website700151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swapping in a ProgressBar shows loading in place of the refresh icon; onPageFinished sets
     * the action view back to null to restore it.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or a result arriving with no pending geolocation prompt, go to the
		// superclass untouched.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean allow = false;
		// Location is allowed only when the result array is non-empty and every entry is granted;
		// an empty array denies, and [GRANTED, DENIED] gives false.
		if (grantResults.length > 0) {
			allow = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allow = false;
					break;
				}
			}
		}
		// The last argument asks the WebView not to retain the decision, and clearing the fields
		// lets the next prompt start fresh.
		geoCallback.invoke(geoOrigin, allow, false);
		geoCallback = null;
		geoOrigin = null;
	}

	private final class PageClient extends WebViewClient {
		/**
		 * Remembers the URL most recently routed or loaded, so an about:blank navigation can
		 * repeat it.
		 */
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed, and lastUrl is cleared.
			if (url == null || url.equals("")) {
				lastUrl = "";
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoad(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24 overload passes the request URL to the same routing as the string
			// overload, without that overload's null or empty check.
			Uri uri = request.getUrl();
			return handleUrlLoad(view, uri);
		}

		private boolean handleUrlLoad(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// App URIs are checked before any scheme, opened through IntentUtils, and always
			// consumed, with a toast when no app takes them.
			boolean external = UriUtils.isAppUri(uri);            

			if (external) {
				if (!IntentUtils.openUri(Website700151.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// The phone number is extracted and rebuilt into a URI, then opened with ACTION_DIAL,
			// which only fills in the dialer.
			if ("tel".equals(scheme)) {
				String phoneNumber = UriUtils.getPhoneNumber(uri);
				Uri normalizedUri = UriIntents.parse(phoneNumber, 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, normalizedUri, R.string.dialer_not_available);
				return true;
			}
            // Only when handleExternalSchemes is false; otherwise sms and smsto fall through to
            // the external-scheme block below.
            if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri normalizedUri = UriIntents.normalize(uri, 5432);
                launchUriIntent(normalizedUri, scheme);
                return true;
            }
			// This and the geo, market and vnd.youtube cases each rebuild the URI, open it with
			// ACTION_VIEW and show a scheme-specific toast when nothing handles it, always
			// consuming the navigation.
			if ("mailto".equals(scheme)) {
				Uri normalizedUri = UriIntents.normalize(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, normalizedUri, R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				Uri normalizedUri = UriIntents.normalize(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				Uri normalizedUri = UriIntents.normalize(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				Uri normalizedUri = UriIntents.normalize(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_url);
				return true;
			}
            // Web URLs still load in the view; anything else is converted to an external URI and
            // opened elsewhere, and a missing app only shows a toast.
            if (handleExternalSchemes) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = UriIntents.toExternalUri(uri);
					externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                }

				// Reached only after an exception left the try block; the toast names whichever
				// URI had been derived by then, and a converted URI also becomes lastUrl.
				if (UriUtils.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
				} else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else {
				// This asset URL loads in the view without being recorded in lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				// about:blank replays lastUrl: a last URL with one of the listed schemes is routed
				// again through handleUrlLoad, so a lastUrl of mailto:a@b reopens the mail app,
				// while any other is loaded in the view.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean lastIsExternal = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						lastIsExternal = "andromo".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
					}
					if (lastIsExternal) {
						handleUrlLoad(view, lastUri);
						return true;
					}
					view.loadUrl(lastUrl);
					return true;
				}
				// Every other URL is recorded and left for the WebView to load by returning false.
				lastUrl = url;
				return false;
			}
		}

        /**
         * lastUrl is set before the launch, so a failed launch is still the one about:blank would
         * replay; any exception ends in a generic toast and false.
         */
        private boolean launchUriIntent(final Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
	            final Intent launchIntent = IntentUtils.createIntent(uri, scheme);
                startActivity(launchIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.taltezo.songs.famsdev.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }	
	
		/**
		 * Same pattern with an explicit action; a message id of 0 suppresses the toast on failure.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackErrorMessage) {
			lastUrl = uri.toString();
			try {
				Intent launchIntent = new Intent(action, uri);
				startActivity(launchIntent);
				return true;
			} catch (Exception e) {
				if (fallbackErrorMessage != 0) {
					Toast.makeText(getApplicationContext(), fallbackErrorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the spinner is shown so a menu created later in the load
			// still picks it up.
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			// Flushes cookies to storage after each finished page, in addition to the sync started
			// in onResume.
			CookieSyncManager.getInstance().sync();
			
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

	}
	
	private final class ChromeClient extends android.webkit.WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// The new quota is twice the estimate, so an estimated 5 MB database gets 10 MB; the
        	// current and total quotas are not consulted.
        	long newQuota = estimatedSize * 2;
        	quotaUpdater.updateQuota(newQuota);
        }
       
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
		        // With both permissions already held the origin is allowed at once and nothing is
		        // stored.
		        if (ContextCompat.checkSelfPermission(Website700151.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
		                PackageManager.PERMISSION_GRANTED &&
		                ContextCompat.checkSelfPermission(Website700151.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
		                        PackageManager.PERMISSION_GRANTED) {
		        	callback.invoke(origin, true, false);
		        	return;
		        }
            	// Stored before asking so the dialog or onRequestPermissionsResult can answer the
            	// WebView later.
            	geoCallback = callback;
            	geoOrigin = origin;

                // A rationale dialog appears when the system says one is due for either
                // permission; otherwise the request goes straight to the system.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website700151.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Website700151.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String title = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                // Positive requests the permissions, and negative denies the origin.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website700151.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                	// Deny through the stored callback rather than the parameter,
                                	// the same one the cancel listener below uses.
                                	geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(Website700151.this)
                            .setMessage(title)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                	geoCallback.invoke(geoOrigin, false, false);
                                }
                            })
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Website700151.this, locationPermissions, 1);
                }

            } else {
            	// With geolocation off, every origin is refused without checking permissions.
            	callback.invoke(origin, false, false);
            }
        }
	}
}
