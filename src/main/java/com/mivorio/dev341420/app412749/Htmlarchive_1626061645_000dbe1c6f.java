/*
 * Shows one WebView that loads a page named by an intent extra under the app assets, its saved
 * state, or a default URL from resources. ArchiveViewClient decides for each navigation whether
 * the WebView loads it or an intent hands it to another app, and keeps lastUrl so a return to
 * about:blank can replay it. ArchiveChromeClient answers geolocation prompts, keeping a pending
 * callback and origin in fields that onRequestPermissionsResult later completes and clears. Page
 * start and finish flip the loading flag and expand or collapse the refresh item's action view,
 * and the lifecycle methods pause, resume, save and destroy the WebView.
 */
package com.mivorio.dev341420.app412749;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Activity built on the webview_main layout, with the toolbar on, not a detail screen, and no
 * custom window colour handling.
 */
public class Htmlarchive_1626061645_000dbe1c6f extends MivorioActivity {
	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means no index yet; onCreate then takes the default from TrackSourceNames.
	 */
	int navigationIndex = -1;
	WebView webView;
	private int requestCode = -1;
	private boolean openExternalLinks = false;
	/**
	 * Last non-blank URL a page started loading; the retry dialog compares failing URLs against it
	 * and refresh reloads it.
	 */
	private String pageUrl;
	MenuItem refreshItem;
	/**
	 * True only between onResume and onPause, so the retry dialog is never built for a background
	 * activity.
	 */
	private boolean resumed;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu created mid-load can still
	 * expand the refresh item.
	 */
	private boolean loading = false;
	/**
	 * When false, every geolocation prompt is denied at once and the WebView setting is never
	 * turned on.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending prompt held across an asynchronous permission request or rationale dialog; a newer
	 * prompt overwrites it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup, access and
	 * invocation failures are ignored, and nothing runs once webView is null, as after a renderer
	 * crash.
	 */
	private void invokeWebViewMethod(String name) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(name).invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	final class ArchiveChromeClient extends WebChromeClient {
		ArchiveChromeClient() {
		}

		@Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both permissions must already be granted before the origin is allowed. The
				// last argument is false, so the WebView asks again on the next prompt.
				if (ContextCompat.checkSelfPermission(Htmlarchive_1626061645_000dbe1c6f.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Htmlarchive_1626061645_000dbe1c6f.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Saved so the permission result or the dialog can finish this prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					// With no rationale due for either permission, the system dialog is requested
					// straight away; otherwise a message explains the need first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1626061645_000dbe1c6f.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1626061645_000dbe1c6f.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						ActivityCompat.requestPermissions(Htmlarchive_1626061645_000dbe1c6f.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								// OK goes on to the system request, whose answer reaches
								// onRequestPermissionsResult; Cancel denies now but leaves the
								// stored pair in place.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Htmlarchive_1626061645_000dbe1c6f.this, locationPermissions, 1);
										break;
								}
							}
						};
						// Dismissing the dialog by Back or an outside tap denies the prompt as
						// well.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1626061645_000dbe1c6f.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size whatever the current quota, e.g. an estimate of
			// 5,000,000 bytes yields 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}
	}

	/**
	 * Routes navigations and reacts to page events; lastUrl holds the last URL sent out or loaded.
	 */
	final class ArchiveViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Only failures of the current page count, so a failing image or script URL that differs
		 * from pageUrl is ignored. The page is swapped for about:blank, whose finish clears
		 * history; Retry reloads pageUrl, which onPageStarted keeps because it skips about:blank.
		 */
		private void showRetryDialog(final WebView view, String url) {
			if (pageUrl != null && pageUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1626061645_000dbe1c6f.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI before launching so a return to about:blank can replay it; any exception
		 * shows a toast and returns false, though callers still report the link handled.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = StoreLauncher.createSendToIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * True means the WebView must not load the URI itself, false lets it load. App links and
		 * the fixed schemes are tested before the openExternalLinks branch, so they leave the
		 * WebView in either mode; sms and smsto do so here only when external links are off,
		 * otherwise they reach the external branch.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			if (UriHelper.isAppLink(uri)) {
				if (!StoreLauncher.openInStore(Htmlarchive_1626061645_000dbe1c6f.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				launchActionWithFallback("android.intent.action.DIAL", UriBuilder.buildUri(UriHelper.getTelNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(UriBuilder.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternalLinks) {
				Uri finalUri = null;
				String finalUriString = null;
				try {
					if (UriHelper.isSchemeUnsupported(uri)) {
						lastUrl = uriString;
						return false;
					}
					finalUri = UriBuilder.buildUri(uri);
					finalUriString = finalUri.toString();
					try {
						StoreLauncher.viewUrl(view.getContext(), finalUriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = finalUriString;
					return true;
				} catch (Exception e) {
					String message;
					Context applicationContext;
					if (UriHelper.isSchemeUnsupported(uri)) {
						applicationContext = getApplicationContext();
						message = getString(R.string.failed_to_open_url, UriHelper.toDisplayString(UriHelper.getDisplayName(uri)));
					} else if (finalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(finalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = finalUriString;
						return true;
					} else {
						applicationContext = getApplicationContext();
						message = getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri));
					}
					Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else {
				// Reached only with external links off, since external mode returns earlier for
				// every URI.
				if ("about:blank".equalsIgnoreCase(uriString)) {
					// Returning to a blank page: re-dispatch or reload the last known URL
					uri = Uri.parse(lastUrl);
					if (uri != null) {
						scheme = uri.getScheme();
					}
					// A last URL in one of these schemes is routed again, e.g. a mailto link goes
					// back to the mail app; recursion stops because the replayed URI is not
					// about:blank. Any other last URL is reloaded in the WebView.
					boolean specialScheme = ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme));
					if (specialScheme) {
						handleUrlOverride(view, uri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				// Plain links load inside the WebView and become lastUrl.
				lastUrl = uriString;
				return false;
			}
		}

		/**
		 * Like launchIntentForUri but builds the intent from an action; a message id of 0
		 * suppresses the toast.
		 */
		private boolean launchActionWithFallback(String action, Uri uri, int msgNotInstalledResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (msgNotInstalledResId != 0) {
					Toast.makeText(getApplicationContext(), msgNotInstalledResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Collapses the refresh action view that updateRefreshItem expanded and flushes cookies to
		 * storage.
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// After the error path loads about:blank, clearing history keeps Back from returning
			// to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * about:blank is skipped so pageUrl keeps the real page for retry and refresh.
		 */
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		/**
		 * Older callback form, reporting main-page failures.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		/**
		 * Newer form also fires for subresources; showRetryDialog filters them out by URL.
		 */
		@TargetApi(24)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		/**
		 * After a renderer crash the WebView is destroyed and dropped; returning true keeps the
		 * app process alive, and later code checks webView for null.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * Null or empty URLs are swallowed; returning true blocks the load.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrlOverride(view, Uri.parse(url));
			}
		}
	}

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up using the loading flag.
	 */
	protected final void updateRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Htmlarchive_1626061645_000dbe1c6f_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from an array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both clients are attached before any load so the first navigation already passes through
	 * them. The page source is chosen in order: navigation extra, then saved state, then the
	 * default URL resource.
	 */
	public void onCreate(Bundle savedInstanceState) {
		String navigationPage = "";
		super.onCreate(savedInstanceState);
		if (navigationIndex == -1) {
			navigationIndex = TrackSourceNames.getDefaultId(this);
		}
		setToolbarTitle(R.string.Htmlarchive_1626061645_000dbe1c6f_activity_title);
		// Must exist before the page callbacks and onPause or onResume call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ArchiveChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new ArchiveViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// API 21 and later also allow mixed content in compatibility mode and third-party cookies
		// for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled true, pages zoom by pinch without on-screen buttons and are laid out
		// wide, then zoomed out to fit.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download is handed to an app that can view its MIME type; if none exists, the URL goes
		// to StoreLauncher.viewUrl.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					StoreLauncher.viewUrl(webView.getContext(), url);
				}
			}
		});
		Intent passedIntent = getIntent();
		if (passedIntent != null) {
			// getStringExtra returns null when the extra is absent, which the check below treats
			// like an empty string.
			navigationPage = passedIntent.getStringExtra("com.mivorio.dev341420.app412749.NAVIGATION_PAGE");
		}
		if (navigationPage == null || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Htmlarchive_1626061645_000dbe1c6f_webview_content));
			}
		} else {
			this.webView.loadUrl("file:///android_asset/Htmlarchive_1626061645_000dbe1c6f" + navigationPage);
		}
		// The ad fills contentAdLayout; onDelayedAdLoad repeats this when ads load later.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse its action view.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public void onDestroy() {
		// The WebView keeps its renderer and timers, and this activity, until it is destroyed; it
		// leaves the layout first, as WebView.destroy asks.
		if (this.webView != null) {
			((ViewGroup) this.webView.getParent()).removeView(this.webView);
			this.webView.destroy();
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when none is left.
		if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
			return super.onKeyDown(keyCode, event);
		}
		this.webView.goBack();
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (this.webView != null) {
					// Reloading pageUrl rather than calling reload means that after the error
					// path's about:blank, the failed page is requested again; reload is used only
					// before any page has started.
					if (this.pageUrl != null) {
						this.webView.loadUrl(this.pageUrl);
					} else {
						this.webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pauses the WebView, stops cookie syncing and clears resumed so no retry dialog appears in
	 * the background.
	 */
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	/**
	 * Only code 1 with a pending prompt is answered here; anything else goes to the base class.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result array, as from an interrupted request, counts as a denial. Any entry
		// other than PERMISSION_GRANTED denies both permissions.
		boolean allGranted = false;
		if (grantResults.length > 0) {
			allGranted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}
		// The answer is never retained, so the next prompt asks again; clearing the pair
		// afterwards stops a stale callback from being reused.
		this.geoCallback.invoke(this.geoOrigin, allGranted, false);
		this.geoCallback = null;
		this.geoOrigin = null;
	}

	/**
	 * Mirrors onPause: resumes the WebView and cookie syncing and marks the activity visible for
	 * retry dialogs.
	 */
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	/**
	 * WebView history goes into the same bundle; onCreate restores it only when no navigation page
	 * was passed.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			this.webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
	 */
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
