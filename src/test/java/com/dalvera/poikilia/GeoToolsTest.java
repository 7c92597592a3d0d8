/*
 * Checks that GeoTools.isLocationInZone passes a fix only when it lies inside the box 55.0..56.0,
 * -4.0..-3.0 and, if a polygon is given, also inside that polygon. Each test builds a GPS Location
 * through inZone and checks the answer against a right triangle whose hypotenuse runs from (56,
 * -4) to (55, -3).
 */
package com.dalvera.poikilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dalvera.poikilia.util.GeoTools;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The zone test that GPS triggering rests on: the box rules out a fix first, then the polygon
 * decides; without a polygon the box alone decides.
 */
@RunWith(PoikiliaTestRunner.class)
public class GeoToolsTest {
	// A triangle with its right angle at the south-west corner of the box 55.0..56.0, -4.0..-3.0.
	private static final List<GeoPoint> TRIANGLE = Arrays.asList(new GeoPoint(55000000, -4000000),
			new GeoPoint(56000000, -4000000), new GeoPoint(55000000, -3000000));

	/**
	 * Builds a Location from plain degrees and always tests it against the same box, passed as
	 * 56.0, 55.0, -3.0, -4.0: the larger latitude first, then the larger longitude.
	 */
	private static boolean inZone(double lat, double lng, List<GeoPoint> polygon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return GeoTools.isLocationInZone(l, polygon, 56.0f, 55.0f, -3.0f, -4.0f);
	}

	@Test
	public void aFixInsideThePolygonIsInTheZone() {
		// The fix is 0.2 north and 0.2 east of the right-angle corner, so 0.2 + 0.2 = 0.4 < 1,
		// which puts it on the triangle's side of the hypotenuse.
		assertTrue(inZone(55.2, -3.8, TRIANGLE));
	}

	@Test
	public void aFixInTheBoxButOutsideThePolygonIsNot() {
		// The fix is inside the box, but 0.9 + 0.9 = 1.8 > 1, so it lies beyond the hypotenuse and
		// the polygon rejects it.
		assertFalse(inZone(55.9, -3.1, TRIANGLE));
	}

	@Test
	public void aFixOutsideTheBoxIsNot() {
		// A longitude of -4.5 is west of the box's -4.0 edge, so the fix fails before the polygon
		// is looked at.
		assertFalse(inZone(55.2, -4.5, TRIANGLE));
	}

	@Test
	public void withoutAPolygonTheBoxDecides() {
		// With an empty polygon list, the fix at (55.9, -3.1) that the triangle rejected now
		// passes on the box alone.
		assertTrue(inZone(55.9, -3.1, new ArrayList<GeoPoint>()));
		assertFalse(inZone(56.5, -3.1, new ArrayList<GeoPoint>()));
	}
}
