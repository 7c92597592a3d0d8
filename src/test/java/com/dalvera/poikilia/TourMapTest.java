/*
 * Tests the tour screen's map tab: the app's own tile map and the Google map used when a tour has
 * no map images, with their markers, route, trigger zones, balloons, dialogs, centring on a GPS
 * fix, tile downloads and file cache, zoom, pan and pinch, plus the Google maps of the tour detail
 * and tours screens. loadTour prepares the tree, the tour's data and the tour screen; newMap
 * builds the map tab's activity by hand with the tour as parent; openMap runs its setup and
 * views() fetches both map views. draw advances the fake clock and draws the window into a canvas
 * whose recorded description and text, line and path histories the tests count. closeMap destroys
 * the map after each test.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.dalvera.poikilia.map.MapView;
import com.dalvera.poikilia.map.overlay.google.TourOverlay;
import com.dalvera.poikilia.map.overlay.google.ProjectsGoogleOverlay;
import com.dalvera.poikilia.map.overlay.google.ToursOverlay;
import com.dalvera.poikilia.map.overlay.poi.PoiLocationOverlay;
import com.dalvera.poikilia.map.overlay.poi.ZoneLocationOverlay;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Project;
import com.dalvera.poikilia.model.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.time.Duration;

import contentserver.ContentServer;

/**
 * The tour screen's map tab: the own tile map and the Google map, their markers, balloons, dialogs,
 * centre-me, tiles, zoom and pan, and the Google maps of the tour detail and tours screens.
 */
@RunWith(PoikiliaTestRunner.class)
public class TourMapTest {
	/**
	 * Robolectric's application for this test; system services come from it.
	 */
	private final android.app.Application mApp = RuntimeEnvironment.getApplication();
	private final LocationManager mLocation = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
	private RootActivity mRoot;
	private TourDetailActivity mDetail;
	private Layer mLayer;
	/**
	 * Kept so that notificationShowsZoneOnMapBeforeTheMapIsLaidOut can send the tour screen a new
	 * intent.
	 */
	private ActivityController<TourTabActivity> mTourController;
	private TourTabActivity mTour;
	/**
	 * The map tab's lifecycle controller; tests replace it when they open a new map screen, and
	 * closeMap destroys the current one.
	 */
	private ActivityController<TourOwnMapActivity> mMapController;
	private TourOwnMapActivity mMap;
	/**
	 * The app's own tile map view.
	 */
	private MapView mOwn;
	/**
	 * The Google map view of the same screen; only one of the two is visible.
	 */
	private com.google.android.maps.MapView mGoogle;

	/**
	 * Loads the tree for a registered device, opens the tour's detail screen (which loads its
	 * zones and POIs) and builds the tour screen; without maps the tour has no map images.
	 */
	private void loadTour(String id, boolean maps) throws Exception {
		// The cache folder is kept in a static; each test has its own external storage.
		FileManager.mExternalStorageCacheDir = null;
		// The device's id is registered with ContentServer before the tree loads; the trigger zone
		// counts below depend on it.
		ContentServer.registerDevice(RootActivity.getDeviceId(mApp));
		// The GPS provider is enabled so that fixes sent by fix() reach the app.
		shadowOf(mLocation).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mRoot = TestSupport.loadTours();
		mLayer = LayersTree.getLayer(id);
		mDetail = Robolectric.buildActivity(TourDetailActivity.class, intent(TourDetailActivity.class, id)).setup().get();
		// Waits on the layer's parsed flags, not on the detail screen, since the tour screen needs
		// only the data.
		TestSupport.idleUntil(() -> mLayer.mZonesParsed && mLayer.mPoisParsed);
		if (!maps) {
			// With no map images the tab shows the Google map instead of the own map.
			mLayer.mMaps.clear();
		}
		mTourController = Robolectric.buildActivity(TourTabActivity.class, intent(TourTabActivity.class, id)).setup();
		mTour = mTourController.get();
		newMap();
	}

	/** Closes the map, which stops its tile downloads, so none lands in the next test's cache. */
	@After
	public void closeMap() {
		if (mMapController != null) {
			mMapController.pause().stop().destroy();
		}
	}

