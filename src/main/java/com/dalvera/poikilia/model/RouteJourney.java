/*
 * Serializable route result: its legs, warnings, travel mode, northeast and southwest corner
 * points, overview polyline strings, a summary, and figures for vehicles, calories and CO2.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteJourney implements Serializable{
	public ArrayList<LegJourney> legs;
	public ArrayList<String> warnings;
	public TravelMode travel_mode;
	public String copyrights;
	public PointItem northeast;
	public PointItem southwest;
	public ArrayList<String> overview_polyline;
	public String summary;
	public int vehicles;
	public double calories;
	public double co2;
}
