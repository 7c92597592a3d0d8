/*
 * Drives the journey planner through its picker screens and checks what it shows and saves. A row
 * click starts a picker, the picker's result is sent back to the planner with receiveResult, and
 * the planner fills its From, To and time rows. Get route stays disabled until both places are
 * set; it saves the journey to PoikiliaPreferences and starts the results screen. The saved list
 * of recent journeys is kept newest first, at most ten, without repeats, and is listed under the
 * form row. Both the planner and its saved list carry state from one step to the next, so each
 * test's steps must run in the order written.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvera.poikilia.model.Journey;
import com.dalvera.poikilia.util.PoikiliaPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(PoikiliaTestRunner.class)
public class JourneyPlannerTest {

	@Test
	public void fromAndToComeFromThePickerAndGetRouteSavesTheJourneyAndOpensTheRoutes() {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		View getRoute = planner.findViewById(R.id.button_get_route);
		// Nothing is chosen yet, so the button starts disabled.
		assertFalse(getRoute.isEnabled());

		// From: a place typed into the picker's search field
		Intent request = click(planner, R.id.search_from_row);
		assertEquals(JourneySelectLocationActivity.class.getName(), request.getComponent().getClassName());
		// The picker is told which row it serves through EXTRA_HINT.
		assertEquals(planner.getString(R.string.hint_from), request.getStringExtra(JourneyPlannerActivity.EXTRA_HINT));
		JourneySelectLocationActivity picker = Robolectric.buildActivity(JourneySelectLocationActivity.class, request).setup().get();
		// The query is submitted with spaces on both sides, and the planner row shows it trimmed.
		searchView(picker).setQuery(" Calton Hill ", true);
		answer(planner, request, picker);
		assertEquals("From: Calton Hill", rowText(planner, R.id.search_from_row));
		// One place is not enough: the button stays off until To is set as well.
		assertFalse(getRoute.isEnabled());

		// To: the current location
		request = click(planner, R.id.search_to_row);
		picker = Robolectric.buildActivity(JourneySelectLocationActivity.class, request).setup().get();
		// The current-location header returns the literal place "Current location".
		picker.findViewById(R.id.tv_current_location).performClick();
		answer(planner, request, picker);
		assertEquals("To: Current location", rowText(planner, R.id.search_to_row));
		assertTrue(getRoute.isEnabled());

		getRoute.performClick();
		Intent results = shadowOf(planner).getNextStartedActivity();
		assertEquals(JourneyResultsActivity.class.getName(), results.getComponent().getClassName());
		Journey journey = (Journey) results.getSerializableExtra(JourneyPlannerActivity.EXTRA_JOURNEY);
		// arrive 0 means depart, and with no time chosen the journey carries the current time to
		// the minute in dd.MM.yyyy HH.mm.
		assertEquals(0, journey.arrive);
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH.mm").format(new Date()), journey.time);
		ArrayList<Journey> saved = PoikiliaPreferences.getJourneys(planner);
		assertEquals(1, saved.size());
		assertEquals("Calton Hill", saved.get(0).from);
		assertEquals("Current location", saved.get(0).to);
		// List position 0 is the form, so the first saved journey appears at position 1.
		assertEquals("Calton Hill to Current location", journeyRow(planner, 1));
	}

	@Test
	public void thePickerOffersThePreviousPlaces() {
		Intent request = new Intent(RuntimeEnvironment.getApplication(), JourneySelectLocationActivity.class)
				.putExtra(JourneyPlannerActivity.EXTRA_PREVIOUS_LOCATION, new ArrayList<String>(Arrays.asList("Dean Village", "Scott Monument")));
		JourneySelectLocationActivity picker = Robolectric.buildActivity(JourneySelectLocationActivity.class, request).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.list);
		// two headers: the current location and the "previous places" title
		list.performItemClick(null, 3, 3);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("Scott Monument", shadowOf(picker).getResultIntent().getStringExtra(JourneyPlannerActivity.EXTRA_LOCATION));
	}

	@Test
	public void theTimeScreenSnapsPastTimesToNowAndReturnsDepartOrArrive() {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		Intent request = click(planner, R.id.search_time_depart_now_row);
		JourneySelectDateActivity date = Robolectric.buildActivity(JourneySelectDateActivity.class, request).setup().get();
		DatePicker picker = (DatePicker) date.findViewById(R.id.datePicker);
		Calendar day = Calendar.getInstance();
		// Yesterday is set on the picker, but it snaps back to today's day of the month.
		day.add(Calendar.DAY_OF_MONTH, -1);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());

		// -1 + 2 days leaves the chosen day at tomorrow, which is not in the past and so is kept.
		day.add(Calendar.DAY_OF_MONTH, 2);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// Tapping the arrive row unchecks depart, which turns the journey into an arrive-by
		// journey.
		date.findViewById(R.id.ll_arrive).performClick();
		assertFalse(((RadioButton) date.findViewById(R.id.rb_depart)).isChecked());
		// Done finishes the date screen with its result, and answer then requires the screen to be
		// finishing.
		shadowOf(date).clickMenuItem(R.id.action_done);

		answer(planner, request, date);
		String time = new SimpleDateFormat("dd.MM.yyyy HH.mm").format(day.getTime());
		assertEquals("Arrive: " + time, rowText(planner, R.id.search_time_depart_now_row));
		assertEquals(1, planner.mJourney.arrive);
	}

	@Test
	public void samePlacesAreRefused() {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		pick(planner, R.id.search_from_row, "Dean Village");
		pick(planner, R.id.search_to_row, "Dean Village");
		// Identical places raise the same_destinations alert; no results screen is started and
		// nothing is saved.
		planner.findViewById(R.id.button_get_route).performClick();
		assertEquals(planner.getString(R.string.same_destinations), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(planner).getNextStartedActivity());
		assertTrue(PoikiliaPreferences.getJourneys(planner).isEmpty());
	}

	@Test
	public void recentJourneysKeepTenWithoutDuplicatesAndATapFillsTheForm() {
		ArrayList<Journey> journeys = new ArrayList<Journey>();
		// Seeds a full list of ten journeys, Place 0 to Calton Hill through Place 9 to Calton
		// Hill.
		for (int i = 0; i < 10; i++) {
			journeys.add(journey("Place " + i, "Calton Hill"));
		}
		PoikiliaPreferences.setJourneys(RuntimeEnvironment.getApplication(), journeys);

		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		pick(planner, R.id.search_from_row, "Place 4");
		pick(planner, R.id.search_to_row, "Calton Hill");
		// Planning Place 4 to Calton Hill, which is already saved, leaves the list exactly as it
		// was, order included.
		assertTrue(click(planner, R.id.button_get_route) != null);
		assertEquals(journeys, PoikiliaPreferences.getJourneys(planner));

		pick(planner, R.id.search_from_row, "Dean Village");
		// The new journey Dean Village to Calton Hill goes on top, which pushes the list to
		// eleven; the oldest, Place 9, is dropped, so Place 8 ends at index 9.
		assertTrue(click(planner, R.id.button_get_route) != null);
		ArrayList<Journey> saved = PoikiliaPreferences.getJourneys(planner);
		assertEquals(10, saved.size());
		assertEquals(journey("Dean Village", "Calton Hill"), saved.get(0));
		assertEquals(journey("Place 8", "Calton Hill"), saved.get(9));

		// a second journey planned after it keeps the first, newest first, also in a fresh planner
		pick(planner, R.id.search_from_row, "Calton Hill");
		pick(planner, R.id.search_to_row, "Dean Village");
		assertTrue(click(planner, R.id.button_get_route) != null);
		// A planner built fresh reads the saved list, so the two journeys just planned show newest
		// first in rows 1 and 2.
		JourneyPlannerActivity fresh = Robolectric.setupActivity(JourneyPlannerActivity.class);
		assertEquals("Calton Hill to Dean Village", journeyRow(fresh, 1));
		assertEquals("Dean Village to Calton Hill", journeyRow(fresh, 2));

		// row 0 is the form; row 4 is the fourth recent journey
		((ListView) planner.findViewById(R.id.list)).performItemClick(null, 4, 4);
		assertEquals("From: Place 1", rowText(planner, R.id.search_from_row));
		assertEquals("Depart: now", rowText(planner, R.id.search_time_depart_now_row));

		// editing the tapped journey leaves its row and saves the edited one on top
		pick(planner, R.id.search_to_row, "Dean Village");
		// The edited journey is saved on top as new: Place 1 → Dean Village, CH→DV, DV→CH, Place
		// 0, Place 1 → Calton Hill. The old journey sits at index 4 and list row 5.
		assertTrue(click(planner, R.id.button_get_route) != null);
		saved = PoikiliaPreferences.getJourneys(planner);
		assertEquals(journey("Place 1", "Dean Village"), saved.get(0));
		assertEquals(journey("Place 1", "Calton Hill"), saved.get(4));
		assertEquals("Place 1 to Calton Hill", journeyRow(planner, 5));
	}

	private static Journey journey(String from, String to) {
		Journey journey = new Journey();
		journey.from = from;
		journey.to = to;
		return journey;
	}

	/**
	 * Clicks the view and returns the intent that the click started, or null if it started none,
	 * which the Get route checks rely on.
	 */
	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The picker's answer, as the planner would get it. */
	private static void pick(JourneyPlannerActivity planner, int row, String place) {
		// Skips the picker screen and hands the planner a RESULT_OK answer for the request that
		// the row click made.
		shadowOf(planner).receiveResult(click(planner, row), Activity.RESULT_OK,
				new Intent().putExtra(JourneyPlannerActivity.EXTRA_LOCATION, place));
	}

	private static void answer(Activity planner, Intent request, Activity screen) {
		// Forwards a real screen's result code and intent only after checking that the screen has
		// finished.
		assertTrue(screen.isFinishing());
		shadowOf(planner).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static String rowText(Activity planner, int row) {
		// Each form row holds its label in its own search_group_name TextView, so the row's id
		// narrows the search to that row.
		return ((TextView) planner.findViewById(row).findViewById(R.id.search_group_name)).getText().toString();
	}

	private static String journeyRow(JourneyPlannerActivity planner, int position) {
		ListView list = (ListView) planner.findViewById(R.id.list);
		// Builds the adapter's view for the position directly, so no list layout pass is needed.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
	}

	private static SearchView searchView(Activity activity) {
		// The search field is found by walking the window's whole view tree, wherever the screen
		// puts it.
		return find((ViewGroup) activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first over the children in order; returns the first SearchView met, or null if the
	 * tree has none.
	 */
	private static SearchView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof SearchView) {
				return (SearchView) child;
			}
			SearchView found = child instanceof ViewGroup ? find((ViewGroup) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
