/*
 * For each zone of the layer, each normal draw pass projects the polygon's geo points to screen
 * pixels. It then draws a line from each vertex to the one before, a marker at each vertex, and
 * finally fills the polygon path. Nothing is painted in the shadow pass or while enabled is false.
 * The layer's zone list is read again on every draw, so changes to it show on the next redraw.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;

/**
 * Draws every zone outline of one layer on the Google map, as the own map's ZonesPolygonOverlay
 * does: each edge as a line, a two-ring marker at each vertex, then the polygon fill.
 */
public class ZonesPolygonOverlay extends Overlay {

	private Layer mLayer;
	private Paint paint;
	private Paint paintFill;
	private Paint backPaint;
	private int markerRadius;

	/**
	 * Nothing is drawn until this is set to true.
	 */
	public boolean enabled = false;

	public ZonesPolygonOverlay(Context context, Layer layer) {
		mLayer = layer;

		backPaint = new Paint();
		// A light grey, mostly opaque disc that sits under each vertex marker.
		backPaint.setARGB(200, 200, 200, 200);
		backPaint.setAntiAlias(true);

		paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.trigger_zones_border_color));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(context.getResources().getInteger(R.integer.trigger_zones_border_thickness));

		paintFill = new Paint();
		paintFill.setColor(context.getResources().getColor(R.color.trigger_zones_fill_color));
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setAntiAlias(true);

		markerRadius = context.getResources().getInteger(R.integer.trigger_zones_marker_radius);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && enabled) {
			Projection projection = mapView.getProjection();
			for (Zone zone : mLayer.mZones) {
				Point lPoint = null;
				Path path = new Path();
				for (GeoPoint geo : zone.mPolygon) {
					Point point = projection.toPixels(geo, null);
					// The first vertex only starts the path. Lines join each vertex to the
					// previous one, so no line is stroked from the last vertex back to the first,
					// but drawPath fills the shape as if it were closed.
					if (lPoint != null) {
						canvas.drawLine(lPoint.x, lPoint.y, point.x, point.y, paint);
						path.lineTo(point.x, point.y);
					} else {
						path.moveTo(point.x, point.y);
					}
					// Each marker is an oval of radius markerRadius in the back paint, then the
					// same oval inset by 2 px in the border paint. For example, a radius of 6
					// gives a 12 px grey disc with an 8 px coloured disc inside it.
					RectF oval = new RectF(point.x - markerRadius, point.y - markerRadius, point.x + markerRadius, point.y + markerRadius);
					canvas.drawOval(oval, backPaint);
					oval.inset(2, 2);
					canvas.drawOval(oval, paint);
					lPoint = point;
				}
				// The fill is drawn after the lines and markers, so it lies on top of them; the
				// alpha of the fill colour decides how much of them shows through.
				canvas.drawPath(path, paintFill);
			}
		}
	}
}
