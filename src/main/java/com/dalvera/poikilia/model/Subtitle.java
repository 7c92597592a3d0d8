package com.dalvera.poikilia.model;

/**
 * Timed caption; size and alignment are kept as the raw strings given.
 */
public class Subtitle {
	public String mInfo;
	public double mTime;
	public double mDuration;
	public String mSize;
	public String mHalign;
	public String mValign;
}
