// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Draws the user's position, taken from the GPS and network providers, as a blue dot.
 */
public class MyLocationOverlay extends Overlay {
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final float mDotRadius;
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mEnabled;
	private Location mLocation;

	private final LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLocation = location;
			mMapView.postInvalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mDotRadius = 6 * context.getResources().getDisplayMetrics().density;
		mDotPaint.setColor(Color.rgb(30, 110, 230));
		mRimPaint.setColor(Color.WHITE);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(mDotRadius / 3);
	}

	/**
	 * Asks every enabled GPS/network provider for updates and starts from the newest last known
	 * fix among them. Calling it again only registers anew. Returns true if any provider was
	 * registered.
	 */
	public boolean enableMyLocation() {
		mLocationManager.removeUpdates(mListener);
		boolean registered = false;
		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, mListener);
				registered = true;
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
					mLocation = last;
				}
			}
		}
		mEnabled = registered;
		mMapView.postInvalidate();
		return registered;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(mListener);
		mEnabled = false;
		mMapView.postInvalidate();
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	/**
	 * The last fix, or null before the first one.
	 */
	public GeoPoint getMyLocation() {
		if (mLocation == null) {
			return null;
		}
		return new GeoPoint((int) (mLocation.getLatitude() * 1E6), (int) (mLocation.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || !mEnabled || mLocation == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(getMyLocation(), null);
		canvas.drawCircle(point.x, point.y, mDotRadius, mDotPaint);
		canvas.drawCircle(point.x, point.y, mDotRadius, mRimPaint);
	}
}
