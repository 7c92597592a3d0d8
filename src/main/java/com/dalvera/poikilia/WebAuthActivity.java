/*
 * Runs an OAuth login for Twitter or Facebook inside a WebView and stores the access token in the
 * poi_settings preferences, where restoreToken and getTwToken read it for other screens such as
 * the tweet screen. onCreate picks the provider from EXTRA_AUTH_PROVIDER and starts WebLoadTask,
 * which builds the authorization URL off the UI thread. Before that, twitter() or facebook() sets
 * the shared callback, apiClass, service and requestToken fields that later steps read. browseUrl
 * loads the URL and watches navigation for the callback. For Twitter, shouldOverrideUrlLoading
 * hands the verifier to processTwToken, whose thread trades it for an access token and posts to
 * handler; for Facebook, onPageStarted cuts the token out of the URL fragment and saves it through
 * connect.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class WebAuthActivity extends Activity {
	/**
	 * Name of the preferences file that holds both providers' tokens.
	 */
	final public static String SETTINGS_KEY = "poi_settings";

	public static final int STATUS_ERROR = 2;
	public static final int PROVIDER_TWITTER = 1;
	public static final int PROVIDER_FACEBOOK = 2;

	public static final int STATUS_NOINTERNET = 5;

	public static final String EXTRA_AUTH_PROVIDER = "com.dalvera.poikilia.EXTRA_AUTH_PROVIDER";
	public static final String EXTRA_ERROR_TEXT = "com.dalvera.poikilia.EXTRA_ERROR_TEXT";
	public static final String EXTRA_ERROR_CODE = "com.dalvera.poikilia.EXTRA_ERROR_CODE";

	public static final String SETTINGS_SECRET_FB = "poi_settings_secret_fb";
	public static final String SETTINGS_TOKEN_FB = "poi_settings_token_fb";
	public static final String SETTINGS_SECRET_TW = "poi_settings_secret_tw";
	public static final String SETTINGS_TOKEN_TW = "poi_settings_token_tw";

	private WebLoadTask task;
	private Class<? extends Api> apiClass;

	OAuthService service;
	Token requestToken;

	private WebView webView;
	private ProgressDialog progressDialog;

	private String callback;
	private boolean connect = true;

	public enum SOCIAL {
		TW, FB, VK
	}

	static {
		try {
			// Lifts StrictMode limits for the thread that first loads this class; any failure is
			// only printed.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// setContentView in browseUrl.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Stays up until the first page finishes loading, see onPageFinished.
		progressDialog.show();

		Intent intentfrom = getIntent();
		int provider = intentfrom.getIntExtra(EXTRA_AUTH_PROVIDER, -1);

		if (provider == PROVIDER_FACEBOOK || provider == PROVIDER_TWITTER) {
			progressDialog.setMessage(getString(R.string.loading));
		} else {
			Toast.makeText(this, "Invalid provider " + provider,
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			Log.d(getClass().getName(), "called finish");
			// finish does not stop this method: the task still runs, fails on the unknown
			// provider, returns null and finishes again.
			finish();
		}

		task = new WebLoadTask();

		task.execute(provider); // execute in background thread
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private String twitter() {

		String api_key = getString(R.string.twitter_app_oauth_key);
		String api_secret = getString(R.string.twitter_app_oauth_secret);
		// callback is the prefix the WebView client matches to spot the redirect back from
		// Twitter.
		callback = getString(R.string.twitter_app_oauth_callback);
		apiClass = TwitterApi.class;

		service = new ServiceBuilder().provider(apiClass).apiKey(api_key)
				.apiSecret(api_secret).callback(callback).build();

		// A network round trip for the request token; it runs inside WebLoadTask, and
		// processTwToken later needs this same requestToken and service.
		requestToken = service.getRequestToken();

		return service.getAuthorizationUrl(requestToken);
	}

	private String facebook() {

		String api_key = getString(R.string.facebook_app_id);
		String api_secret = getString(R.string.facebook_app_secret);
		callback = getString(R.string.facebook_app_oauth_callback);
		apiClass = FacebookApi.class;

		// The redirect target is fixed here, so the callback match in onPageStarted works only if
		// the facebook_app_oauth_callback string is a prefix of the URL Facebook redirects to.
		String authURL = "https://m.facebook.com/dialog/oauth?display=touch"
				+ "&client_secret=" + api_secret + "&client_id=" + api_key
				+ "&scope=offline_access%2C+publish_stream"
				+ "&grant_type=client_credentials"
				+ "&type=user_agent"
				+ "&redirect_uri=fbconnect%3A%2F%2Fsuccess";

		return authURL;
	}

	private class WebLoadTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			// Stays null on any failure, and onPostExecute turns that into finish.
			String result = null;

			try {
				Integer provider = params[0];

				// provider is unboxed for these comparisons; a null element would throw and be
				// caught below.
				if (provider == PROVIDER_FACEBOOK) {
					result = facebook();
				} else if (provider == PROVIDER_TWITTER) {
					result = twitter();
				} else {
					throw new IllegalArgumentException("WTF?! prov = "
							+ provider);
				}
			} catch (Throwable e) {
				Log.e(WebAuthActivity.class.getSimpleName(), e.toString());
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				browseUrl(result);
			} else {
				// No setResult here, so the caller gets the default canceled result.
				finish();
			}
		}

	}

	private void browseUrl(final String authURL) {

		if(authURL==null){
			 
			Log.e(getClass().getName(), "null URL");
		}
		else{
			Log.d("url", authURL);
		 setContentView(R.layout.web_auth_lay);
		webView = (WebView) findViewById(R.id.webView);
		webView.requestFocus(View.FOCUS_DOWN);
		// Focus is requested on each tap so form fields in the page can get the keyboard;
		// returning false lets the WebView still handle the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Old cookies are cleared so the provider shows a fresh login instead of reusing an
		// earlier session.
		cookieManager.removeAllCookie();

		webView.setWebViewClient(new WebViewClient() {
			private boolean firstPage = true;

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					String url) {
				// The client loads every URL itself and returns true, which skips the WebView's
				// default handling, except for URLs starting with authorize.
				view.loadUrl(url);

				boolean result = true;

				// For Twitter the callback URL carries oauth_verifier; the view is hidden while
				// the token exchange runs.
				if (url.startsWith(callback)) {
					webView.setVisibility(View.INVISIBLE);
					processTwToken(Uri.parse(url));
				} else if (url.startsWith("authorize")) {
					result = false;
				}

				return result;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// Callback URLs also arrive here: Facebook's token is read from the fragment, and
				// Twitter's is left to shouldOverrideUrlLoading.
				if (url.startsWith(callback)) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(
								WebAuthActivity.this);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					}

					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.show();

					// Loading stops so the WebView does not try to open the callback URL itself.
					webView.stopLoading();
					Uri uri = Uri.parse(url);

					Token t = null;

					if (apiClass == FacebookApi.class) {
						String frag = uri.getFragment() == null ? "" : uri.getFragment();
						// For the fragment "access_token=ABC&expires_in=0", tokenStart is 13 and
						// tokenEnd is 16, giving "ABC". No fragment, an '=' at position 0 or no '&'
						// after the value is rejected.
						int tokenStart = frag.indexOf("=") + 1;
						int tokenEnd = frag.indexOf("&");

						if (tokenStart > 1 && tokenEnd > tokenStart
								&& tokenEnd < frag.length()) {
							// Facebook gives no token secret; the empty string still counts as
							// present in restoreToken.
							t = new Token(frag.substring(tokenStart, tokenEnd), "");
						} else {
							// A rejected fragment leaves t null, so connect and the check below
							// also cancel and finish.
							setResult(RESULT_CANCELED);
							Log.e(getClass().getName(),
									"wrong answer format " + frag);
							finish();
						}
					} else if (apiClass == TwitterApi.class) {
						return; // twitter's answer is processed in
								// shouldOverrideUrlLoading()
					}

					if (connect) {
						connect(apiClass, t);
					}

					if (t != null && t.getToken() != null) {
						setResult(RESULT_OK);
					} else {
						setResult(RESULT_CANCELED);
					}

					finish();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (firstPage) {
					// Only the first page dismisses the spinner from onCreate; the dialog shown
					// for a callback stays until onStop.
					progressDialog.dismiss();
					firstPage = false;
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(getClass().getName(),
						"Error wile connecting to facebook. Code = "
								+ errorCode + ". " + description);

				Intent i = new Intent();

				// Connect and I/O failures are reported as STATUS_NOINTERNET and anything else as
				// STATUS_ERROR, both with the description text.
				switch (errorCode) {
				case WebViewClient.ERROR_CONNECT:
				case WebViewClient.ERROR_IO:
					i.putExtra(EXTRA_ERROR_TEXT, description);
					i.putExtra(EXTRA_ERROR_CODE, STATUS_NOINTERNET);
					break;
				default:
					i.putExtra(EXTRA_ERROR_TEXT, description);
					i.putExtra(EXTRA_ERROR_CODE, STATUS_ERROR);
				}

				// An error while loading the callback URL does not end the screen here, because
				// the callback handling above finishes it.
				if (!failingUrl.startsWith(callback)) {
					setResult(RESULT_CANCELED, i);
					finish();
				}
			}
		});

		webView.loadUrl(authURL);
		}
	}

	@Override
	protected void onStop() {
		// Stops page loading, hides the dialog and cancels WebLoadTask when the screen stops being
		// visible.
		if (webView != null) {
			webView.stopLoading();
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (task != null) {
			task.cancel(true);
		}

		super.onStop();
	}

	/**
	 * Saves a non-null token under the provider that matches apiClass; a null token cancels and
	 * finishes instead.
	 */
	private void connect(final Class<? extends Api> apiClass, Token accessToken) {
		if (accessToken != null) {
			Log.d(getClass().getName(), "access token received");

			if (apiClass == FacebookApi.class) {
				WebAuthActivity.saveShareToken(WebAuthActivity.this,
						accessToken, SOCIAL.FB);
			} else if (apiClass == TwitterApi.class) {
				WebAuthActivity.saveShareToken(WebAuthActivity.this,
						accessToken, SOCIAL.TW);
			}

		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Reads both strings for the provider and builds a Token only when both are present. A
	 * Facebook token saved with an empty secret is therefore restored, but a cleared provider or
	 * any VK request gives null.
	 */
	public static Token restoreToken(Context ctx, SOCIAL what) {
		Token result = null;

		String secret = null;
		String token = null;

		switch (what) {
		case FB:
			secret = ctx.getSharedPreferences(SETTINGS_KEY,
					Context.MODE_PRIVATE).getString(SETTINGS_SECRET_FB, null);
			token = ctx.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE)
					.getString(SETTINGS_TOKEN_FB, null);
			break;
		case TW:
			secret = ctx.getSharedPreferences(SETTINGS_KEY,
					Context.MODE_PRIVATE).getString(SETTINGS_SECRET_TW, null);
			token = ctx.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE)
					.getString(SETTINGS_TOKEN_TW, null);
			break;
		}

		if (token != null && secret != null) {
			result = new Token(token, secret);
		}

		return result;
	}

	public static void saveShareToken(Context ctx, Token token, SOCIAL what) {

		SharedPreferences.Editor editor = ctx.getSharedPreferences(SETTINGS_KEY,
				Context.MODE_PRIVATE).edit();

		// A null token clears the provider's two keys; VK has no keys, so nothing is written for
		// it either way.
		if (token == null) {
			switch (what) {
			case FB:
				editor.putString(SETTINGS_SECRET_FB, null);
				editor.putString(SETTINGS_TOKEN_FB, null);
				break;
			case TW:
				editor.putString(SETTINGS_SECRET_TW, null);
				editor.putString(SETTINGS_TOKEN_TW, null);
				break;
			}
		} else if (what == SOCIAL.TW) {
			editor.putString(SETTINGS_TOKEN_TW, token.getToken());
			editor.putString(SETTINGS_SECRET_TW, token.getSecret());
		} else if (what == SOCIAL.FB) {
			editor.putString(SETTINGS_TOKEN_FB, token.getToken());
			editor.putString(SETTINGS_SECRET_FB, token.getSecret());
		}

		// commit writes synchronously, so the token can be read as soon as this returns.
		editor.commit();
	}

	/**
	 * Used by TweetActivity before posting; null means no Twitter login is stored.
	 */
	public static Token getTwToken(Context ctx) {
		Token result = WebAuthActivity.restoreToken(ctx, SOCIAL.TW);

		if (result != null && result.getToken() == null) {
			result = null;
			Log.i(ctx.getClass().getName(), "tw token nulled");
		}

		return result;
	}

	public static Token getFbToken(Context ctx) {
		Token result = WebAuthActivity.restoreToken(ctx, SOCIAL.FB);

		if (result != null && result.getToken() == null) {
			result = null;
			Log.i(ctx.getClass().getName(), "fb token nulled");
		}

		return result;
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may call finish.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && msg.arg1 == 1) {
			}

			// processTwToken sends what set to ret (0 saved, 1 failed) and arg1 set to 2; this
			// branch closes the screen with no exit animation.
			if (msg.what != 404 && msg.arg1 != 1) {
				overridePendingTransition(0, 0);

				setResult(RESULT_OK);
				finish();
			}
		}
	};

	public void processTwToken(final Uri uri) {

		// getAccessToken is a network call, so it runs on a plain thread and reports back through
		// handler.
		Thread accessTokenThread = new Thread() {

			@Override
			public void run() {
				// Starts at 1, so an exception or a null token reports failure.
				int ret = 1;
				try {
					String verifiertoken = uri
							.getQueryParameter("oauth_verifier");

					Verifier verifier = new Verifier(verifiertoken);

					// Trade the Request Token and Verifier for the Access Token
					Token accessToken = service.getAccessToken(requestToken,
							verifier);

					if (accessToken != null) {
						ret = 0;
						WebAuthActivity.saveShareToken(WebAuthActivity.this,
								accessToken, SOCIAL.TW);
					} else {
						ret = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// report the result back to the UI thread
				handler.sendMessage(handler.obtainMessage(ret, 2, 0));
			}
		};

		accessTokenThread.start();
	}

}
