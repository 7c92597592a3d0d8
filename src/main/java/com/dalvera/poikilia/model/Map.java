/*
 * Serializable entry for one map of a layer: name, update string, zoom, width, height and a
 * default flag that starts false.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class Map implements Serializable {
	public String mName;
	public String mUpdated;
	public int mZoom;
	public int mWidth;
	public int mHeight;
	public boolean mDefault = false;
}
