/*
 * Draws a layer's route as straight segments joining its points in order, in the layer's route
 * colour or a default blue, and leaves taps to other overlays.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.model.Layer;

public class TourRouteOverlay extends Overlay {
	private Layer mLayer;
	private Paint paint;
	public TourRouteOverlay(Layer layer) {
		mLayer = layer;
		paint = new Paint();
		if (layer.mRouteColour != null) {
			// The colour string is parsed by Color.parseColor, for example "#FF0000" for red.
			paint.setColor(Color.parseColor(layer.mRouteColour));
		} else {
			paint.setARGB(255, 10, 10, 255);
		}
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setStrokeWidth(Config.ROUTE_LINE_WIDTH);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();

		if (shadow == false) {
			// A configured width of zero or less turns route drawing off.
			if (Config.ROUTE_LINE_WIDTH > 0) {
				Point lPoint = null;
				for (GeoPoint geopoint : mLayer.mRoute) {
					Point point = new Point();
					projection.toPixels(geopoint, point);
					
					// The first point only sets the start, so a route with fewer than two points
					// draws nothing.
					if (lPoint != null) {
						canvas.drawLine(lPoint.x, lPoint.y, point.x, point.y, paint);
					}
					
					lPoint = point;
				}
			}
		}

		super.draw(canvas, mapView, shadow);
	}
	
	//-- Taps on the route are not handled --//
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Returning false lets the tap go on to other overlays.
		boolean ret = false;
		
		return ret;
	}
}
