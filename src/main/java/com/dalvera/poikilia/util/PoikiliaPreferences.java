/*
 * Saves the recent journeys as one JSON string under a single preference key and reads them back
 * into Journey objects; both sides use the field names from, to, arrive and time.
 */
package com.dalvera.poikilia.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dalvera.poikilia.model.Journey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's own values in the default SharedPreferences.
 */
public class PoikiliaPreferences {

	private static final String JOURNEYS = "journeys";

	/**
	 * The recent journeys in the order they were saved; empty when none is saved.
	 */
	public static ArrayList<Journey> getJourneys(Context context) {
		ArrayList<Journey> journeys = new ArrayList<Journey>();
		try {
			JSONArray array = new JSONArray(PreferenceManager
					.getDefaultSharedPreferences(context).getString(JOURNEYS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Journey journey = new Journey();
				// A missing from, to or arrive throws a JSONException at that element, which ends
				// the reading; the journeys read before it are still returned.
				journey.from = o.getString("from");
				journey.to = o.getString("to");
				journey.arrive = o.getInt("arrive");
				// time is optional and comes back as null when it is absent.
				journey.time = o.optString("time", null);
				journeys.add(journey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return journeys;
	}

	/**
	 * Stores the journeys as a JSON array of {from, to, arrive, time}, keeping their order.
	 */
	public static void setJourneys(Context context, ArrayList<Journey> journeys) {
		JSONArray array = new JSONArray();
		try {
			for (Journey journey : journeys) {
				array.put(new JSONObject().put("from", journey.from).put("to", journey.to)
						.put("arrive", journey.arrive).put("time", journey.time));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// commit writes at once, and it runs even after a JSON error, saving the journeys added
		// before that error.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(JOURNEYS, array.toString()).commit();
	}
}
