// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between GeoPoints and pixels of the MapView, measured from its top-left corner.
 */
public interface Projection {

	/**
	 * Fills out (a new Point if null) with the pixel of point and returns it.
	 */
	Point toPixels(GeoPoint point, Point out);

	GeoPoint fromPixels(int x, int y);
}
