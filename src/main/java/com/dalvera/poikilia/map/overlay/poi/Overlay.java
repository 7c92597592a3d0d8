package com.dalvera.poikilia.map.overlay.poi;

// SKELETON (issue 5): signatures only, to be written.

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.dalvera.poikilia.map.MapView;

import org.osmdroid.ResourceProxy;

public abstract class Overlay {
	public Overlay(Context context) { }
	public Overlay(ResourceProxy proxy) { }
	protected abstract void draw(Canvas canvas, MapView mapView, boolean shadow);
	public boolean onTouchEvent(MotionEvent event, MapView mapView) { return false; }
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) { return false; }
	public void onDetach(MapView mapView) { }
}
