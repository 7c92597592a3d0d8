/*
 * Tests a tour's stop and place screens under Robolectric: the two-tab list inside the tour tab
 * screen, the search screens reached through SearchManager, the zone and POI detail screens, and
 * the action dialog a notification opens. Before each test, load() fills LayersTree with the tours
 * tree and with the zones and POIs of tours 1 and 2, because every screen here reads its rows from
 * that shared tree. A test then opens a screen through TourHelp, clicks rows, dialog views or text
 * buttons, and checks the intents the app asked to start. RecordingSearchManager keeps the latest
 * search request in static fields so a test can read what a menu click asked for.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.dalvera.poikilia.billing.PurchaseDatabase;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.Locale;

/**
 * The stops and POIs of a tour: the list tab, search, zone and POI info, and the notification's
 * action screen.
 */
@RunWith(PoikiliaTestRunner.class)
public class StopsAndPlacesTest {
	/**
	 * The tour tab screen that openList builds; the list screen runs as its child.
	 */
	private TourTabActivity mTabs;
	/**
	 * The "list" tab's child activity, started by TestSupport.tabChild with mTabs as its parent.
	 */
	private TourListActivity mList;

	/**
	 * Runs before each test: loadTours mounts storage and resets the tree; each detail call then
	 * waits until that tour's data has loaded or an error dialog shows.
	 */
	@Before
	public void load() throws Exception {
		TestSupport.loadTours();
		detail("1");
		detail("2");
	}

	/**
	 * Builds the tour tab screen for tourId, then starts its "list" child by hand, since
	 * Robolectric starts no tab content; idle runs the work the child's creation posted.
	 */
	private void openList(String tourId) throws Exception {
		mTabs = Robolectric.buildActivity(TourTabActivity.class, intent(TourTabActivity.class, tourId)).setup().get();
		mList = TestSupport.tabChild(mTabs, "list");
		idle();
	}

