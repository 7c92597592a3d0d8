package com.dalvera.poikilia.util;

// SKELETON (issue 9): signatures only, to be written.

import android.content.Context;

import com.dalvera.poikilia.model.Journey;

import java.util.ArrayList;

public class PoikiliaPreferences {
	public static ArrayList<Journey> getJourneys(Context context) { return new ArrayList<Journey>(); }
	public static void setJourneys(Context context, ArrayList<Journey> journeys) { }
}
