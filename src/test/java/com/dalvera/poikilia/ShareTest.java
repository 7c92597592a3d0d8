/*
 * Tests tour 1's share tab and the screens it starts: the mail chooser, Twitter log-in and
 * tweeting, and the Facebook log-in and feed dialogs. Each test loads the tours first and keeps
 * the tour's layer, whose share fields are the texts the screens must show or send. Started
 * screens are read off the Robolectric shadow, built by hand from their intents, and their results
 * handed back with receiveResult so the share tab redraws. Twitter traffic goes over HTTP to the
 * local content server, whose posted statuses are counted before and after; Facebook redirects are
 * played by calling the WebView client directly.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalvera.poikilia.model.Layer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.scribe.model.Token;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import contentserver.ContentServer;

/**
 * The share tab of a tour: e-mail, Twitter (log in against the stand-in, tweet through the
 * replacement) and Facebook (log in and feed dialogs, whose redirect the test plays).
 */
@RunWith(PoikiliaTestRunner.class)
// Conscrypt, which Robolectric installs first, breaks the JDK's TLS handshake with the stand-in.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareTest {
	private static final String TOUR = "1";

	/**
	 * Layer of TOUR, fetched anew before each test; its share fields are the expected values.
	 */
	private Layer mLayer;

	@Before
	public void loadTours() throws Exception {
		TestSupport.loadTours();
		mLayer = LayersTree.getLayer(TOUR);
	}

	@Test
	public void emailOpensAChooserForTheTourMail() throws Exception {
		TourShareActivity share = shareTab();
		share.findViewById(R.id.share_email_cmd).performClick();

		// The send intent reaches the system only wrapped in a chooser, as its EXTRA_INTENT.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(mLayer.shareemailsubject, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(mLayer.shareemailtext, send.getStringExtra(Intent.EXTRA_TEXT));
		// A mail app (it takes text/plain) is among the chooser's choices.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ShadowPackageManager pm = shadowOf(share.getPackageManager());
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addActivityIfNotPresent(mail);
		pm.addIntentFilterForActivity(mail, filter);
		// The package manager knows only this one handler, so the send intent must resolve to
		// exactly it; with another MIME type it would match nothing.
		List<ResolveInfo> apps = share.getPackageManager().queryIntentActivities(send, 0);
		assertEquals(1, apps.size());
		assertEquals(mail.getClassName(), apps.get(0).activityInfo.name);
	}

	@Test
	public void emailWithoutAMailAppShowsTheToast() throws Exception {
		TourShareActivity share = shareTab();
		// With activity checking on, a start with no matching activity throws, which the tab must
		// turn into the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		share.findViewById(R.id.share_email_cmd).performClick();
		assertEquals(share.getString(R.string.email_application_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterLogInStoresTheTokenAndLogOutClearsIt() throws Exception {
		TourShareActivity share = shareTab();
		assertTwitterShown(share, false);

		logInToTwitter(share);
		assertNotNull(WebAuthActivity.getTwToken(share));
		assertTwitterShown(share, true);

		// While logged in, the same button logs out and drops the stored token.
		share.findViewById(R.id.share_twitter_login).performClick();
		assertNull(WebAuthActivity.getTwToken(share));
		assertTwitterShown(share, false);
	}

	@Test
	public void tweetPostsTheTextAndFooterThroughTwitter() throws Exception {
		TourShareActivity share = shareTab();
		logInToTwitter(share);
		share.findViewById(R.id.share_twitter_cmd).performClick();
		Intent intent = shadowOf(share).getNextStartedActivity();
		assertEquals(TweetActivity.class.getName(), intent.getComponent().getClassName());
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
		assertEquals(mLayer.sharetwittertext, text(tweet, R.id.TextStatus));
		assertEquals(mLayer.sharetwitterfooter, text(tweet, R.id.footer));

		// The server's list outlives single tests, so only growth past this count is checked.
		int before = ContentServer.postedStatuses().size();
		tweet.findViewById(R.id.UpdateButton).performClick();
		// Posting runs in the background; the screen finishes once it is done.
		TestSupport.idleUntil(tweet::isFinishing);
		assertEquals(tweet.getString(R.string.share_tweet_status_posted), ShadowToast.getTextOfLatestToast());
		List<String> posted = ContentServer.postedStatuses();
		assertEquals(before + 1, posted.size());
		// The post joins text and footer with a newline: text "a" and footer "b" post "a\nb".
		assertEquals(mLayer.sharetwittertext + "\n" + mLayer.sharetwitterfooter, posted.get(before));
	}

	@Test
	public void tweetRefusesAnEmptyOrOverLongText() throws Exception {
		TweetActivity tweet = tweetScreen();
		EditText edit = (EditText) tweet.findViewById(R.id.TextStatus);
		edit.setText("");
		tweet.findViewById(R.id.UpdateButton).performClick();
		assertEquals(tweet.getString(R.string.share_tweet_empty_status), ShadowToast.getTextOfLatestToast());

		// 141 letters, one over the 140 the screen accepts: the array starts as 141 NUL chars,
		// each replaced by 'a'.
		edit.setText(new String(new char[141]).replace('\0', 'a'));
		tweet.findViewById(R.id.UpdateButton).performClick();
		assertEquals(tweet.getString(R.string.share_tweet_status_too_long), ShadowToast.getTextOfLatestToast());
		// Two toasts, one per refusal, and the screen stays open because nothing was sent.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(tweet.isFinishing());
	}

	@Test
	public void tweetTwitterRefusesIsNotReportedAsPosted() throws Exception {
		logInToTwitter(shareTab());
		TweetActivity tweet = tweetScreen();
		// 135 characters pass the screen's check, but with the footer Twitter counts over 140.
		((EditText) tweet.findViewById(R.id.TextStatus)).setText(new String(new char[135]).replace('\0', 'a'));
		// Nothing may be added to the server's list when Twitter refuses.
		int before = ContentServer.postedStatuses().size();
		tweet.findViewById(R.id.UpdateButton).performClick();
		// The refusal arrives asynchronously, so the test waits for the first toast.
		TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(tweet.getString(R.string.share_tweet_no_twitter), ShadowToast.getTextOfLatestToast());
		assertFalse(tweet.isFinishing());
		assertEquals(before, ContentServer.postedStatuses().size());
	}

	@Test
	public void tweetWithoutATokenShowsNoTwitter() throws Exception {
		TweetActivity tweet = tweetScreen();
		tweet.findViewById(R.id.UpdateButton).performClick();
		TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(tweet.getString(R.string.share_tweet_no_twitter), ShadowToast.getTextOfLatestToast());
		assertFalse(tweet.isFinishing());
	}

	@Test
	public void facebookLogInStoresTheTokenAndLogOutClearsIt() throws Exception {
		TourShareActivity share = shareTab();
		assertFacebookShown(share, false);
		share.findViewById(R.id.share_facebook_login).performClick();
		IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		// Request code 2 marks Facebook log-in; Twitter log-in uses 1 and the feed dialog 3.
		assertEquals(2, started.requestCode);
		WebAuthActivity auth = facebookLogIn(started.intent);
		// The loaded page must be Facebook's mobile OAuth dialog, carrying the app id and the
		// app's callback as redirect.
		Uri dialog = Uri.parse(shadowOf(webView(auth)).getLastLoadedUrl());
		assertEquals("m.facebook.com", dialog.getHost());
		assertEquals("/dialog/oauth", dialog.getPath());
		assertEquals(auth.getString(R.string.facebook_app_id), dialog.getQueryParameter("client_id"));
		assertEquals(auth.getString(R.string.facebook_app_oauth_callback), dialog.getQueryParameter("redirect_uri"));

		// What the dialog redirects to once the user has logged in.
		callback(auth, "fbconnect://success#access_token=FB-TOKEN&expires_in=0");
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// The token comes from the fragment after '#' in the redirect and is stored before the
		// screen finishes.
		assertEquals("FB-TOKEN", WebAuthActivity.getFbToken(share).getToken());
		// Only once the tab receives the result does it redraw in the logged-in state.
		shadowOf(share).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertFacebookShown(share, true);

		share.findViewById(R.id.share_facebook_login).performClick();
		assertNull(WebAuthActivity.getFbToken(share));
		assertFacebookShown(share, false);
	}

	@Test
	public void facebookLogInWithoutATokenCancels() throws Exception {
		// The intent is built directly, since only the declined redirect matters here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAuthActivity.class)
				.putExtra(WebAuthActivity.EXTRA_AUTH_PROVIDER, WebAuthActivity.PROVIDER_FACEBOOK);
		WebAuthActivity auth = facebookLogIn(intent);
		// What the dialog redirects to when the user declines.
		callback(auth, "fbconnect://success?error_reason=user_denied&error=access_denied");
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		assertNull(WebAuthActivity.getFbToken(auth));
	}

	@Test
	public void facebookPostOpensTheFeedDialogAndReportsThePost() throws Exception {
		// A stored Facebook token, with an empty secret, is enough for the tab to offer posting.
		WebAuthActivity.saveShareToken(RuntimeEnvironment.getApplication(), new Token("FB-TOKEN", ""), WebAuthActivity.SOCIAL.FB);
		TourShareActivity share = shareTab();
		share.findViewById(R.id.share_facebook_cmd).performClick();
		IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		WebFBDialog dialog = Robolectric.buildActivity(WebFBDialog.class, started.intent).setup().get();
		Uri feed = Uri.parse(shadowOf(webView(dialog)).getLastLoadedUrl());
		// Dropping the query leaves the bare feed dialog address to compare.
		assertEquals("https://m.facebook.com/dialog/feed", feed.buildUpon().clearQuery().build().toString());
		assertEquals(mLayer.sharefacebooktext, feed.getQueryParameter("message"));
		// The picture is Config.layerThumbImageUrl formatted with the layer's image.
		assertEquals(String.format(Config.layerThumbImageUrl, mLayer.image), feed.getQueryParameter("picture"));
		assertEquals(mLayer.sharefacebookname, feed.getQueryParameter("name"));
		assertEquals(mLayer.sharefacebooklink, feed.getQueryParameter("link"));
		assertEquals(mLayer.sharefacebookcaption, feed.getQueryParameter("caption"));
		assertEquals(mLayer.sharefacebookdescription, feed.getQueryParameter("description"));
		assertEquals("FB-TOKEN", feed.getQueryParameter("access_token"));
		assertEquals(share.getString(R.string.facebook_app_oauth_callback), feed.getQueryParameter("redirect_uri"));

		// A redirect carrying post_id is a completed post and brings up the posted toast.
		callback(dialog, "fbconnect://success?post_id=1_2");
		assertTrue(dialog.isFinishing());
		assertEquals(dialog.getString(R.string.share_tweet_status_posted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookFeedDialogWithoutAPostClosesQuietly() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebFBDialog.class)
				.putExtra("url", "https://m.facebook.com/dialog/feed?redirect_uri=fbconnect%3A%2F%2Fsuccess");
		WebFBDialog dialog = Robolectric.buildActivity(WebFBDialog.class, intent).setup().get();
		callback(dialog, "fbconnect://success");
		assertTrue(dialog.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * The tour screen's share tab, as its tab host builds it.
	 */
	private TourShareActivity shareTab() throws Exception {
		// Builds the whole tour tab screen, so the share child comes from the tab host's own
		// intent.
		TourTabActivity tabs = Robolectric.buildActivity(TourTabActivity.class, intent(TourTabActivity.class, TOUR)).setup().get();
		return TestSupport.tabChild(tabs, "share");
	}

	private TweetActivity tweetScreen() {
		return Robolectric.buildActivity(TweetActivity.class, intent(TweetActivity.class, TOUR)).setup().get();
	}

	/**
	 * Logs in from the share tab through WebAuthActivity against the stand-in; the test does the
	 * browser's part, following the authorize page's redirect to the app's callback.
	 */
	private void logInToTwitter(TourShareActivity share) throws Exception {
		share.findViewById(R.id.share_twitter_login).performClick();
		IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(WebAuthActivity.PROVIDER_TWITTER, started.intent.getIntExtra(WebAuthActivity.EXTRA_AUTH_PROVIDER, 0));
		WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, started.intent).setup().get();
		// The authorize page loads only after a request token is fetched, so the test waits until
		// the WebView exists and has a loaded URL.
		TestSupport.idleUntil(() -> webView(auth) != null && shadowOf(webView(auth)).getLastLoadedUrl() != null);
		String authorize = shadowOf(webView(auth)).getLastLoadedUrl();
		assertTrue(authorize, authorize.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));

		// With redirects off, the Location header of the authorize page's response is read instead
		// of followed.
		HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		page.disconnect();
		// The redirect must go to the app's Twitter callback with its query attached.
		assertTrue(redirect, redirect.startsWith(auth.getString(R.string.twitter_app_oauth_callback) + "?"));
		// Handing the redirect to the WebView client as a page load is what lets WebAuthActivity
		// see the callback and finish the log-in.
		shadowOf(webView(auth)).getWebViewClient().shouldOverrideUrlLoading(webView(auth), redirect);
		// The rest of the log-in is asynchronous; finishing with RESULT_OK marks it done.
		TestSupport.idleUntil(auth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		shadowOf(share).receiveResult(started.intent, Activity.RESULT_OK, null);
	}

	private WebAuthActivity facebookLogIn(Intent intent) throws Exception {
		WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, intent).setup().get();
		// Both the WebView and its first loaded URL must exist before a test reads or redirects
		// it.
		TestSupport.idleUntil(() -> webView(auth) != null && shadowOf(webView(auth)).getLastLoadedUrl() != null);
		return auth;
	}

	/**
	 * The WebView starts loading the page the dialog redirected to.
	 */
	private static void callback(Activity activity, String url) {
		// Only onPageStarted is called: that is where both screens react to the callback address.
		WebView web = webView(activity);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
	}

	private static WebView webView(Activity activity) {
		// WebAuthActivity and WebFBDialog both use this id; before the view exists this gives
		// null, which the waits above allow for.
		return (WebView) activity.findViewById(R.id.webView);
	}

	private static void assertTwitterShown(TourShareActivity share, boolean loggedIn) {
		// Logged in or not, the button stays; only its image, the command button and the status
		// text change.
		assertLogin(share, R.id.share_twitter_login, loggedIn ? R.drawable.tw_logout_button : R.drawable.tw_login_button);
		assertEquals(loggedIn ? View.VISIBLE : View.GONE, share.findViewById(R.id.share_twitter_cmd).getVisibility());
		assertEquals(share.getString(loggedIn ? R.string.share_twitter_logged_in : R.string.share_twitter_not_logged),
				text(share, R.id.twitter_txt));
	}

	private static void assertFacebookShown(TourShareActivity share, boolean loggedIn) {
		assertLogin(share, R.id.share_facebook_login, loggedIn ? R.drawable.fb_logout_button : R.drawable.fb_login_button);
		assertEquals(loggedIn ? View.VISIBLE : View.GONE, share.findViewById(R.id.share_facebook_cmd).getVisibility());
		assertEquals(share.getString(loggedIn ? R.string.share_facebook_logged_in : R.string.share_facebook_not_logged),
				text(share, R.id.facebook_txt));
	}

	private static void assertLogin(TourShareActivity share, int button, int image) {
		ImageButton login = (ImageButton) share.findViewById(button);
		assertEquals(View.VISIBLE, login.getVisibility());
		// getCreatedFromResId gives the resource the button's drawable came from, which tells the
		// log-in image from the log-out one.
		assertEquals(image, shadowOf(login.getDrawable()).getCreatedFromResId());
	}
}