	/** The map tab's activity, not yet created, as the tab host would start it (Robolectric starts none). */
	private void newMap() {
		// The map activity is built from the "map" tab's intent and given the tour as parent; as
		// the tour screen's current activity, it is the map that the tour screen's menu and new
		// intents act on in these tests.
		mMapController = Robolectric.buildActivity(TourOwnMapActivity.class, TestSupport.tabIntent(mTour, "map"));
		mMap = mMapController.get();
		shadowOf(mMap).setParent(mTour);
		((ShadowActivityGroup) Shadow.extract(mTour)).setCurrentActivity(mMap);
	}

	private void openMap(String id, boolean maps) throws Exception {
		loadTour(id, maps);
		mMapController.setup();
		idle();
		views();
	}

	/** Closes the map tab's activity and opens a new one (with an empty tile memory cache). */
	private void reopenMap() {
		// The old screen is destroyed first, which stops its downloads; the new one starts with an
		// empty tile memory, so a drawn tile must come from the file cache.
		mMapController.pause().stop().destroy();
		newMap();
		mMapController.setup();
		views();
	}

	private void views() {
		mOwn = (MapView) mMap.findViewById(R.id.poi_map_view);
		mGoogle = (com.google.android.maps.MapView) mMap.findViewById(R.id.g_map_view);
	}

