package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The first screens: help, about, the home page and the common tours menu.
 */
@RunWith(PoikiliaTestRunner.class)
public class HelpScreensTest {

	/**
	 * Runs after every test so that the static flag cleared by helpItemGoesWhenTheBrandTurnsItOff
	 * cannot hide the help item in tests that run later.
	 */
	@After
	public void helpMenuBack() {
		Config.DISPLAY_HELP_MENU_ITEM = true;
	}

	@Test
	public void helpAndAboutShowTheirBundledPages() throws IOException {
		assertPageOpens(Robolectric.setupActivity(HelpActivity.class), R.id.aboutview, "help.html");
		assertPageOpens(Robolectric.setupActivity(AboutActivity.class), R.id.aboutview, "about.html");
	}

	@Test
	public void homeLoadsItsAssetPageAndKeepsSameHostLinks() throws IOException {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		WebView web = (WebView) home.findViewById(R.id.web_view);
		assertPageOpens(home, R.id.web_view, "home.html");

		// onPageFinished is called by hand because Robolectric loads nothing, and this call is
		// what swaps the loading image for the WebView.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "file:///android_asset/home.html");
		assertEquals(View.GONE, home.findViewById(R.id.load_img_view).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());

		// A link to another bundled asset returns false, so the WebView loads it itself and no
		// activity is started.
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/about.html"));
		assertNull(shadowOf(home).getNextStartedActivity());

		// A web link returns true and leaves the app as an ACTION_VIEW intent that carries the
		// same URL.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.tours.example/"));
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.tours.example/", view.getDataString());
	}

	/** The screen's WebView is given the page's asset URL, and the running app's assets hold that page. */
	private static void assertPageOpens(Activity screen, int webView, String page) throws IOException {
		// The screen's own WebView must have been given exactly the page's asset URL.
		String url = shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/" + page, url);
		InputStream in = screen.getAssets().open(Uri.parse(url).getLastPathSegment());
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		// The expected text is read from the source tree by a path relative to the working
		// directory, so the test must run from the module directory.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets", page)), "UTF-8"), text);
	}

	@Test
	public void homeBackWalksTheHistoryFirst() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		WebView web = (WebView) home.findViewById(R.id.web_view);
		// The shadow is told there is history, so the back key must be consumed by going back once
		// rather than by finishing the activity.
		shadowOf(web).setCanGoBack(true);
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(home.isFinishing());
	}

	@Test
	public void homeMenuHasNoReload() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.reload));
		assertNotNull(menu.findItem(R.id.help));
		assertNotNull(menu.findItem(R.id.settings));
	}

	@Test
	public void toursMenuOpensItsScreens() {
		// Unlike home, the tour screens keep the reload item.
		ShadowActivity screen = shadowOf(Robolectric.setupActivity(BaseTourActivity.class));
		assertNotNull(screen.getOptionsMenu().findItem(R.id.reload));
		screen.clickMenuItem(R.id.about);
		// Each click starts one activity, and getNextStartedActivity takes the intents off in the
		// order they were started.
		assertEquals(AboutActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
		screen.clickMenuItem(R.id.help);
		assertEquals(HelpActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
		screen.clickMenuItem(R.id.settings);
		assertEquals(AppPreferences.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpItemGoesWhenTheBrandTurnsItOff() {
		// Cleared only for this test; the @After method sets it back.
		Config.DISPLAY_HELP_MENU_ITEM = false;
		Menu menu = shadowOf(Robolectric.setupActivity(BaseTourActivity.class)).getOptionsMenu();
		assertNull(menu.findItem(R.id.help));
		assertNotNull(menu.findItem(R.id.about));
	}
}
