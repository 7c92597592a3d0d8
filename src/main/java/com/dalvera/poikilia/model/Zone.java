/*
 * Serializable zone within a layer: its text and media links, a bounding box, a list of polygon
 * vertices that ZonesPolygonOverlay draws in list order, and lists of image, audio and video
 * FileItems and of Subtitles. The polygon and media lists start empty rather than null, so callers
 * can iterate over them without a null check.
 */
package com.dalvera.poikilia.model;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Zone implements Serializable {
	
	public String id;
	public String layer;
	public String title2;
	public String text;
	public String description;
	public String thumb;
	public String browse;
	public String file;
	public String colour;
	public float lng;
	public float lat;
	public float minLongitude;
	public float maxLongitude;
	public float minLatitude;
	public float maxLatitude;
	public List<GeoPoint> mPolygon = new ArrayList<GeoPoint>();
	public String videosUrl;
	public String audiosUrl;
	public String imagesUrl;
	public String updated;
	public String webUrl;
	public String webUrlOrientation;
	public String duration;
	public String distance;
	public boolean pay;
	/**
	 * This defaults to true, whereas the three web flags below start false.
	 */
	public boolean showDetails = true;
	public String mPrefix;
	public String webHtml;
	
	public List<FileItem> mImages = new ArrayList<FileItem>();
	public List<FileItem> mAudios = new ArrayList<FileItem>();
	public List<FileItem> mVideos = new ArrayList<FileItem>();
	public List<Subtitle> mSubTitles = new ArrayList<Subtitle>();
	public boolean webUrlUsed = false;
	public boolean webUrlParams = false;
	public boolean webUrlNavBar = false;
}
