/*
 * Abstract base for drawing over the own map. Subclasses implement draw, and the map calls
 * onManagedDraw once per frame plus the touch, tap and detach hooks, whose defaults do nothing and
 * pass events on. The constructors accept either a context or an osmdroid resource proxy but keep
 * neither.
 */
package com.dalvera.poikilia.map.overlay.poi;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.dalvera.poikilia.map.MapView;

import org.osmdroid.ResourceProxy;

/**
 * Base of everything drawn over the own tile map. The map draws its overlays in list order and
 * hands touches and single taps to them last one first.
 */
public abstract class Overlay {

	public Overlay(Context ctx) {
	}

	public Overlay(ResourceProxy pResourceProxy) {
	}

	protected abstract void draw(Canvas c, MapView mapView, boolean shadow);

	/**
	 * Called by the map for each frame: the shadow pass, then the normal pass.
	 */
	public void onManagedDraw(Canvas c, MapView mapView) {
		draw(c, mapView, true);
		draw(c, mapView, false);
	}

	/**
	 * Returns true when the event is consumed; the map then does not pan.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Returns true when the tap is handled; overlays below then do not see it.
	 */
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Called when the map leaves the window.
	 */
	public void onDetach(MapView mapView) {
	}
}
