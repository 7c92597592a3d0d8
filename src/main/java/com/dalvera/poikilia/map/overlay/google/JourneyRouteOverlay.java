/*
 * Draws the route of the first leg of a journey as red straight-line segments on a Google map. On
 * each non-shadow pass, each step's encoded polyline is decoded by GeoTools.decode into GeoPoints.
 * Each point is projected to screen pixels and joined to the point before it in the same step. The
 * overlay never takes taps.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.util.GeoTools;

import java.util.List;

public class JourneyRouteOverlay extends Overlay {

	private RouteJourney mRouteJourney;

	private Paint paint;

	public JourneyRouteOverlay( Context ctx, RouteJourney routeJourney ) {
		mRouteJourney = routeJourney;

		paint = new Paint();
		paint.setARGB( 255, 255, 10, 10 );
		paint.setAntiAlias( true );
		paint.setFakeBoldText( true );
		paint.setStrokeWidth( Config.JOURNEY_ROUTE_LINE_WIDTH );
	}

	@Override
	public void draw( Canvas canvas, MapView mapView, boolean shadow ) {
		Projection projection = mapView.getProjection();
		// Nothing is drawn on the shadow pass, and nothing at all when the configured line width
		// is zero or less.
		if ( shadow == false && Config.JOURNEY_ROUTE_LINE_WIDTH > 0.0f ) {
			// Only the first leg is drawn; any later legs are ignored.
			LegJourney leg = mRouteJourney.legs.get( 0 );
			Point point;
			Point lPoint;
			for ( StepJourney step : leg.steps ) {
				List<GeoPoint> routePoints = GeoTools.decode( step.polylinePoints );

				// Clearing the previous point per step means the last point of one step is never
				// joined to the first point of the next.
				lPoint = null;
				for ( GeoPoint routePoint : routePoints ) {
					// A fresh Point is needed each time because lPoint keeps a reference to the
					// previous one.
					point = new Point();

					projection.toPixels( routePoint, point );

					if ( lPoint != null ) {
						canvas.drawLine( lPoint.x, lPoint.y, point.x, point.y,
								paint );
					}
					lPoint = point;
				}
			}
		}
		super.draw( canvas, mapView, shadow );
	}

	@Override
	public boolean onTap( GeoPoint p, MapView mapView ) {

		// Returning false lets the tap pass on to other overlays.
		return false;
	}

}
