/*
 * Holds the JSON key names for a step's transit details, covering times, headsign, stops, headway,
 * line, agencies, vehicle and stop count. Several constants share one string ("name", "location",
 * "url", "icon"), so each key only picks the right value when it is looked up on the nested object
 * its constant name points to.
 */
package com.dalvera.poikilia.json.schema;

public class TransitDetailSchema {

	public static final String TRANSIT_DETAIL_ARRIVAL_TIME = "arrival_time";
	public static final String TRANSIT_DETAIL_DEPATURE_TIME = "departure_time";
	public static final String TRANSIT_DETAIL_HEAD_SIGN = "headsign";
	public static final String TRANSIT_DETAIL_ARRIVAL_STOP = "arrival_stop";
	/**
	 * Both stops use the same "location" and "name" keys, so they must be read from the
	 * arrival_stop or departure_stop object.
	 */
	public static final String TRANSIT_DETAIL_ARRIVAL_STOP_LOCATION = "location";
	public static final String TRANSIT_DETAIL_ARRIVAL_STOP_NAME = "name";
	public static final String TRANSIT_DETAIL_DEPARTURE_STOP = "departure_stop";
	public static final String TRANSIT_DETAIL_DEPARTURE_STOP_NAME = "name";
	public static final String TRANSIT_DETAIL_DEPARTURE_STOP_LOCATION = "location";
	public static final String TRANSIT_DETAIL_HEADWAY = "headway";
	public static final String TRANSIT_DETAIL_LINE = "line";
	public static final String TRANSIT_DETAIL_LINE_NAME = "name";
	public static final String TRANSIT_DETAIL_LINE_SHORT_NAME = "short_name";
	public static final String TRANSIT_DETAIL_LINE_COLOR = "color";
	public static final String TRANSIT_DETAIL_LINE_AGENCIES = "agencies";
	public static final String TRANSIT_DETAIL_LINE_AGENCY_NAME = "name";
	public static final String TRANSIT_DETAIL_LINE_AGENCY_PHONE = "phone";
	public static final String TRANSIT_DETAIL_LINE_AGENCY_URL = "url";
	/**
	 * Same string as the agency url key; read it from the line object, not an agency object.
	 */
	public static final String TRANSIT_DETAIL_LINE_URL = "url";
	public static final String TRANSIT_DETAIL_LINE_ICON = "icon";
	public static final String TRANSIT_DETAIL_LINE_TEXT_COLOR = "text_color";
	public static final String TRANSIT_DETAIL_LINE_VEHICLE = "vehicle";
	public static final String TRANSIT_DETAIL_LINE_VEHICLE_NAME = "name";
	public static final String TRANSIT_DETAIL_LINE_VEHICLE_TYPE = "type";
	public static final String TRANSIT_DETAIL_LINE_VEHICLE_ICON = "icon";
	public static final String TRANSIT_DETAIL_LINE_VEHICLE_LOCAL_ICON = "local_icon";
	public static final String TRANSIT_DETAIL_NUM_STOPS = "num_stops";

}
