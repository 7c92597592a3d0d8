/*
 * Exercises the route results and route detail screens against journeys between Edinburgh places.
 * The results screen fills its list asynchronously with one header row and then walking, driving,
 * cycling and transit rows, in that order, each with time, distance, kcal and CO2 computed per
 * metre. The detail screen shows one route's header, steps and a JourneyMapView. Its overlays are
 * drawn onto a Recorder canvas that keeps every line and bitmap centre, so the pixels can be
 * compared with the map projection of the step and leg coordinates. The detail controller is kept
 * in a static field so that a test can drive the screen's lifecycle after closing it.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvera.poikilia.map.JourneyMapView;
import com.dalvera.poikilia.map.overlay.google.JourneyOverlay;
import com.dalvera.poikilia.map.overlay.google.JourneyStepOverlay;
import com.dalvera.poikilia.model.Journey;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.model.TravelMode;
import com.dalvera.poikilia.model.PointItem;
import com.dalvera.poikilia.util.GeoTools;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(PoikiliaTestRunner.class)
public class JourneyRoutesTest {

	@Test
	public void theRoutesListOneRowPerModeAndATapOpensTheRoute() throws Exception {
		JourneyResultsActivity results = results("Edinburgh Castle", "Calton Hill");
		ListView list = (ListView) results.findViewById(R.id.list);
		// One header row plus the four travel modes, so the routes sit at positions 1 to 4.
		assertEquals(5, list.getCount());
		TravelMode[] modes = { TravelMode.WALKING, TravelMode.DRIVING, TravelMode.BICYCLING, TravelMode.TRANSIT };
		int[] icons = { R.drawable.ico_result_walk, R.drawable.ico_result_car, R.drawable.ico_result_cycle, R.drawable.ico_result_public_bus };
		for (int i = 0; i < 4; i++) {
			RouteJourney route = (RouteJourney) list.getItemAtPosition(i + 1);
			assertEquals(modes[i], route.travel_mode);
			LegJourney leg = route.legs.get(0);
			assertEquals("Castlehill, Edinburgh EH1 2NG, UK", leg.startAddress);
			View row = list.getAdapter().getView(i + 1, null, list);
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.type_icon)).getDrawable()).getCreatedFromResId());
			assertEquals(leg.duration.text, text(row, R.id.tv_time));
			// Both places are close enough that every mode's distance reads as 1.x km.
			assertTrue(leg.distance.text.matches("1\\.\\d km"));
			assertEquals(leg.distance.text, text(row, R.id.tv_miles));
		}
		// kcal per metre: walking 0.06, cycling 0.03, transit 0.01; CO2 grams per metre: driving 0.17
		int metres = ((RouteJourney) list.getItemAtPosition(1)).legs.get(0).distance.value;
		// Walking uses 0.06 kcal per metre; for example, 1200 m gives Math.round(72.0) = 72 kcal.
		// Walking always shows 0.0 kg of CO2.
		assertEquals(Math.round(metres * 0.06) + " kcal", text(list.getAdapter().getView(1, null, list), R.id.tv_cal));
		assertEquals("0.0 kg CO2", text(list.getAdapter().getView(1, null, list), R.id.tv_kg));
		metres = ((RouteJourney) list.getItemAtPosition(2)).legs.get(0).distance.value;
		// Driving uses 0.17 g per metre, divided by 1000 for kilograms; for example, 1200 m gives
		// 0.204, shown as 0.2 kg CO2.
		assertEquals(String.format("%.1f kg CO2", metres * 0.17 / 1000), text(list.getAdapter().getView(2, null, list), R.id.tv_kg));

		list.performItemClick(null, 4, 4);
		Intent detail = shadowOf(results).getNextStartedActivity();
		assertEquals(JourneyDetailResultsActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent is read by its literal extra keys, so renaming those keys breaks the
		// detail screen.
		assertEquals(TravelMode.TRANSIT, ((RouteJourney) detail.getSerializableExtra("EXTRA_ROUTE_JOURNEY")).travel_mode);
		assertEquals("Calton Hill", ((Journey) detail.getSerializableExtra("EXTRA_JOURNEY")).to);
	}

	@Test
	public void theCurrentLocationIsTheLastFix() throws Exception {
		// The routes from "Current location" start at the coordinates given to fix, so the place
		// name is replaced by the last fix.
		fix(55.952, -3.189);
		RouteJourney route = (RouteJourney) ((ListView) results("Current location", "Dean Village").findViewById(R.id.list)).getItemAtPosition(1);
		assertEquals(55.952, route.legs.get(0).startLocation.lat, 1e-6);
		assertEquals(-3.189, route.legs.get(0).startLocation.lng, 1e-6);
	}

	@Test
	public void anUnknownPlaceGivesNoResults() throws Exception {
		JourneyResultsActivity results = results("Atlantis", "Calton Hill");
		assertEquals(results.getString(R.string.no_results_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With no route found, an alert shows and only the header row is left in the list.
		assertEquals(1, ((ListView) results.findViewById(R.id.list)).getCount());
	}

	@Test
	public void theTransitRouteShowsItsHeaderStepsAndMapAndCloseEndsThePlanner() throws Exception {
		// The planner is started first so that the close menu item can be shown to finish it too.
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		JourneyResultsActivity results = results("Edinburgh Castle", "Calton Hill");
		JourneyDetailResultsActivity detail = detail(results, 4);
		RouteJourney route = detail.mRouteJourney;
		LegJourney leg = route.legs.get(0);
		assertEquals("Public transport", detail.getTitle().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.panel_non_transit).getVisibility());
		assertTrue(text(detail, R.id.tv_departure).matches("Depart \\d+:\\d\\d[ap]m"));
		assertEquals(leg.duration.text, text(detail, R.id.tv_pb_mins));
		// The transit header uses 0.01 kcal per metre and 0.07 g of CO2 per metre; for example,
		// 1200 m gives 12 kcal and 0.084, shown as 0.1 kg CO2.
		assertEquals(Math.round(leg.distance.value * 0.01) + " kcal", text(detail, R.id.tv_pb_cal));
		assertEquals(String.format("%.1f kg CO2", leg.distance.value * 0.07 / 1000), text(detail, R.id.tv_pb_co2));

		ListView steps = (ListView) detail.findViewById(R.id.list);
		// Three steps, with the bus ride at position 1 between two walks.
		assertEquals(3, steps.getCount());
		View bus = steps.getAdapter().getView(1, null, steps);
		assertEquals("35 towards Calton Hill\nGet off at Stop near Calton Hill", text(bus, R.id.tv_text));
		assertTrue(text(bus, R.id.tv_total_time).matches("\\d+ mins? / \\d+ stops"));

		// the route line joins each step's ends; markers stand on the start and the end
		JourneyMapView map = (JourneyMapView) detail.findViewById(R.id.poi_map_view);
		// Four overlays, the first of them the MyLocationOverlay used at the end of the test.
		assertEquals(4, map.getOverlays().size());
		Recorder drawn = draw(map);
		// Each step is drawn as one line from its start to its end, in step order.
		assertEquals(3, drawn.lines.size());
		for (int i = 0; i < 3; i++) {
			StepJourney step = leg.steps.get(i);
			assertNear(pixel(map, step.startLocation), drawn.lines.get(i)[0], drawn.lines.get(i)[1]);
			assertNear(pixel(map, step.endLocation), drawn.lines.get(i)[2], drawn.lines.get(i)[3]);
		}
		// Only the leg's start and end get a marker while no step is chosen.
		assertEquals(2, drawn.bitmaps.size());
		assertTrue(drawn.has(pixel(map, leg.startLocation)) && drawn.has(pixel(map, leg.endLocation)));
		GeoPoint whole = map.getMapCenter();
		int wholeZoom = map.getZoomLevel();

		// a step's start, unmarked while no step is chosen, opens no balloon; a tap on the lower
		// half of the end marker opens its balloon
		tap(map, pixel(map, leg.steps.get(1).startLocation), 0);
		assertTrue(JourneyStepOverlay.mBalloonView == null || JourneyStepOverlay.mBalloonView.getVisibility() != View.VISIBLE);
		// The tap lands 8 px below the end point, because only the marker's lower half reacts to
		// taps.
		tap(map, pixel(map, leg.endLocation), 8);
		assertEquals(View.VISIBLE, JourneyOverlay.mBalloonView.getVisibility());

		// a step: zoom in on it and mark it
		steps.performItemClick(null, 1, 1);
		assertNear(pixel(map, leg.steps.get(1).startLocation), map.getWidth() / 2f, map.getHeight() / 2f);
		assertEquals(18, map.getZoomLevel());
		drawn = draw(map);
		assertEquals(3, drawn.bitmaps.size());
		assertTrue(drawn.has(pixel(map, leg.steps.get(1).startLocation)));

		// the header: back to the whole route
		detail.findViewById(R.id.panel_transit).performClick();
		assertEquals(whole, map.getMapCenter());
		assertEquals(wholeZoom, map.getZoomLevel());

		// a transit step without transit details shows its distance and time
		StepJourney ride = leg.steps.get(1);
		// The step object is the one that the adapter shows, so clearing its transit details
		// changes the next view built for that row to distance / ca. duration.
		ride.transitDetails = null;
		assertEquals(ride.distance.text + " / ca." + ride.duration.text, text(steps.getAdapter().getView(1, null, steps), R.id.tv_total_time));

		shadowOf(detail).clickMenuItem(R.id.action_close);
		// The looper is idled so that the finishing started by close reaches the results and
		// planner screens.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing() && results.isFinishing() && planner.isFinishing());
		// closed, the screen stops following the location
		MyLocationOverlay location = (MyLocationOverlay) map.getOverlays().get(0);
		assertTrue(location.isMyLocationEnabled());
		// Only stopping and destroying the kept controller turns location tracking off.
		sDetail.pause().stop().destroy();
		assertFalse(location.isMyLocationEnabled());
	}

	@Test
	public void aWalkingRouteShowsMilesMinutesCaloriesAndCO2() throws Exception {
		JourneyDetailResultsActivity detail = detail(results("Edinburgh Castle", "Calton Hill"), 1);
		LegJourney leg = detail.mRouteJourney.legs.get(0);
		assertEquals("Walking", detail.getTitle().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.panel_transit).getVisibility());
		// Miles are metres / 1609; for example, 1200 m gives 0.745, shown as 0.7.
		assertEquals(String.format("%.1f", leg.distance.value / 1609.0), text(detail, R.id.tv_miles));
		// The minutes text is checked to within 0.051 of seconds / 60, which allows for rounding
		// to one decimal; for example, 900 s gives 15.0.
		assertEquals(leg.duration.value / 60.0, Double.parseDouble(text(detail, R.id.tv_time)), 0.051);
		assertEquals(String.valueOf(Math.round(leg.distance.value * 0.06)), text(detail, R.id.tv_calories));
		assertEquals("0.0", text(detail, R.id.tv_kgco2));
		ListView steps = (ListView) detail.findViewById(R.id.list);
		assertEquals("Head northeast from Edinburgh Castle", text(steps.getAdapter().getView(0, null, steps), R.id.tv_text));
	}

	@Test
	public void aPolylineDecodesToMicrodegrees() {
		// the example of Google's polyline format description
		List<GeoPoint> points = GeoTools.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		// The three decoded points come back in microdegrees, so 38.5 and -120.2 become 38500000
		// and -120200000; an empty string gives no points.
		assertEquals(3, points.size());
		assertEquals(new GeoPoint(38500000, -120200000), points.get(0));
		assertEquals(new GeoPoint(40700000, -120950000), points.get(1));
		assertEquals(new GeoPoint(43252000, -126453000), points.get(2));
		assertTrue(GeoTools.decode("").isEmpty());
	}

	private static JourneyResultsActivity results(String from, String to) throws Exception {
		Journey journey = new Journey();
		journey.from = from;
		journey.to = to;
		// The journey departs now, as the planner would set it.
		journey.time = new SimpleDateFormat("dd.MM.yyyy HH.mm").format(new Date());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyResultsActivity.class)
				.putExtra(JourneyPlannerActivity.EXTRA_JOURNEY, journey);
		JourneyResultsActivity results = Robolectric.buildActivity(JourneyResultsActivity.class, intent).setup().get();
		ListView list = (ListView) results.findViewById(R.id.list);
		// The routes arrive asynchronously, so the test waits until the list holds more than its
		// header row or a no-results alert has appeared.
		TestSupport.idleUntil(() -> list.getCount() > 1 || ShadowAlertDialog.getLatestAlertDialog() != null);
		return results;
	}

	/**
	 * Each call to detail replaces this controller, so it always drives the most recently opened
	 * detail screen.
	 */
	private static ActivityController<JourneyDetailResultsActivity> sDetail;

	/** The route of a results row, opened as a tap opens it, with its map laid out. */
	private static JourneyDetailResultsActivity detail(JourneyResultsActivity results, int row) {
		((ListView) results.findViewById(R.id.list)).performItemClick(null, row, row);
		// Builds the detail screen from the very intent that the results tap started.
		sDetail = Robolectric.buildActivity(JourneyDetailResultsActivity.class,
				shadowOf(results).getNextStartedActivity()).setup();
		// Lets posted work run so that the map has its size and view before the screen is used.
		shadowOf(Looper.getMainLooper()).idle();
		return sDetail.get();
	}

	/** A finger put down dy pixels below p and lifted. */
	private static void tap(JourneyMapView map, Point p, int dy) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same pixel 100 ms apart, with no move between them, so the map reads
		// it as a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Point pixel(JourneyMapView map, PointItem p) {
		// Truncates degrees to microdegrees, so 55.952 becomes 55952000, and then asks the map's
		// projection for the screen pixel.
		return map.getProjection().toPixels(new GeoPoint((int) (p.lat * 1E6), (int) (p.lng * 1E6)), null);
	}

	private static void assertNear(Point expected, float x, float y) {
		// A 2 px tolerance absorbs the rounding between float drawing coordinates and integer
		// projection pixels.
		assertTrue(expected + " vs " + x + "," + y, Math.abs(expected.x - x) <= 2 && Math.abs(expected.y - y) <= 2);
	}

	private static Recorder draw(JourneyMapView map) {
		Recorder canvas = new Recorder();
		// Every overlay draws onto the same recorder in list order, all with shadow set to false.
		for (Overlay overlay : map.getOverlays()) {
			overlay.draw(canvas, map, false);
		}
		return canvas;
	}

	/** Keeps the lines and the centres of the bitmaps drawn on it. */
	static class Recorder extends Canvas {
		final List<float[]> lines = new ArrayList<float[]>();
		final List<Point> bitmaps = new ArrayList<Point>();

		Recorder() {
			// Canvas needs a backing bitmap; the overridden methods never reach it, so its 10 x 10
			// size doesn't matter.
			super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
			lines.add(new float[] { x1, y1, x2, y2 });
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			// Records the centre rather than the top-left corner; for example, left 100 and width
			// 20 give x = 110, which can then match a projected point.
			bitmaps.add(new Point(Math.round(left + bitmap.getWidth() / 2f), Math.round(top + bitmap.getHeight() / 2f)));
		}

		boolean has(Point p) {
			for (Point b : bitmaps) {
				// Uses the same 2 px tolerance as assertNear.
				if (Math.abs(b.x - p.x) <= 2 && Math.abs(b.y - p.y) <= 2) {
					return true;
				}
			}
			return false;
		}
	}
}
