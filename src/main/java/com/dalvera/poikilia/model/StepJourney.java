/*
 * Serializable step within a leg. substeps holds nested steps of the same type, and transitDetails
 * carries stop, time and line data.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class StepJourney implements Serializable{
	public TravelMode travelMode;
	public String html_instructions;
	public JourneyItem distance;
	public JourneyItem duration;
	public PointItem startLocation;
	public PointItem endLocation;
	public String polylinePoints;
	public ArrayList<StepJourney> substeps;
	public TransitDetail transitDetails;
}
