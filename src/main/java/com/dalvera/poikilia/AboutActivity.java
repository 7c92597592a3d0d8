/*
 * Shows the about page bundled in the app's assets in a WebView, with the window's progress
 * feature requested after the parent's onCreate and before the layout is set.
 */
package com.dalvera.poikilia;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class AboutActivity extends NoSearchActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.about);

		WebView webView = (WebView) findViewById(R.id.aboutview);

		// Load the bundled about page
		webView.loadUrl("file:///android_asset/about.html");
	}
}
