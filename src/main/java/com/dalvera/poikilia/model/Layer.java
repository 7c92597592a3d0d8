/*
 * Serializable model of one map layer: its metadata, bounds, pricing and sharing text, together
 * with its zones, points of interest, maps, route and file map. The lookup methods scan a list in
 * order and return the first item whose id equals the given id, or null if none does.
 * getCenterLayer derives the centre from the minlat, maxlat, minlng and maxlng bounds.
 */
package com.dalvera.poikilia.model;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class Layer implements Serializable{
	
	public String image;
	public String introtext;
	public float lng;
	public float lat;
	public String flickrgroup;
	public String flickrname;
	public String updated;
	public float minlat;
	public float maxlat;
	public float minlng;
	public float maxlng;

	public float minLongitude;
	public float maxLongitude;
	public float minLatitude;
	public float maxLatitude;
	
	public String mId;
	public String mPid;
	public String mTitle;
	public String mInfo;
	public String mDescription;
	public Calendar mTime;
	public Integer mZonesCount;

	public String mRouteColour;
	public String mPrice = "BUY";
	public String mCurrency = "£";
	public boolean mOwned;
	public boolean mPay;
	public String mMarketId;
	public String mAdUrl;
	public String mAdAction;

	public String sharefacebooktext;
	public String sharefacebookname;
	public String sharefacebookcaption;
	public String sharefacebookdescription;
	public String sharefacebooklink;
	public String sharetwittertext;
	public String sharetwitterfooter;
	public String shareemailsubject;
	public String shareemailtext;
	
	public static final int EMPTY = 0;
	public static final int FULL = 1;
	public static final int HALF = 2;
	
	public int mDownloadState;
	public boolean mAdShown = false;
	
	public List<Zone> mZones;
	public List<Map> mMaps = new ArrayList<Map>();
	public Integer mPoisCount;
	public List<Poi> mPois;
	public List<GeoPoint> mRoute = new ArrayList<GeoPoint>();
	
	public boolean mZonesParsed;
	public boolean mPoisParsed;
	
	public LinkedHashMap<String, FileItem> mFileMap = new LinkedHashMap<String, FileItem>();
	
	public int registered = 0;
	
	public Layer() {
		mZones = new ArrayList<Zone>(0);
		mPois = new ArrayList<Poi>(0);
	}
	
	/**
	 * Unlike the no-argument constructor, this one leaves mZones and mPois null. They must be
	 * assigned before getZone(String) or getPoi is called.
	 */
	public Layer(String title) {
		mTitle = title;
	}
	
	/**
	 * zoneId must not be null because equals is called on it. A zone whose id is null never
	 * matches.
	 */
	public Zone getZone(String zoneId) {
		for (Zone zone: mZones) {
			if (zoneId.equals(zone.id)) {
				return zone;
			}
		}
		return null;
	}
	
	/**
	 * This searches the given list rather than mZones. A null list returns null.
	 */
	public Zone getZone(String zoneId, final List<Zone> zones) {
		if (zones != null) {
			for (Zone zone: zones) {
				if (zoneId.equals(zone.id)) {
					return zone;
				}
			}
		}
		return null;
	}
	
	public Poi getPoi(String poiId) {
		for (Poi poi: mPois) {
			if (poiId.equals(poi.id)) {
				return poi;
			}
		}
		
		return null;
	}
	
	public GeoPoint getCenterLayer() {
		// Takes the midpoint of each bound pair, scales it to microdegrees and truncates it. For
		// example, minlat 51.0 and maxlat 52.0 give 52.0 + (51.0 - 52.0) / 2 = 51.5, which becomes
		// 51500000.
		return new GeoPoint((int)((maxlat + ((minlat - maxlat)/2))*1E6F), (int)((maxlng + ((minlng - maxlng)/2))*1E6F));
	}
}
