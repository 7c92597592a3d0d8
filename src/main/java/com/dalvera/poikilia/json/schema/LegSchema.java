/*
 * Holds the JSON key names for reading one route leg, including its distance, duration, arrival
 * and departure times, start and end locations and addresses, and its steps.
 */
package com.dalvera.poikilia.json.schema;

public class LegSchema {

	public static final String LEG_DISTANCE = "distance";
	public static final String LEG_DURATION = "duration";
	public static final String LEG_ARRIVAL_TIME = "arrival_time";
	public static final String LEG_DEPATURE_TIME = "departure_time";
	public static final String LEG_START_LOCATION = "start_location";
	public static final String LEG_START_ADDRESS = "start_address";
	public static final String LEG_END_LOCATION = "end_location";
	public static final String LEG_END_ADDRESS = "end_address";
	public static final String LEG_STEPS = "steps";
}
