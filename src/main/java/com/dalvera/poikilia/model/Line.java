/*
 * Serializable transit line: its colours, names, link, icons, vehicle name and type, and the
 * agencies listed for it.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Line implements Serializable{
	public int color;
	public int textColor;
	public String icon;
	public String name;
	public String shortName;
	public String url;
	public String vehicleName;
	public String vehicleLocalIcon;
	public String vehicleIcon;
	public VehicleType vehicleType;
	public ArrayList<TransitAgency> agencies;
}
