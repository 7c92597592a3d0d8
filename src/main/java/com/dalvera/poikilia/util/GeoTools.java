/*
 * isLocationInZone checks a fix against a bounding box in degrees, then uses ray casting against
 * the polygon in microdegrees. decode turns an encoded polyline string into GeoPoints in
 * microdegrees.
 */
package com.dalvera.poikilia.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry for zones and routes; points are in microdegrees.
 */
public class GeoTools {

	/**
	 * True when the fix lies in the zone: inside its box (when the box is set), then inside its
	 * polygon (when it has three or more points).
	 */
	public static boolean isLocationInZone(Location l, List<GeoPoint> polygon, float maxLatitude,
			float minLatitude, float maxLongitude, float minLongitude) {
		final double lat = l.getLatitude();
		final double lng = l.getLongitude();
		// A box whose four bounds are all zero counts as unset. With no box and fewer than three
		// points, the fix is never in the zone.
		final boolean hasBox = maxLatitude != 0 || minLatitude != 0 || maxLongitude != 0 || minLongitude != 0;
		if (hasBox && (lat > maxLatitude || lat < minLatitude || lng > maxLongitude || lng < minLongitude)) {
			return false;
		}
		if (polygon == null || polygon.size() < 3) {
			return hasBox;
		}
		// Even-odd ray casting along the latitude of the fix.
		final double y = lat * 1E6;
		final double x = lng * 1E6;
		boolean inside = false;
		// j trails i by one, so each pass tests the edge from vertex j to vertex i; the first pass
		// takes the edge from the last vertex to the first.
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			final double yi = polygon.get(i).getLatitudeE6(), xi = polygon.get(i).getLongitudeE6();
			final double yj = polygon.get(j).getLatitudeE6(), xj = polygon.get(j).getLongitudeE6();
			// An edge counts when it straddles the fix's latitude and crosses it east of the fix;
			// the straddle test also keeps yj - yi from being zero. For an edge from (x 0, y 0) to
			// (x 10, y 10) and a fix at y 5, x 3, the crossing is at x 5, and 3 < 5 flips inside.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * Decodes an encoded polyline (precision 1e5) into its points; empty for null or "".
	 */
	public static List<GeoPoint> decode(String encoded) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		if (encoded == null) {
			return points;
		}
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			// Each point is made of two values, latitude then longitude, each stored as a change
			// from the previous point.
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					// Each character minus 63 carries a 5-bit chunk, lowest chunk first; the 0x20
					// bit set means another chunk follows. A string that ends in the middle of a
					// value makes charAt run past the end and throw.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit marks a negative value, whose remaining bits are inverted: result 3
				// gives ~1 = -2, and result 2 gives 1.
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			// Polyline values are in units of 1e-5 degrees; multiplying by 10 gives the
			// microdegrees GeoPoint takes.
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
		return points;
	}
}
