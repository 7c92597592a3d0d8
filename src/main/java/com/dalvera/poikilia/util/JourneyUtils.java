/*
 * Per-mode factors turn a distance in metres into kcal and into grams of CO2, and helpers format
 * these, and a route's stored figures, for text views.
 */
package com.dalvera.poikilia.util;

import android.content.Context;
import android.widget.TextView;

import com.dalvera.poikilia.R;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.TravelMode;

import java.text.DecimalFormat;

/**
 * Figures shown for a route: calories burnt and CO2 given off over its distance, by travel mode.
 */
public class JourneyUtils {

	/**
	 * kcal burnt per metre; transit counts the walks to and from the stops.
	 */
	public static double getCalories(TravelMode mode, int distance) {
		switch (mode) {
		case WALKING:
			// For example, 2000 m of walking gives 120 kcal; modes not listed give 0.
			return distance * 0.06;
		case BICYCLING:
			return distance * 0.03;
		case TRANSIT:
			return distance * 0.01;
		default:
			return 0;
		}
	}

	/**
	 * Grams of CO2 per metre and passenger.
	 */
	public static double getCO2(TravelMode mode, int distance) {
		switch (mode) {
		case DRIVING:
			// For example, 10000 m of driving gives 1700 g; walking and cycling give 0.
			return distance * 0.17;
		case TRANSIT:
			return distance * 0.07;
		default:
			return 0;
		}
	}

	public static void setCalories(Context context, TextView tv, TravelMode mode, int distance) {
		// The value is rounded to whole kcal before it goes into the string resource.
		tv.setText(context.getString(R.string.calc_calories,
				String.valueOf(Math.round(getCalories(mode, distance)))));
	}

	/**
	 * One decimal, e.g. 2.0 or 2.5.
	 */
	public static String formatDistance(Double value) {
		// DecimalFormat follows the default locale, so the decimal separator may be a comma.
		return new DecimalFormat("0.0").format(value);
	}

	/**
	 * At most one decimal, e.g. 1.5 or 12.
	 */
	public static String formatOneDigit(Double value) {
		return new DecimalFormat("0.#").format(value);
	}

	public static String getCalories(RouteJourney route) {
		// Rounded half up to a whole number, e.g. 119.5 becomes 120.
		return String.valueOf(Math.round(route.calories));
	}

	/**
	 * The route's CO2 in kg; the unit is the label beside the field.
	 */
	public static void setCO2(TextView tv, RouteJourney route) {
		// Converts grams to kg with one decimal: 1700 g shows as 1.7.
		tv.setText(formatDistance(route.co2 / 1000.0));
	}
}
