// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over a MapView. The MapView draws its overlays in list order, first with
 * shadow true and then with shadow false, and hands touches and taps to them in reverse order.
 */
public abstract class Overlay {

	public Overlay() {
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true to have the map drawn again right away, e.g. while an animation runs.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * Returns true when the event is consumed; the map then neither pans nor reports a tap.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Returns true when the tap is handled; later overlays then do not see it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
