/*
 * Static helpers for the tour screen tests: building an intent with a tour id, opening an
 * activity, running the main looper, reading and pressing the latest AlertDialog, clicking a view
 * found by its text, sending a GPS fix, and taking the next started intent. Most helpers end with
 * idle(), so the work that a click or a start posted has run before the test checks anything.
 * Dialog helpers always act on the latest AlertDialog Robolectric tracked, so they reach whichever
 * dialog opened last.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Small steps the tour screen tests share.
 */
final class TourHelp {
	/**
	 * The extra keys the app's screens read for the tour, zone and POI ids.
	 */
	static final String TOUR_ID = "com.dalvera.poikilia.TOUR_ID";
	static final String ZONE_ID = "com.dalvera.poikilia.ZONE_ID";
	static final String POI_ID = "com.dalvera.poikilia.POI_ID";

	private TourHelp() {
	}

	static Intent intent(Class<?> cls, String tourId) {
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(TOUR_ID, tourId);
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup runs create, start, postCreate, resume and visible; idle then runs the work those
		// steps posted.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The tour's detail screen once its zones and POIs are loaded (or it gave up). */
	static TourDetailActivity detail(String tourId) throws Exception {
		final TourDetailActivity d = open(TourDetailActivity.class, intent(TourDetailActivity.class, tourId));
		// Also ends when the latest dialog is not a progress dialog: an error dialog, or no dialog
		// at all, since null is no instance of ProgressDialog and the wait then returns at once.
		TestSupport.idleUntil(() -> d.findViewById(R.id.name) != null || !(alert() instanceof ProgressDialog));
		return d;
	}

	static void setPreference(String key, boolean value) {
		// commit writes at once, so the next screen built reads the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Asserts the intent starts cls for the tour and returns it. */
	static Intent assertStarts(Class<?> cls, String tourId, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals(tourId, intent.getStringExtra(TOUR_ID));
		return intent;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix here and now, once it is handled. */
	static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Updates are asked for at most once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Time and elapsed realtime are read after the clock has moved, so the fix carries the
		// current fake time.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation reaches listeners only if the GPS provider is enabled, which
		// TourMapTest's loadTour sets.
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** True once a dialog other than a progress dialog shows. */
	static boolean alertShows() {
		// Calls alert() each time and checks the latest dialog only; a progress dialog does not
		// count.
		return alert() != null && alert().isShowing() && !(alert() instanceof ProgressDialog);
	}

	static CharSequence message() {
		return shadowOf(alert()).getMessage();
	}

	/**
	 * button is a DialogInterface constant such as BUTTON_POSITIVE, of the latest dialog.
	 */
	static void press(int button) {
		alert().getButton(button).performClick();
		idle();
	}

	/** The next activity the app asked to start, or null. */
	static Intent started() {
		// Each call removes one intent from Robolectric's queue of started activities, so two
		// calls return two different starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Clicks the shown view that carries this text (buttons without an id). */
	static void click(View root, String text) {
		// Searches the whole tree under root; a missing text fails the test with the text in its
		// message.
		View v = find(root, text);
		if (v == null) {
			throw new AssertionError("no view shows " + text);
		}
		v.performClick();
		idle();
	}

	/** Clicks the view with this id in the latest dialog's custom view. */
	static void clickInDialog(int id) {
		// Finds the view in the latest dialog, so the dialog holding id must be the last one
		// opened.
		alert().findViewById(id).performClick();
		idle();
	}

	/**
	 * Depth first in child order, returning the first TextView (a Button is one) whose text has
	 * exactly these characters; contentEquals compares characters only, not styles.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
