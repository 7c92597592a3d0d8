// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

/**
 * Moves and zooms one MapView. The stand-in moves at once instead of animating.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point);
	}

	/**
	 * Clamps zoomLevel to 1..21 and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.zoomTo(zoomLevel);
	}

	/**
	 * Centres the map on point. A null point leaves the map where it is.
	 */
	public void animateTo(GeoPoint point) {
		if (point != null) {
			mMapView.moveTo(point);
		}
	}

	/**
	 * Like animateTo(GeoPoint), then posts runnable to the map's thread.
	 */
	public void animateTo(GeoPoint point, Runnable runnable) {
		animateTo(point);
		mMapView.post(runnable);
	}
}
