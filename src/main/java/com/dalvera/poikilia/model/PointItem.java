/*
 * Serializable latitude and longitude pair, held as doubles.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class PointItem implements Serializable{
	public double lat;
	public double lng;
}
