/*
 * Holds the JSON key names for one step, including its travel mode, instructions, transit details
 * and sub-steps; distance, duration and location keys match those in LegSchema.
 */
package com.dalvera.poikilia.json.schema;

public class StepSchema {

	public static final String STEP_TRANSIT_DETAILS = "transit_details";
	public static final String STEP_DURATION = "duration";
	public static final String STEP_DISTANCE = "distance";
	public static final String STEP_START_LOCATION = "start_location";
	public static final String STEP_END_LOCATION = "end_location";
	public static final String STEP_TRAVEL_MODE = "travel_mode";
	public static final String STEP_HTML_INSTRUCTIONS = "html_instructions";
	public static final String STEP_SUB_STEPS = "sub_steps";
	
}
