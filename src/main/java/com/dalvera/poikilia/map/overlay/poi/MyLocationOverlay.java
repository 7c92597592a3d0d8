/*
 * Registers itself as a LocationListener with the system LocationManager for GPS and network,
 * keeps the newest fix in mLocation, and asks the map to redraw when the fix or the enabled state
 * changes. The draw pass turns that fix into a pixel through the map's projection and centres the
 * dot bitmap on it. Nothing shows until enableMyLocation has registered a provider and a fix
 * exists. disableMyLocation stops the updates but keeps the last fix.
 */
package com.dalvera.poikilia.map.overlay.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalvera.poikilia.R;
import com.dalvera.poikilia.map.MapView;

import org.osmdroid.util.GeoPoint;

/**
 * Follows the user's position from the GPS and network providers and draws it as a dot on the
 * own map.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Bitmap mDot;
	private boolean mEnabled = false;
	/**
	 * The latest fix, or null before the first one.
	 */
	private Location mLocation;

	public MyLocationOverlay(Context ctx, MapView mapView) {
		super(ctx);
		mMapView = mapView;
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		mDot = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.tracking_dot);
	}

	/**
	 * Registers for updates from every enabled GPS or network provider, starting from their last
	 * known fix. Calling it again registers anew. Returns true if any provider was registered.
	 */
	public boolean enableMyLocation() {
		// Removing first means a repeated call never leaves duplicate registrations, and a
		// provider switched off since the last call is dropped.
		mLocationManager.removeUpdates(this);
		mEnabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				// A minimum time and distance of zero ask for every update the provider delivers.
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				mEnabled = true;
				Location last = mLocationManager.getLastKnownLocation(provider);
				// A last-known fix replaces the current one only if it is newer, so with both
				// providers on, the more recent of the two wins; for example, a network fix from
				// 10 s ago beats a GPS fix from 5 min ago.
				if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
					mLocation = last;
				}
			}
		}
		// postInvalidate asks for the redraw in a way that works from any thread.
		mMapView.postInvalidate();
		return mEnabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
		mEnabled = false;
		mMapView.postInvalidate();
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	public GeoPoint getMyLocation() {
		return mLocation != null ? new GeoPoint(mLocation) : null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each callback replaces the fix whatever its provider or accuracy.
		mLocation = location;
		mMapView.postInvalidate();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		if (!shadow && mEnabled && mLocation != null) {
			Point p = mapView.getProjection().toPixels(getMyLocation(), null);
			// Subtracting half the bitmap's width and height puts the dot's centre on the
			// projected point.
			c.drawBitmap(mDot, p.x - mDot.getWidth() / 2, p.y - mDot.getHeight() / 2, null);
		}
	}
}
