/*
 * Shows the page named by the url extra in a WebView and closes as soon as navigation reaches the
 * Facebook callback. A post_id in that callback URL means the post went through, so a posted toast
 * is shown.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebFBDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, as it does here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent i = getIntent();
		String url = i.getStringExtra("url");
		
		setContentView(R.layout.web_auth_lay);
		
		WebView webView = (WebView) findViewById(R.id.webView);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(getClass().getName(), url);
				
				if(url.contains(getString(R.string.facebook_app_oauth_callback))) {
                    view.stopLoading();
                    finish();
                    
                    // This runs after finish because finish only schedules the close.
                    if(url.contains("post_id=")){
                    	Toast.makeText(WebFBDialog.this, R.string.share_tweet_status_posted, Toast.LENGTH_SHORT).show();
                    }
                }
			}			
		});
		
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(url);
	}
}
