package com.dalvera.poikilia.json.schema;

/**
 * JSON key names read from a route object. Leg keys are kept in LegSchema.
 */
public class RouteSchema {

	public static final String ROUTE_BOUNDS = "bounds";
	public static final String ROUTE_COPYRIGTHS = "copyrights";
	public static final String ROUTE_LEGS = "legs";
	public static final String ROUTE_SUMMARY = "summary";
	public static final String ROUTE_NORTHEAST = "northeast";
	public static final String ROUTE_SOUTHWEST = "southwest";
}
