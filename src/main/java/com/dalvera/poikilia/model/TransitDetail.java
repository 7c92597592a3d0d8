/*
 * Serializable transit part of a step: departure and arrival stops with their names and times, the
 * line, headsign, headway and number of stops.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class TransitDetail implements Serializable{
	public PointItem arrivalStop;
	public PointItem departureStop;
	public String departureTime;
	public String arrivalTime;
	public int headway;
	public Line line;
	public int numStops;
	public String headsign;
	public String arrivalStopName;
	public String departureStopName;
}
