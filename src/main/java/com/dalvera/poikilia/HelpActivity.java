/*
 * Shows the bundled help page from the app's assets in a WebView, using the about layout with the
 * window progress feature requested.
 */
package com.dalvera.poikilia;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class HelpActivity extends NoSearchActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.about);

		WebView webView = (WebView) findViewById(R.id.aboutview);

		// Load the bundled help page
		webView.loadUrl("file:///android_asset/help.html");

	}
}