	private ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	@Test
	public void theListOffersTheStopsAndPlaces() throws Exception {
		// Tour 2 has three stops and two places, so both tabs of the list exist.
		openList("2");
		assertEquals(2, ((TabHost) mList.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
		final ListView stops = list(mList, R.id.zones_list);
		// One row per zone of tour 2, and below one row per POI.
		assertEquals(3, stops.getAdapter().getCount());
		assertEquals(2, list(mList, R.id.pois_list).getAdapter().getCount());
		// Config.zoneThumbImageUrl is filled with the first stop's image name; the wait below
		// sleeps in real time until ImageManager holds that image.
		final String thumb = String.format(Config.zoneThumbImageUrl, "gallery-thumb.png");
		TestSupport.idleUntil(() -> ImageManager.getInstance(mList).getImage(thumb) != null);

		// Row 0 is a stop that can be played, so its click shows the action dialog titled with the
		// stop's name rather than the locked message.
		stops.performItemClick(null, 0, 0);
		assertEquals("National Gallery", shadowOf(alert()).getTitle());
		clickInDialog(R.id.action_show_info);
		// The info action starts ZoneDetailActivity for tour 2 with the first stop's id, 201.
		assertEquals("201", assertStarts(ZoneDetailActivity.class, "2", started()).getStringExtra(ZONE_ID));

		// The list tab is made current again so that the check below proves the map action
		// switched tabs.
		mTabs.getTabHost().setCurrentTabByTag("list");
		stops.performItemClick(null, 0, 0);
		clickInDialog(R.id.action_show_on_map);
		assertEquals("map", mTabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void aPaidStopOfAnUnboughtTourOffersThePurchase() throws Exception {
		openList("2");
		// Row 1 is a paid stop and tour 2 is not bought here, so the click shows the play_locked
		// message instead of the action dialog.
		list(mList, R.id.zones_list).performItemClick(null, 1, 1);
		assertEquals(string(R.string.play_locked), message());
		// The positive button starts the purchase; in this environment that path ends in the
		// billing-not-supported message.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.billing_not_supported_message), message());
	}

	@Test
	public void aPlaceOpensItsInfoFromTheRowOrItsIcon() throws Exception {
		openList("2");
		ListView places = list(mList, R.id.pois_list);
		// A row click opens the place at once, with no action dialog in between: POI 2001 in tour
		// 2.
		places.performItemClick(null, 0, 0);
		assertEquals("2001", assertStarts(PoiDetailActivity.class, "2", started()).getStringExtra(POI_ID));
		// The second row's view is built from the adapter so its cmd_open icon can be clicked; it
		// opens the same screen for POI 2002.
		places.getAdapter().getView(1, null, places).findViewById(R.id.cmd_open).performClick();
		assertEquals("2002", assertStarts(PoiDetailActivity.class, "2", started()).getStringExtra(POI_ID));
	}

	/** Records the search asked for: Robolectric's search manager knows no searchable screens. */
	@Implements(SearchManager.class)
	public static class RecordingSearchManager extends ShadowSearchManager {
		/**
		 * Static, because Robolectric creates the shadow instance itself; each call overwrites it,
		 * so it holds only the latest request.
		 */
		static ComponentName sTarget;
		static Bundle sAppData;

		/**
		 * Replaces the real startSearch: it only records the target screen and the app data, and
		 * starts nothing.
		 */
		@Implementation
		protected void startSearch(String query, boolean select, ComponentName target, Bundle appData, boolean global) {
			sTarget = target;
			sAppData = appData;
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = RecordingSearchManager.class)
	public void theListMenuSearchesTheShownTabAndHandsTheRestToTheTour() throws Exception {
		openList("2");
		// With the stops tab shown, the search goes to StopsSearchActivity, and the app data
		// carries the kind STOPS and the tour id.
		shadowOf((Activity) mList).clickMenuItem(R.id.menu_search);
		assertEquals(StopsSearchActivity.class.getName(), RecordingSearchManager.sTarget.getClassName());
		assertEquals(StopsSearchActivity.STOPS, RecordingSearchManager.sAppData.getInt(StopsSearchActivity.KEY));
		assertEquals("2", RecordingSearchManager.sAppData.getString(TOUR_ID));
		((TabHost) mList.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf((Activity) mList).clickMenuItem(R.id.menu_search);
		assertEquals(PoiSearchActivity.class.getName(), RecordingSearchManager.sTarget.getClassName());
		assertEquals(StopsSearchActivity.POIS, RecordingSearchManager.sAppData.getInt(StopsSearchActivity.KEY));

		// The options item starts TourPreferences for the same tour.
		shadowOf((Activity) mList).clickMenuItem(R.id.menu_options);
		assertStarts(TourPreferences.class, "2", started());

		// A tour with places but no stops shows only the places tab, and searches places.
		LayersTree.getLayer("1").mZonesCount = 0;
		// The count is changed in the shared tree before the new list screen is built, so that
		// screen reads the new value.
		openList("1");
		shadowOf((Activity) mList).clickMenuItem(R.id.menu_search);
		assertEquals(PoiSearchActivity.class.getName(), RecordingSearchManager.sTarget.getClassName());
		assertEquals(StopsSearchActivity.POIS, RecordingSearchManager.sAppData.getInt(StopsSearchActivity.KEY));
	}

	/**
	 * Builds the ACTION_SEARCH intent that startSearch would lead to: the query under
	 * SearchManager.QUERY and, under APP_DATA, a bundle with the kind under KEY and the tour id.
	 * cls is StopsSearchActivity or a subclass such as PoiSearchActivity; open waits until the
	 * results are shown.
	 */
	private StopsSearchActivity search(Class<? extends StopsSearchActivity> cls, int key, String tourId, String query) {
		Bundle data = new Bundle();
		data.putInt(StopsSearchActivity.KEY, key);
		data.putString(TOUR_ID, tourId);
		Intent i = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), cls)
				.putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, data);
		return open(cls, i);
	}

	@Test
	public void searchingStopsListsTheMatchesWithTheirActions() {
		// "castle" matches one stop of tour 1.
		StopsSearchActivity s = search(StopsSearchActivity.class, StopsSearchActivity.STOPS, "1", "castle");
		ListView stops = list(s, R.id.zones_list);
		assertEquals(1, stops.getAdapter().getCount());
		assertEquals("Castle Esplanade", ((Zone) stops.getAdapter().getItem(0)).text);
		// A result row opens the same action dialog as the tour's list; item 0 of that dialog
		// plays the stop, here zone 101.
		stops.performItemClick(null, 0, 0);
		shadowOf(alert()).clickOnItem(0);
		assertEquals("101", assertStarts(ZonePlayActivity.class, "1", started()).getStringExtra(ZONE_ID));
	}

	@Test
	public void stopSearchMatchesDescriptionsWhateverTheCase() {
		// The upper-case word is expected to occur only in St Giles' description, so this one
		// match shows the search ignores case and reads descriptions as well as names.
		ListView stops = list(search(StopsSearchActivity.class, StopsSearchActivity.STOPS, "1", "FIFTEENTH"), R.id.zones_list);
		assertEquals(1, stops.getAdapter().getCount());
		assertEquals("St Giles' Cathedral", ((Zone) stops.getAdapter().getItem(0)).text);
	}

	@Test
	public void searchingPlacesMatchesSubtitles() {
		// "calton" is expected to match only a subtitle, the one of POI 2002; the result row opens
		// that place's detail screen.
		StopsSearchActivity s = search(PoiSearchActivity.class, StopsSearchActivity.POIS, "2", "calton");
		ListView places = list(s, R.id.pois_list);
		assertEquals(1, places.getAdapter().getCount());
		places.performItemClick(null, 0, 0);
		assertEquals("2002", assertStarts(PoiDetailActivity.class, "2", started()).getStringExtra(POI_ID));
	}

	@Test
	public void withoutMatchesTheSearchSaysSo() {
		StopsSearchActivity s = search(StopsSearchActivity.class, StopsSearchActivity.STOPS, "1", "zzz");
		// With no match the no_results view is shown and the list is hidden.
		assertEquals(View.VISIBLE, s.findViewById(R.id.no_results).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.zones_list).getVisibility());
	}

	@Test
	public void aLockedStopFoundOutsideTheTourScreenIsShownOnItsMap() {
		// "monument" matches stop 202, which is paid in tour 2, a tour not bought here.
		StopsSearchActivity s = search(StopsSearchActivity.class, StopsSearchActivity.STOPS, "2", "monument");
		list(s, R.id.zones_list).performItemClick(null, 0, 0);
		assertEquals(string(R.string.play_locked), message());
		// The neutral button on the locked message starts the tour screen on its map tab, with the
		// zone id so that the map can show the stop.
		press(DialogInterface.BUTTON_NEUTRAL);
		Intent map = assertStarts(TourTabActivity.class, "2", started());
		assertEquals("TAB_MAP", map.getStringExtra("ACTION"));
		assertEquals("202", map.getStringExtra(ZONE_ID));
	}

	@Test
	public void zoneInfoShowsTheStop() throws Exception {
		// Zone 101 of tour 1, opened straight from an intent with no list in between.
		final ZoneDetailActivity z = open(ZoneDetailActivity.class, intent(ZoneDetailActivity.class, "1").putExtra(ZONE_ID, "101"));
		assertEquals("Castle Esplanade", text(z, R.id.name));
		assertEquals("Edinburgh Castle", text(z, R.id.subtitle));
		assertTrue(text(z, R.id.levelDescr).startsWith("The parade ground"));
		// Waits until the stop's thumbnail is loaded; idle then runs the work that puts it into
		// the icon view.
		final String thumb = String.format(Config.zoneThumbImageUrl, "castle-thumb.png");
		TestSupport.idleUntil(() -> ImageManager.getInstance(z).getImage(thumb) != null);
		idle();
		Bitmap frame = BitmapFactory.decodeResource(z.getResources(), R.drawable.stop_details_image_frame);
		Bitmap icon = ((BitmapDrawable) ((ImageView) z.findViewById(R.id.icon)).getDrawable()).getBitmap();
		// The icon's bitmap has the width of the frame image; only the widths are compared.
		assertEquals(frame.getWidth(), icon.getWidth());

		// These buttons have no id, so they are found by their shown text.
		click(z.getWindow().getDecorView(), string(R.string.play));
		assertEquals("101", assertStarts(ZonePlayActivity.class, "1", started()).getStringExtra(ZONE_ID));
		click(z.getWindow().getDecorView(), string(R.string.show_on_map));
		// Show on map starts the tour screen on its map tab with the zone's id, and the detail
		// screen finishes.
		Intent map = assertStarts(TourTabActivity.class, "1", started());
		assertEquals("TAB_MAP", map.getStringExtra("ACTION"));
		assertEquals("101", map.getStringExtra(ZONE_ID));
		assertTrue(z.isFinishing());
	}

	@Test
	public void poiInfoShowsThePlace() {
		// POI 1001 of tour 1, opened from an intent with tour and POI extras.
		PoiDetailActivity p = open(PoiDetailActivity.class, intent(PoiDetailActivity.class, "1").putExtra(POI_ID, "1001"));
		assertEquals("The Elephant House", text(p, R.id.name));
		assertEquals("Cafe on George IV Bridge", text(p, R.id.subtitle));
		assertEquals("+44 131 555 0100", text(p, R.id.poi_phone));
		assertEquals(View.VISIBLE, p.findViewById(R.id.poi_url_1).getVisibility());
		// The distance depends on the current location, so only its form is checked: a number with
		// two decimals followed by "km away".
		assertTrue(text(p, R.id.dist).matches("\\d+\\.\\d\\d km away"));
		Locale before = Locale.getDefault();
		// Under a German default locale, 1234.5 still formats with a comma for thousands and a dot
		// for decimals, so the result does not follow the default locale; finally restores the
		// locale so later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("1,234.50", PoiDetailActivity.formatDistance(1234.5, false));
		} finally {
			Locale.setDefault(before);
		}
		ImageView icon = (ImageView) p.findViewById(R.id.icon);
		// The icon is the drawable of this place's category, 003.
		assertEquals(R.drawable.poi_category_003, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Directions start ACTION_VIEW with the place's latitude and longitude, six decimals each,
		// as the destination, aimed at the maps app's package.
		click(p.getWindow().getDecorView(), string(R.string.directions));
		Intent maps = started();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?daddr=55.947399,-3.191700", maps.getDataString());
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());

		// Show on map does not start a screen: it sets RESULT_OK with the POI id and finishes, so
		// the screen that started it for a result can show the place.
		click(p.getWindow().getDecorView(), string(R.string.show_on_map));
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("1001", shadowOf(p).getResultIntent().getStringExtra(POI_ID));
		assertTrue(p.isFinishing());
	}

	@Test
	public void missingPoiFieldsAreHiddenAndOtherCategoriesGetTheGenericIcon() {
		// The POI is changed in the shared tree before its screen is built, so its email row has
		// nothing to show.
		Poi poi = LayersTree.getLayer("1").getPoi("1004");
		poi.email = null;
		PoiDetailActivity p = open(PoiDetailActivity.class, intent(PoiDetailActivity.class, "1").putExtra(POI_ID, "1004"));
		assertEquals(View.GONE, p.findViewById(R.id.poi_email_1).getVisibility());
		ImageView icon = (ImageView) p.findViewById(R.id.icon);
		// This place's category has no icon of its own, so the generic category drawable is used.
		assertEquals(R.drawable.poi_category_generic, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theNotificationOffersTheStopsActions() {
		// The screen a stop's notification opens: an action dialog for zone 101 of tour 1.
		open(SelectActionActivity.class, intent(SelectActionActivity.class, "1").putExtra(ZONE_ID, "101"));
		assertEquals("Castle Esplanade", shadowOf(alert()).getTitle());
		clickInDialog(R.id.action_show_on_map);
		Intent map = assertStarts(TourTabActivity.class, "1", started());
		assertEquals("TAB_MAP", map.getStringExtra("ACTION"));
		assertEquals("101", map.getStringExtra(ZONE_ID));
	}

	@Test
	public void aLockedStopsNotificationOffersThePurchase() {
		// Zone 202 is paid and tour 2 is not bought, so the screen shows the locked message first.
		SelectActionActivity a = open(SelectActionActivity.class, intent(SelectActionActivity.class, "2").putExtra(ZONE_ID, "202"));
		assertEquals(string(R.string.play_locked), message());
		// The negative button starts the tour screen with ACTION "BUY" and finishes this screen.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("BUY", assertStarts(TourTabActivity.class, "2", started()).getStringExtra("ACTION"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aBoughtToursStopIsNotLocked() {
		// Records product "tour.newtown" as bought before the screen opens; the closing check
		// shows it is tour 2's product.
		PurchaseDatabase purchases = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		purchases.updatePurchase("tour.newtown", 1);
		purchases.close();
		open(SelectActionActivity.class, intent(SelectActionActivity.class, "2").putExtra(ZONE_ID, "202"));
		// The play action exists in the dialog only when the stop is not locked.
		assertNotNull(alert().findViewById(R.id.action_play));
		assertTrue(LayersTree.getLayer("2").mOwned);
	}
}
