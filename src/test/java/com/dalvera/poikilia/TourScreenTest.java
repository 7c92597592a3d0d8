/*
 * Drives TourTabActivity and TourPreferences under Robolectric against the tours that
 * TestSupport.loadTours sets up before every test. Each test builds the screen through tour(),
 * then acts on it with menu clicks, key events, new intents or location fixes, and reads the
 * outcome back through TourHelp helpers and Robolectric shadows: dialogs, started intents,
 * notifications, vibration and toasts. Network, GPS and preferences are changed on the
 * application's system services before the screen is built, because the assertions depend on what
 * the screen sees when it starts.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

/**
 * The tour screen: its tabs, menu and requests from other screens, GPS zone triggering, and the
 * tour's preferences.
 */
@RunWith(PoikiliaTestRunner.class)
public class TourScreenTest {
	/**
	 * The vibration pattern expected both on the stop notification and on the vibrator when
	 * autoplay fires; assertArrayEquals compares length and order, so it must match element for
	 * element.
	 */
	private static final long[] PATTERN = { 100, 250, 100, 500 };
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow is used to switch the GPS provider off before a tour screen starts.
	 */
	private final LocationManager mLocation = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Its shadow counts posted notifications, so tests can see one appear on entering a stop and
	 * disappear once an action is chosen.
	 */
	private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void load() throws Exception {
		// The flag is static and outlives a test, so it is cleared before tours are loaded again.
		ZonePlayActivity.active = false; // no player left open by an earlier test
		TestSupport.loadTours();
	}

	/**
	 * setup() takes the activity through create, start and resume, and idle() is called before the
	 * controller is returned. Tests that need later lifecycle steps, such as pause(), call them on
	 * the returned controller.
	 */
	private ActivityController<TourTabActivity> tour(String id) {
		ActivityController<TourTabActivity> c = Robolectric.buildActivity(TourTabActivity.class,
				intent(TourTabActivity.class, id)).setup();
		idle();
		return c;
	}

	/**
	 * TabHost keeps its specs in the private mTabSpecs list, read here by reflection. The list is
	 * in insertion order, so comparing it with Arrays.asList checks the order of the tabs as well
	 * as the set.
	 */
	private static List<String> tabs(TourTabActivity t) {
		List<String> tags = new ArrayList<String>();
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(t.getTabHost(), "mTabSpecs");
		for (TabHost.TabSpec spec : specs) {
			tags.add(spec.getTag());
		}
		return tags;
	}

	@Test
	public void tourScreenShowsItsTabsAndMenu() throws Exception {
		TourTabActivity t = tour("1").get();
		assertEquals(Arrays.asList("map", "list", "pictures", "share"), tabs(t));
		assertEquals("map", t.getTabHost().getCurrentTabTag());

		RoboMenu menu = new RoboMenu(t);
		t.onCreateOptionsMenu(menu);
		assertEquals(R.id.menu_preload_tour, menu.getItem(2).getItemId());
		shadowOf((Activity) t).clickMenuItem(R.id.menu_maps);
		// Item index 2 of the map chooser is the one expected to store "satellite" under
		// map_preference.
		shadowOf(alert()).clickOnItem(2);
		assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(mApp).getString("map_preference", null));
		shadowOf((Activity) t).clickMenuItem(R.id.menu_preload_tour);
		assertStarts(DownloadCentreActivity.class, "1", started());
		shadowOf((Activity) t).clickMenuItem(R.id.menu_options);
		assertStarts(TourPreferences.class, "1", started());

