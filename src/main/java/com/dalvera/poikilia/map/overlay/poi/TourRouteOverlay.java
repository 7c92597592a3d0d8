/*
 * Draws a layer's route as straight segments joining consecutive points, in the layer's route
 * colour or a default blue, with the line width taken from Config.
 */
package com.dalvera.poikilia.map.overlay.poi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.map.MapView;
import com.dalvera.poikilia.model.Layer;

public class TourRouteOverlay extends Overlay {
    
    private Layer mLayer;

    public TourRouteOverlay(Context context, Layer layer) {
        super(context);
        mLayer = layer;
        paint = new Paint();
        // A null colour string falls back to opaque blue; a non-null one must be in a format
        // Color.parseColor accepts, or it throws IllegalArgumentException.
        if (layer.mRouteColour != null)
        {
            paint.setColor(Color.parseColor(layer.mRouteColour));
        }
        else
        {
            paint.setARGB(255, 10, 10, 255);
        }
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(Config.ROUTE_LINE_WIDTH);
    }
    
    private Paint paint;
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) { 
        MapView.Projection projection = mapView.getProjection();
        
        // No shadow is drawn, and a configured width of 0 or less turns route drawing off.
        if (!shadow && Config.ROUTE_LINE_WIDTH > 0) {
            Point lPoint = null;
            
            for (GeoPoint geopoint: mLayer.mRoute) {
                Point point = new Point();
                // Route points are converted to osmdroid GeoPoints through their microdegree (E6)
                // values so the projection can place them.
                projection.toPixels(new org.osmdroid.util.GeoPoint(geopoint.getLatitudeE6(), geopoint.getLongitudeE6()), point);
                // The first point only seeds lPoint; each later point draws a segment from the one
                // before it, so n points give n-1 segments.
                if (lPoint != null) {
                    canvas.drawLine(lPoint.x, lPoint.y, point.x, point.y, paint);
                }
                lPoint = point;
            }
            
         }
    }

}
