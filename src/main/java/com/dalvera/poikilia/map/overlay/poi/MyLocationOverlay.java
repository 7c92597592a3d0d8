package com.dalvera.poikilia.map.overlay.poi;

// SKELETON (issue 5): signatures only, to be written.

import android.content.Context;
import android.graphics.Canvas;

import com.dalvera.poikilia.map.MapView;

import org.osmdroid.util.GeoPoint;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) { super(context); }
	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) { }
	public boolean enableMyLocation() { return false; }
	public void disableMyLocation() { }
	public boolean isMyLocationEnabled() { return false; }
	public GeoPoint getMyLocation() { return null; }
}
