// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay.
 */
public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * The marker must have bounds set, relative to the point (see ItemizedOverlay.boundCenter).
	 */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * Returns this item's marker, or null to use the overlay's default. Marker states are not
	 * used by the stand-in, so stateBitset is ignored.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