		// Back asks for confirmation instead of finishing. The negative button keeps the screen
		// open, while menu_end_tour finishes it with no dialog.
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(string(R.string.confirm_exit), message());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(t.isFinishing());
		shadowOf((Activity) t).clickMenuItem(R.id.menu_end_tour);
		assertTrue(t.isFinishing());
	}

	@Test
	public void withoutNetworkAnUndownloadedTourWarnsAndHasNoExtraTabs() {
		// Clearing the active network before the screen is built leaves tour "2" with only its map
		// and list tabs.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TourTabActivity t = tour("2").get();
		assertEquals(Arrays.asList("map", "list"), tabs(t));
		assertEquals(string(R.string.no_internet_message), message());
	}

	@Test
	public void requestsFromOtherScreensShowTheMapOrBuy() {
		ActivityController<TourTabActivity> c = tour("2");
		TabHost host = c.get().getTabHost();
		host.setCurrentTabByTag("list");
		// newIntent delivers to the running activity. TAB_MAP with a zone id switches from the
		// list tab back to the map, and BUY ends at the billing-not-supported message.
		c.newIntent(intent(TourTabActivity.class, "2").putExtra(ZONE_ID, "201").putExtra("ACTION", "TAB_MAP"));
		assertEquals("map", host.getCurrentTabTag());
		c.newIntent(intent(TourTabActivity.class, "2").putExtra("ACTION", "BUY"));
		assertEquals(string(R.string.billing_not_supported_message), message());
	}

	@Test
	public void reachingAStopNotifiesAndOffersItsActionsOnce() throws Exception {
		detail("1");
		tour("1");
		// This fix falls inside stop 101. It posts one notification using PATTERN, whose content
		// intent opens SelectActionActivity for that stop, and shows a dialog titled with the stop
		// name and subtitled with the tour name.
		fix(55.9487, -3.1975);
		List<Notification> posted = shadowOf(mNotifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertArrayEquals(PATTERN, posted.get(0).vibrate);
		Intent target = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals("101", assertStarts(SelectActionActivity.class, "1", target).getStringExtra(ZONE_ID));
		AlertDialog dialog = alert();
		assertEquals("Castle Esplanade", shadowOf(dialog).getTitle());
		assertEquals("Edinburgh Castle", ((TextView) dialog.findViewById(R.id.subtitle)).getText().toString());

		// Choosing play starts ZonePlayActivity for the stop and removes the notification.
		clickInDialog(R.id.action_play);
		assertEquals("101", assertStarts(ZonePlayActivity.class, "1", started()).getStringExtra(ZONE_ID));
		assertEquals(0, shadowOf(mNotifications).size());

		// Another fix in the same stop does nothing.
		fix(55.9488, -3.1976);
		// assertSame proves that no new dialog was built, so staying inside the stop does not
		// trigger it again.
		assertSame(dialog, alert());
		assertEquals(0, shadowOf(mNotifications).size());
	}

	@Test
	public void withAutoplayTheStopPlaysAndThePhoneVibrates() throws Exception {
		setPreference("autoplay_preference", true);
		detail("1");
		tour("1");
		// With autoplay on, entering stop 102 starts the player directly and vibrates with
		// PATTERN, and no dialog is shown.
		fix(55.9495, -3.1909);
		assertEquals("102", assertStarts(ZonePlayActivity.class, "1", started()).getStringExtra(ZONE_ID));
		assertArrayEquals(PATTERN, shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertFalse(alertShows());
	}

	@Test
	public void aPaidStopOfAnUnboughtTourIsLocked() throws Exception {
		detail("2");
		tour("2");
		// This stop of tour "2" shows play_locked. The negative button leads to the buy path,
		// which shows billing not supported.
		fix(55.9524, -3.1933);
		assertEquals("Scott Monument", shadowOf(alert()).getTitle());
		assertEquals(string(R.string.play_locked), message());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(string(R.string.billing_not_supported_message), message());
	}

	@Test
	public void inTheBackgroundOnlyANotificationIsPosted() throws Exception {
		setPreference("sound_preference", true);
		detail("1");
		// pause() puts the screen in the background before the fix. With sound_preference on, the
		// notification's defaults bit mask includes DEFAULT_SOUND.
		tour("1").pause();
		fix(55.9487, -3.1975);
		Notification n = shadowOf(mNotifications).getAllNotifications().get(0);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertFalse(alertShows());
	}

	@Test
	public void withoutGpsTheTourSaysSo() {
		shadowOf(mLocation).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tour("1");
		assertEquals(string(R.string.alertmsg_no_location), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens TourPreferences for the given tour id through TourHelp.open and returns its preference
	 * screen.
	 */
	private PreferenceScreen preferences(String tourId) {
		return open(TourPreferences.class, intent(TourPreferences.class, tourId)).getPreferenceScreen();
	}

	@Test
	public void tourPreferencesOfferTheTourSettings() {
		PreferenceScreen screen = preferences("1");
		for (String key : new String[] { "map_preference", "gps_preference", "bg_gps_preference", "autoplay_preference",
				"vibration_preference", "sound_preference" }) {
			assertNotNull(key, screen.findPreference(key));
		}
		// The preload_tour item carries an intent for DownloadCentreActivity with the tour id. The
		// developer item is absent unless the device is registered.
		assertStarts(DownloadCentreActivity.class, "1", screen.findPreference("preload_tour").getIntent());
		assertNull(screen.findPreference("developer_show_zones"));
	}

	@Test
	public void aTourWithoutItsOwnMapsHasNoMapChoice() {
		// Emptying layer 1's mMaps removes only the map choice; the other settings stay.
		LayersTree.getLayer("1").mMaps.clear();
		PreferenceScreen screen = preferences("1");
		assertNull(screen.findPreference("map_preference"));
		assertNotNull(screen.findPreference("gps_preference"));
	}

	@Test
	public void aRegisteredDeviceGetsTheDeveloperItem() throws Exception {
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "tourscreentest");
		ContentServer.registerDevice("tourscreentest");
		// Tours are loaded again after the device is registered, so the preference screen is built
		// from data loaded after registration.
		TestSupport.loadTours();
		assertNotNull(preferences("1").findPreference("developer_show_zones"));
	}
}
