/*
 * Draws the shared projects route from LayersTree.mProjectsRoute as straight segments between
 * consecutive projected points. It draws only on the non-shadow pass, and only when no pid is set,
 * projects exist and Config.ROUTE_LINE_WIDTH is above zero. Taps pass through to other overlays.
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
import com.dalvera.poikilia.LayersTree;
import com.dalvera.poikilia.R;

public class ProjectRouteOverlay extends Overlay {
	
	private String pid;
	private Paint paint = new Paint();
	
	public ProjectRouteOverlay(Context context) {
		paint.setColor(context.getResources().getColor(R.color.projects_route_color));
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		// The width comes from a string resource. A non-numeric value throws NumberFormatException
		// here.
		paint.setStrokeWidth(Float.parseFloat(context.getString(R.string.projects_route_line_width)));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point lPoint = null;
		Projection projection = mapView.getProjection();
		if (this.pid == null && LayersTree.getProjects() != null && LayersTree.mProjectsRoute != null && !shadow) {
			if(Config.ROUTE_LINE_WIDTH > 0f)
			{
				for (GeoPoint geopoint : LayersTree.mProjectsRoute) {
					if (geopoint != null) {
						Point point = new Point();
						projection.toPixels(geopoint, point);
						// A null entry breaks the line, e.g. A, B, null, C draws only A–B and C
						// starts a new run.
						if (lPoint != null) {
							canvas.drawLine(lPoint.x, lPoint.y, point.x, point.y, paint);
						}
						lPoint = point;
					}
					else {
						lPoint = null;
					}
				}
			}
		}
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		// Returning false leaves every tap to the other overlays.
		return false;
	}
	
	/**
	 * Any non-null pid turns route drawing off.
	 */
	public void setPid(String pid) {
		this.pid = pid;
	}

}
