/*
 * Serializable subtitle entry: the text, its time and duration as doubles, and size and alignment
 * strings.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class Subtitle implements Serializable {
	public String mInfo;
	public double mTime;
	public double mDuration;
	public String mSize;
	public String mHalign;
	public String mValign;
}
