/*
 * Shows the start page in a WebView, taking its URL from a string resource and resolving bare
 * names against the app's assets. The start page's host is recorded so links to that same host
 * load in place, while other links go to whichever app handles ACTION_VIEW; vnd.youtube links try
 * an app first and then a web URL. The back key steps through the page history before leaving, and
 * the loading image is swapped for the WebView once a page finishes.
 */
package com.dalvera.poikilia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class HomeActivity extends BaseTourActivity {

	private WebView mWebView;

	/**
	 * Start page URL after asset prefixing; mHost is its host, null for a file URL, and is
	 * compared against link hosts.
	 */
	String mUrl;
	String mHost;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.home);

		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Catching Throwable also covers errors such as NoSuchMethodError, so a failure here does
		// not stop the setup.
		try {
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} catch (Throwable e) {
			;
		}
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setWebViewClient(new HomeWebViewClient());

		mUrl = getString(R.string.home_screen_url);

		// With an empty URL nothing is loaded and the loading image stays up.
		if (mUrl != null && mUrl.length() > 0) {
			if (!mUrl.startsWith("http://") &&
			    !mUrl.startsWith("https://") &&
			    !mUrl.startsWith("file:///")) {
				mUrl = "file:///android_asset/" + mUrl;
			}

			try {
				Uri baseUri = Uri.parse(mUrl);
				mHost = baseUri.getHost();
			} catch (Exception ex) {
				Log.e("Home", ex.toString(), ex);
			}

			mWebView.loadUrl(mUrl);
		}

		// Zoom settings come from a boolean resource; wide viewport and overview mode fit the page
		// to the screen width.
		if (getResources().getBoolean(R.bool.webview_zoom_enabled)) {
			WebSettings settings = mWebView.getSettings();
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
	}

	private class HomeWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;

			// This asset URL returns false and so loads inside the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
			} else if (url.startsWith("vnd.youtube:")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException anf) {
					// Fall back to the web...
					try {
						int pos = url.indexOf("?");
						if (pos > 0) {
							String newUrl = String.format("http://www.youtube.com/v/%s", url.substring("vnd.youtube:".length(), pos));
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
						} else {
							Toast.makeText(HomeActivity.this, "Application not available", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception ex) {
						Toast.makeText(HomeActivity.this, "Application not available", Toast.LENGTH_SHORT).show();
					}
				}
				ret = true;
			} else {
				try {
					// If parsing throws, the link goes to an external app.
					String host = Uri.parse(url).getHost();
					// Same-host links return false and load in place; for a file start page
					// both hosts are null.
					if (TextUtils.equals(mHost, host)) {
						return ret;
					}
				} catch (Exception ex) {
					Log.e("Home", ex.toString(), ex);
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				ret = true;
			}

			return ret;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Swaps the loading image for the WebView after each page load.
			findViewById(R.id.load_img_view).setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}

		/**
		 * Scales 0–100 up to the window's 0–10000 progress range.
		 */
		public void onProgressChanged(WebView view, int progress) {
			setProgress(progress * 1000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back walks the page history before it closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null &&
				mWebView.canGoBack())	 {
			mWebView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_tours, menu);

		// The help item is removed when the Config flag is off.
		if (!Config.DISPLAY_HELP_MENU_ITEM) {
			menu.removeItem(R.id.help);
		}

		// Hide the reload menu.
		menu.removeItem(R.id.reload);

		return true;
	}
}
