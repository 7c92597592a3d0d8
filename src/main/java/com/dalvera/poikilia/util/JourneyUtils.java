package com.dalvera.poikilia.util;

// SKELETON (issue 9): signatures only, to be written.

import android.content.Context;
import android.widget.TextView;

import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.TravelMode;

public class JourneyUtils {
	public static void setCalories(Context context, TextView tv, TravelMode mode, int distance) { }
	public static String formatDistance(Double value) { return ""; }
	public static String formatOneDigit(Double value) { return ""; }
	public static String getCalories(RouteJourney route) { return ""; }
	public static void setCO2(TextView tv, RouteJourney route) { }
}
