/*
 * Serializable leg of a route: its ordered steps, start and end points and addresses, duration and
 * distance as text and value pairs, and departure and arrival times as strings.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LegJourney implements Serializable{
	public ArrayList<StepJourney> steps;
	public PointItem startLocation;
	public PointItem endLocation;
	public JourneyItem duration;
	public JourneyItem distance;
	public String startAddress;
	public String endAddress;
	public String departureTime;
	public String arrivalTime;
}
