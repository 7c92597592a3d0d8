/*
 * Serializable point of interest. It holds descriptive and contact text, a category number with
 * its description, a float latitude and longitude, a distance value and an Android Location.
 */
package com.dalvera.poikilia.model;

import android.location.Location;

import java.io.Serializable;

public class Poi implements Serializable {
	
	public String id;
	public String layer;
	public String title;
	public String subtitle;
	public String colour;
	public String description;
	public Integer category;
	public String categoryDesc;
	public String transport;
	public String address;
	public String url;
	public String email;
	public String phone;
	public String openingtimes;
	public float lng;
	public float lat;
	public String thumb;
	public String browse;
	public String updated;
	public String active;
	public double distance;
	public Location point;
}