	/** Lets animations finish, then draws the screen as a frame would. */
	private ShadowLegacyCanvas draw() {
		// Two seconds of fake time finish animations; the shadow returned keeps the draw calls of
		// that frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Canvas c = new Canvas();
		mMap.getWindow().getDecorView().draw(c);
		return Shadow.extract(c);
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps empty trailing pieces, so the result is the number of times part
		// occurs: "aXbX" split on "X" gives three pieces, which counts 2. Pattern.quote makes part
		// literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static GeoPoint point(double lat, double lng) {
		// osmdroid's int GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and
		// truncated.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/** The view pixel of a point on the own map. */
	private Point onScreen(double lat, double lng) {
		// toPixels gives the world pixel; subtracting the screen rect's top-left corner turns it
		// into a view pixel.
		Point p = mOwn.getProjection().toPixels(point(lat, lng), null);
		Rect r = mOwn.getProjection().getScreenRect();
		return new Point(p.x - r.left, p.y - r.top);
	}

	private Point centre() {
		// The own map keeps the centre's world pixel in its scroll position, which is why tests
		// compare centre() with worldPixel().
		return new Point(mOwn.getScrollX(), mOwn.getScrollY());
	}

	private Point worldPixel(double lat, double lng) {
		return mOwn.getProjection().toPixels(point(lat, lng), null);
	}

	/** A finger put down at (x, y), moved by (dx, dy) and lifted after a pause (no fling). */
	private static void touch(View v, int x, int y, int dx, int dy) {
		// Ten moves 10 ms apart end 100 ms after the down, and the up comes at 1000 ms, so the
		// finger rests before lifting and no speed is left to fling. With dx and dy both 0 the
		// loop is skipped and the touch is a tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	/** Taps the lower half of a marker of the own map, which is drawn centred on its point. */
	private void tapMarker(double lat, double lng) {
		Point p = onScreen(lat, lng);
		// 8 pixels below the point, inside the marker's lower half.
		touch(mOwn, p.x, p.y + 8, 0, 0);
	}

	/** Taps the lower half of a marker of a Google map. */
	private static void tapBelow(com.google.android.maps.MapView map, com.google.android.maps.GeoPoint point) {
		Point p = map.getProjection().toPixels(point, null);
		touch(map, p.x, p.y + 8, 0, 0);
	}

	private File tileFile(int zoom, int x, int y) {
		// Config.mapTileImageUrl is filled with the layer id, zoom, x, y and two 256s; the file is
		// where FileManager keeps that address in the external cache.
		String url = String.format(Config.mapTileImageUrl, mLayer.mId, zoom, x, y, 256, 256);
		return new File(FileManager.getExternalCacheDir(mMap), FileManager.getLocalFilename(url));
	}

	private void centreMe(double lat, double lng) {
		// The fix comes first, so the centre-me button finds a location.
		fix(lat, lng);
		mMap.findViewById(R.id.center_me).performClick();
		idle();
	}

	// ---- one test per job ----

	@Test
	public void ownMapOpensOnFirstZoneWithZonesPoisRouteAndTriggerZones() throws Exception {
		openMap("1", true);
		assertEquals(View.VISIBLE, mOwn.getVisibility());
		assertEquals(View.INVISIBLE, mGoogle.getVisibility());
		// The own map opens at zoom level 1, with the first zone inside the screen rect.
		assertEquals(1, mOwn.getProjection().getZoomLevel());
		Zone first = mLayer.mZones.get(0);
		Point p = worldPixel(first.lat, first.lng);
		assertTrue(mOwn.getProjection().getScreenRect().contains(p.x, p.y));

		ShadowLegacyCanvas c = draw();
		String drawn = c.getDescription();
		// Four zones: tinted, numbered markers; POIs by category (21 is beyond the icons: generic).
		assertEquals(4, count(drawn, "ico_stop_icon with PorterDuffColorFilter"));
		assertEquals(0, count(drawn, "ico_stop_locked"));
		// Each drawn text is a marker's number; sorting the first characters gives "1234", one
		// number per zone.
		char[] numbers = new char[c.getTextHistoryCount()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = c.getDrawnTextEvent(i).text.charAt(0);
		}
		java.util.Arrays.sort(numbers);
		assertEquals("1234", new String(numbers));
		// Each of the four categories is drawn once; the message names the icon that fails.
		for (String icon : new String[] { "poi_drop_003", "poi_drop_007", "poi_drop_012", "poi_drop_generic" }) {
			assertEquals(icon, 1, count(drawn, icon));
		}
		int route = 0;
		for (int i = 0; i < c.getLinePaintHistoryCount(); i++) {
			// Counts lines painted in the route colour; a route of n points draws n - 1 segments,
			// so 5 points would give 4.
			route += c.getDrawnLine(i).paint.getColor() == Color.parseColor(mLayer.mRouteColour) ? 1 : 0;
		}
		assertEquals(mLayer.mRoute.size() - 1, route);
		// One filled polygon per trigger zone (the tree answers registered for this device).
		assertEquals(4, c.getPathPaintHistoryCount());
	}

	@Test
	public void tilesComeFromTheTileServerThenFromTheFileCacheOffline() throws Exception {
		openMap("1", true);
		// Map zoom 1 asks for tiles at zoom 15, as tileFile(15, ...) shows; the tile is not cached
		// before the first draw.
		final File tile = tileFile(15, 0, 0);
		assertFalse(tile.exists());
		draw();
		// The first draw starts the downloads; the wait ends when two tiles of the view are on
		// file.
		TestSupport.idleUntil(() -> tile.exists() && tileFile(15, 1, 1).exists());

		// Offline, a newly opened map draws the tile from the file cache.
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		reopenMap();
		// Offline, the reopened map draws the tile from its cache file, which the canvas names by
		// path.
		TestSupport.idleUntil(() -> draw().getDescription().contains("Bitmap for file:" + tile.getPath()));
	}

	@Test
	public void tourWithoutMapImagesShowsTheGoogleMapWithTheSameOverlays() throws Exception {
		openMap("1", false);
		assertEquals(View.VISIBLE, mGoogle.getVisibility());
		assertEquals(View.INVISIBLE, mOwn.getVisibility());
		Zone first = mLayer.mZones.get(0);
		// The Google map centres on the first zone, to within 1E-5 degrees, at zoom 17.
		assertEquals(first.lat, mGoogle.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(first.lng, mGoogle.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
		assertEquals(17, mGoogle.getZoomLevel());
		Canvas canvas = new Canvas();
		mGoogle.draw(canvas);
		ShadowLegacyCanvas c = Shadow.extract(canvas);
		// The same overlays are drawn on the Google map: four zone markers, one generic POI drop
		// and four trigger zones.
		assertEquals(4, count(c.getDescription(), "ico_stop_icon with PorterDuffColorFilter"));
		assertEquals(1, count(c.getDescription(), "poi_drop_generic"));
		assertEquals(4, c.getPathPaintHistoryCount());
	}

	@Test
	public void tappedZoneMarkerOpensBalloonThenZoneDialogAndPlay() throws Exception {
		openMap("1", true);
		Zone zone = mLayer.mZones.get(1);
		// Zone 1 is tapped, not zone 0, so the balloon shows for a marker that is not the map's
		// centre.
		tapMarker(zone.lat, zone.lng);
		View balloon = ZoneLocationOverlay.mBalloonView;
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals(zone.text, text(balloon, R.id.balloon_item_title));
		assertEquals(zone.title2, text(balloon, R.id.balloon_item_snippet));

		// close_img_button does not just close the balloon: it opens the zone's action dialog,
		// titled with the zone's name.
		balloon.findViewById(R.id.close_img_button).performClick();
		idle();
		assertEquals(zone.text, shadowOf(alert()).getTitle().toString());
		// Play starts ZonePlayActivity with the zone's id; it is read straight from the
		// application queue.
		alert().findViewById(R.id.action_play).performClick();
		Intent play = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ZonePlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(zone.id, play.getStringExtra(ZONE_ID));

		// A tap on empty map closes the balloon.
		touch(mOwn, 10, 10, 0, 0);
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void aSecondMapScreenLeavesTheFirstOnesMarkersTappable() throws Exception {
		openMap("1", true);
		// The first screen's controller is kept so it can be made current again after the second
		// screen is destroyed.
		ActivityController<TourOwnMapActivity> first = mMapController;
		// The second screen builds its own overlays and opens the shared balloon.
		newMap();
		mMapController.setup();
		idle();
		views();
		Zone zone = mLayer.mZones.get(1);
		// The tap on the second screen opens the balloon that both screens share.
		tapMarker(zone.lat, zone.lng);
		mMapController.pause().stop().destroy();
		mMapController = first;
		mMap = first.get();
		views();
		// After the second screen is gone, a tap on the first screen's marker must still show the
		// shared balloon with this zone's name.
		tapMarker(zone.lat, zone.lng);
		assertEquals(zone.text, text(ZoneLocationOverlay.mBalloonView, R.id.balloon_item_title));
	}

	@Test
	public void centreMeMovesTheOwnMapToAFixInsideItsBounds() throws Exception {
		openMap("1", true);
		// The middle of the layer's bounds, sure to lie inside the map image.
		double lat = (mLayer.minlat + mLayer.maxlat) / 2, lng = (mLayer.minlng + mLayer.maxlng) / 2;
		centreMe(lat, lng);
		draw();
		// After the animation the centre is the fix's world pixel.
		assertEquals(worldPixel(lat, lng), centre());
	}

	@Test
	public void notificationShowsZoneOnMapBeforeTheMapIsLaidOut() throws Exception {
		loadTour("1", true);
		// The map is created and resumed but not made visible, so it is not laid out yet.
		mMapController.create().start().resume();
		views();
		Zone zone = mLayer.mZones.get(2);
		// The new intent arrives like a notification's show-on-map request, for zone 2 of tour 1.
		mTourController.newIntent(intent(TourTabActivity.class, "1").putExtra("ACTION", "TAB_MAP").putExtra(ZONE_ID, zone.id));
		// Once visible, the map has its four overlays and the zone's balloon, and after the
		// animation it centres on the zone.
		mMapController.visible();
		assertEquals(4, mOwn.getOverlays().size());
		assertEquals(zone.text, text(ZoneLocationOverlay.mBalloonView, R.id.balloon_item_title));
		draw();
		assertEquals(worldPixel(zone.lat, zone.lng), centre());
	}

	@Test
	public void mapsDialogAndPreferencesSwitchBetweenOwnAndGoogleMap() throws Exception {
		openMap("1", true);
		// The maps menu belongs to the tour screen; item 2 of its dialog is stored as "satellite"
		// and shows the Google map.
		mTour.onOptionsItemSelected(new RoboMenuItem(R.id.menu_maps));
		shadowOf(alert()).clickOnItem(2);
		idle();
		assertEquals(View.VISIBLE, mGoogle.getVisibility());
		assertEquals(View.INVISIBLE, mOwn.getVisibility());
		assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(mApp).getString("map_preference", null));

		// The tour preferences write the value; the map reads it when it shows again.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("map_preference", "tourmap").commit();
		// The map reads map_preference on resume, so pausing and resuming applies "tourmap" and
		// shows the own map again.
		mMapController.pause().resume();
		assertEquals(View.VISIBLE, mOwn.getVisibility());
		assertEquals(View.INVISIBLE, mGoogle.getVisibility());
	}

	@Test
	public void zoomInAndPanAskForOtherTiles() throws Exception {
		openMap("1", true);
		// The own map's zoom controls use the platform's zoomIn id, looked up in the system
		// resources.
		View zoomIn = mOwn.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
		zoomIn.performClick();
		// One step in takes zoom level 1 to 2, so the tiles asked for are at zoom 16.
		assertEquals(2, mOwn.getProjection().getZoomLevel());
		draw();
		TestSupport.idleUntil(() -> tileFile(16, 0, 1).exists());
		// Tile (16, 3, 1) lies outside the view after zooming in and has not been fetched yet.
		assertFalse(tileFile(16, 3, 1).exists());

		// Dragging 300 pixels left scrolls the map right, bringing tile (16, 3, 1) into view.
		touch(mOwn, 300, 200, -300, 0);
		draw();
		TestSupport.idleUntil(() -> tileFile(16, 3, 1).exists());
	}

	@Test
	public void tappingTheMapTabAgainGoesBackToTheFirstZone() throws Exception {
		openMap("1", true);
		Point start = centre();
		Zone last = mLayer.mZones.get(3);
		// Moving to the last zone makes the centre differ from the start.
		mMap.navigateToZone(last.id);
		draw();
		assertFalse(start.equals(centre()));
		// Child 0 of the tab widget is the map tab; tapping it again returns to the first zone,
		// where the map opened.
		mTour.getTabWidget().getChildAt(0).performClick();
		draw();
		assertEquals(start, centre());
	}

	@Test
	public void tourDetailAndToursTabMapsDrawTheirMarkersOnTheGoogleMap() throws Exception {
		loadTour("1", true);
		// The detail screen's map draws one tour drop for tour 1.
		com.google.android.maps.MapView detailMap = (com.google.android.maps.MapView) mDetail.findViewById(R.id.mapview);
		assertTrue(detailMap.getOverlays().get(0) instanceof TourOverlay);
		Canvas detail = new Canvas();
		detailMap.draw(detail);
		assertEquals(1, count(((ShadowLegacyCanvas) Shadow.extract(detail)).getDescription(), "tour_drop"));

		com.google.android.maps.MapView toursMap = (com.google.android.maps.MapView) mRoot.findViewById(R.id.mapview);
		// A tap on the lower half of a marker opens its balloon.
		Project project = LayersTree.getProject("7");
		tapBelow(toursMap, new com.google.android.maps.GeoPoint((int) (project.lat * 1E6), (int) (project.lng * 1E6)));
		assertEquals(View.VISIBLE, ProjectsGoogleOverlay.mBalloonView.getVisibility());

		// Opening the project adds a ToursOverlay at index 1 with two tour drops; tapping the
		// first layer's centre opens its balloon.
		mRoot.openProject("7");
		assertTrue(toursMap.getOverlays().get(1) instanceof ToursOverlay);
		Canvas tours = new Canvas();
		toursMap.draw(tours);
		assertEquals(2, count(((ShadowLegacyCanvas) Shadow.extract(tours)).getDescription(), "tour_drop"));
		tapBelow(toursMap, LayersTree.getLayers("7").get(0).getCenterLayer());
		assertEquals(View.VISIBLE, ToursOverlay.mBalloonView.getVisibility());
	}

	// ---- the rules they rest on ----

	@Test
	public void projectionPutsTheMapBoundsOnTheImageEdgesAndTouchesOnTheWorld() throws Exception {
		openMap("1", true);
		// At zoom 1 the map image is 512 pixels wide, centred on the world origin: the top-left
		// corner (maxlat, minlng) is at (-256, -256) and the bottom-right corner at (256, 256).
		assertEquals(new Point(-256, -256), worldPixel(mLayer.maxlat, mLayer.minlng));
		assertEquals(new Point(256, 256), worldPixel(mLayer.minlat, mLayer.maxlng));
		// The view's middle pixel maps to the scroll position, so the scroll position is the
		// centre.
		Point p = mOwn.getProjection().fromMapPixels(mOwn.getWidth() / 2, mOwn.getHeight() / 2, null);
		assertEquals(centre(), p);
		mOwn.setZoomLevel(2);
		// Zoom 2 doubles the scale, putting the bottom-right corner at (512, 512).
		assertEquals(new Point(512, 512), worldPixel(mLayer.minlat, mLayer.maxlng));
	}

	@Test
	public void zoomStaysWithinTheMapImagesAndKeepsTheCentre() throws Exception {
		openMap("1", true);
		Point before = centre();
		// setZoomLevel keeps the level within 1 to 2 and returns the level it set: 0 gives 1, 5
		// gives 2.
		assertEquals(1, mOwn.setZoomLevel(0));
		assertEquals(2, mOwn.setZoomLevel(5));
		// The centre keeps its place on the map, so its pixel doubles with the scale: (10, 20)
		// would become (20, 40).
		assertEquals(new Point(before.x * 2, before.y * 2), centre());
	}

	@Test
	public void pinchingTheFingersApartZoomsIn() throws Exception {
		openMap("1", true);
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The second pointer needs id 1 so the two fingers are told apart.
		props[1].id = 1;
		// The second finger's down and up carry pointer index 1 in the action's index bits.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
		// Fingers at 160 minus and plus the spread: the distance between them grows from 200 to
		// 400 pixels, which doubles the scale and takes zoom 1 to 2.
		int[] spread = { 100, 100, 120, 160, 200, 200, 200 };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = 160 - spread[i];
			coords[1].x = 160 + spread[i];
			coords[0].y = coords[1].y = 200;
			// The first and last events have one finger down, the others two.
			int pointers = i == 0 || i == actions.length - 1 ? 1 : 2;
			mOwn.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		assertEquals(2, mOwn.getProjection().getZoomLevel());
	}

	@Test
	public void centreKeepsTheMapCoveringTheView() throws Exception {
		openMap("1", true);
		mOwn.setCenter(point(mLayer.maxlat, mLayer.minlng));
		// The centre is pulled in so the 512-pixel image still covers the view: for a view 320
		// pixels wide, x is -(512 - 320) / 2 = -96, not the corner's -256.
		assertEquals(new Point(-(512 - mOwn.getWidth()) / 2, -(512 - mOwn.getHeight()) / 2), centre());
	}

	@Test
	public void centreMeWithoutAFixStaysAndOutsideTheMapExplains() throws Exception {
		openMap("1", true);
		Point start = centre();
		// Without a fix the my-locations item leaves the map where it is.
		mMap.onOptionsItemSelected(new RoboMenuItem(R.id.menu_my_locations));
		draw();
		assertEquals(start, centre());
		// A fix far outside tour 1's bounds shows the loc_outside_map dialog and does not move the
		// map.
		centreMe(51.5, -0.12);
		assertEquals(string(R.string.loc_outside_map_title), shadowOf(alert()).getTitle().toString());
		draw();
		assertEquals(start, centre());
	}

	@Test
	public void centreMeOnTheGoogleMapGoesToTheFix() throws Exception {
		openMap("1", false);
		// The Google map has no image bounds, so it moves to the same far fix.
		centreMe(51.5, -0.12);
		assertEquals(51.5, mGoogle.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(-0.12, mGoogle.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
	}

	@Test
	public void zoneTapOnTheGoogleMapOpensItsBalloon() throws Exception {
		openMap("1", false);
		Zone zone = mLayer.mZones.get(1);
		tapBelow(mGoogle, new com.google.android.maps.GeoPoint((int) (zone.lat * 1E6), (int) (zone.lng * 1E6)));
		// The Google map has its own ZoneLocationOverlay class, with its own shared balloon.
		View balloon = com.dalvera.poikilia.map.overlay.google.ZoneLocationOverlay.mBalloonView;
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals(zone.text, text(balloon, R.id.balloon_item_title));
	}

	@Test
	public void lockedZoneOfAnUnownedTourOffersThePurchase() throws Exception {
		openMap("2", true);
		// Tour 2 is not owned, so its two paid zones are drawn with the locked icon.
		assertEquals(2, count(draw().getDescription(), "ico_stop_locked"));
		Zone zone = mLayer.mZones.get(1);
		tapMarker(zone.lat, zone.lng);
		// The balloon's action button shows the locked message for a paid zone.
		ZoneLocationOverlay.mBalloonView.getActionButton().performClick();
		idle();
		assertEquals(string(R.string.play_locked), shadowOf(alert()).getMessage().toString());
		// The negative button starts the purchase; the billing-not-supported dialog follows and
		// the zone stays paid.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The billing stand-in answers "unpaid": the tour stays locked.
		assertEquals(string(R.string.billing_not_supported_title), shadowOf(alert()).getTitle().toString());
		assertTrue(zone.pay);
	}

	@Test
	public void zoneInfoAndPoiDetailsOpenThroughTheTourScreen() throws Exception {
		openMap("1", true);
		Zone zone = mLayer.mZones.get(0);
		tapMarker(zone.lat, zone.lng);
		ZoneLocationOverlay.mBalloonView.getActionButton().performClick();
		idle();
		// The zone info is started for a result through the tour screen, with request code 0.
		alert().findViewById(R.id.action_show_info).performClick();
		ShadowActivity.IntentForResult info = ((ShadowActivity) Shadow.extract(mTour)).getNextStartedActivityForResult();
		assertEquals(ZoneDetailActivity.class.getName(), info.intent.getComponent().getClassName());
		assertEquals(0, info.requestCode);

		Poi poi = mLayer.mPois.get(0);
		// A tap on a POI hides the zone balloon and opens the POI balloon.
		tapMarker(poi.lat, poi.lng);
		View balloon = PoiLocationOverlay.mBalloonView;
		assertEquals(poi.title, text(balloon, R.id.balloon_item_title));
		assertEquals(View.GONE, ZoneLocationOverlay.mBalloonView.getVisibility());
		balloon.findViewById(R.id.close_img_button).performClick();
		idle();
		// Item 0 of the POI dialog starts PoiDetailActivity through the tour screen for a result,
		// with request code 1 and the POI id.
		shadowOf(alert()).clickOnItem(0);
		ShadowActivity.IntentForResult details = ((ShadowActivity) Shadow.extract(mTour)).getNextStartedActivityForResult();
		assertEquals(PoiDetailActivity.class.getName(), details.intent.getComponent().getClassName());
		assertEquals(poi.id, details.intent.getStringExtra(POI_ID));
		assertEquals(1, details.requestCode);
	}

	@Test
	public void pressingTheBalloonShowsItPressedAndClosesIt() throws Exception {
		openMap("1", true);
		Zone zone = mLayer.mZones.get(0);
		tapMarker(zone.lat, zone.lng);
		View balloon = ZoneLocationOverlay.mBalloonView;
		View inner = balloon.findViewById(R.id.balloon_inner_layout);
		long t = SystemClock.uptimeMillis();
		// A down on the inner layout puts the main layout's background into the pressed state; the
		// up then closes the balloon.
		inner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		int[] state = balloon.findViewById(R.id.balloon_main_layout).getBackground().getState();
		assertTrue(java.util.Arrays.toString(state).contains(String.valueOf(android.R.attr.state_pressed)));
		inner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void triggerZonesHideWhenTheDeveloperSettingIsTurnedOff() throws Exception {
		openMap("1", true);
		// The setting is read on resume, so after pausing and resuming no trigger-zone path is
		// drawn.
		setPreference("developer_show_zones", false);
		mMapController.pause().resume();
		assertEquals(0, draw().getPathPaintHistoryCount());
	}

	@Test
	public void expiredCachedTileIsShownOfflineAndFetchedAgainOnline() throws Exception {
		openMap("1", true);
		final File tile = tileFile(15, 0, 0);
		draw();
		TestSupport.idleUntil(() -> tile.exists());
		// 400 days in milliseconds is 34,560,000,000, more than an int holds, so 400L makes the
		// product a long.
		final long old = System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000;
		assertTrue(tile.setLastModified(old));
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network is kept so it can be restored later.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		reopenMap();
		TestSupport.idleUntil(() -> draw().getDescription().contains("Bitmap for file:" + tile.getPath()));
		// Offline, the old tile is drawn and left untouched; times are compared in whole seconds.
		assertEquals(old / 1000, tile.lastModified() / 1000);

		shadowOf(cm).setActiveNetworkInfo(online);
		reopenMap();
		// Online again, the reopened map fetches the old tile again, so its time moves past the
		// old one.
		TestSupport.idleUntil(() -> draw() != null && tile.lastModified() > old + 1000);
	}
}
