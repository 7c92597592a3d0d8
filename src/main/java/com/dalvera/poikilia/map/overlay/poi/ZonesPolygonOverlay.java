/*
 * Draws every zone of a layer as a filled polygon on the map, with a border line between
 * consecutive vertices and a ringed marker at each vertex. The constructor reads the colours,
 * stroke width and marker radius from resources once. draw then converts each zone's GeoPoints to
 * osmdroid GeoPoints and projects them to screen pixels through the map's projection. Nothing is
 * drawn on the shadow pass, or while enabled is false.
 */
package com.dalvera.poikilia.map.overlay.poi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.map.MapView;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;

public class ZonesPolygonOverlay extends Overlay {
	
	/**
	 * The draw method reads this layer's mZones on every call, so changes to that list show on the
	 * next redraw.
	 */
	private Layer mLayer;
	private Paint paint;
	private Paint paintFill;
	private Paint backPaint;
	
	public boolean enabled = false;
	/**
	 * This field is static and each constructor sets it again, so all instances share the radius
	 * that was read most recently.
	 */
	private static int markerRadius = 7;
	
	public ZonesPolygonOverlay(Context context, Layer layer) {
		super(context);
		
		mLayer = layer;
		
		backPaint = new Paint();
		// A light grey at alpha 200 of 255, used as the outer disc under each vertex marker.
		backPaint.setARGB(200, 200, 200, 200);
		backPaint.setAntiAlias(true);
		
		paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.trigger_zones_border_color));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(context.getResources().getInteger(R.integer.trigger_zones_border_thickness));
		paint.setFakeBoldText(true);
		
		paintFill = new Paint();
		paintFill.setColor(context.getResources().getColor(R.color.trigger_zones_fill_color));
		paintFill.setStyle(Paint.Style.FILL);
        paintFill.setAntiAlias(true);
        paintFill.setFakeBoldText(true);
		
		markerRadius = context.getResources().getInteger(R.integer.trigger_zones_marker_radius);
	}
	
	@Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        MapView.Projection projection = mapView.getProjection();
        if (!shadow && enabled) {
        	for (Zone zone: mLayer.mZones) {
        		// This holds the previous vertex. It is null only for the first vertex, which
        		// starts the path with moveTo and draws no line.
        		Point lPoint = null;
        		Point point;
        		
        		Path path = new Path();
        		path.reset();
        		for(GeoPoint geo: zone.mPolygon) {
                	point = new Point();
                	projection.toPixels(new org.osmdroid.util.GeoPoint(geo.getLatitudeE6(), geo.getLongitudeE6()), point);
                	
                	if (lPoint != null) {
                		canvas.drawLine(lPoint.x, lPoint.y, point.x, point.y, paint);
                		path.lineTo(point.x, point.y);
                	} else {
                		path.moveTo(point.x, point.y);
                	}
        
                	// The square has a side of 2 * markerRadius and is centred on the vertex. For
                	// example, with a radius of 7 at (100, 50) it spans 93,43 to 107,57.
                	RectF oval = new RectF(point.x - markerRadius, point.y - markerRadius, point.x + markerRadius, point.y + markerRadius);
                	canvas.drawOval(oval, backPaint);
                	
                	// Shrinking the square by 2 on each side (to 95,45 to 105,55 in the example)
                	// and filling it with the border paint leaves a 2-pixel grey ring around the
                	// marker.
                	oval.inset(2, 2);
                    canvas.drawOval(oval, paint);
                	
                	lPoint = point;
                }
        		// The fill is drawn after the border lines and markers, so it lies on top of them
        		// where they overlap.
        		canvas.drawPath(path, paintFill);
        	}
        }
    }
}
