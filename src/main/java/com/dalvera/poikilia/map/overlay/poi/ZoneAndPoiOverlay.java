/*
 * Combines a zone overlay and a POI overlay for one layer, drawing their items interleaved by
 * latitude and routing touch input to the zone overlay before the POI overlay. The constructor
 * builds mIndexes, one Entry per browsable item, and sorts it once by latitude. draw walks
 * mIndexes from the end, so items with larger latitude are drawn first and lower ones are painted
 * on top.
 */
package com.dalvera.poikilia.map.overlay.poi;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.map.MapView;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;

public class ZoneAndPoiOverlay extends Overlay {

	/**
	 * Overlay with both Zone and POIs.
	 */
	
	
	public Entry mIndexes[];

	PoiLocationOverlay poiOverlay;
	ZoneLocationOverlay zoneOverlay;
	private Layer mLayer;
	
	public ZoneAndPoiOverlay(Context ctx, MapView mapView, Layer layer) {
		super(ctx);
		mLayer = layer;
		poiOverlay = new PoiLocationOverlay(ctx, mapView, layer);
		zoneOverlay = new ZoneLocationOverlay(ctx, mapView, layer);
		//order poi and zone depends on y
		mIndexes = new Entry[mLayer.mZonesCount+mLayer.mPoisCount];
		int i = 0;
		int idx = 0;
		for (Zone zone : mLayer.mZones) {
			if ("1".equals(zone.browse)) {
				mIndexes[i] = new Entry();
				// index is the item's position in the full zone list, and skipped items are
				// counted too.
				mIndexes[i].index = idx;
				mIndexes[i].isZone = true;
				mIndexes[i].y = zone.lat;
				i++;
			}
			idx++;
		}

		idx = 0;
		for (Poi poi : mLayer.mPois) {
			if ("1".equals(poi.browse)) {
				mIndexes[i] = new Entry();
				mIndexes[i].index = idx;
				mIndexes[i].isZone = false;
				mIndexes[i].y = poi.lat;
				i++;
			}
			idx++;
		}

		// sort
		int l = mIndexes.length;
		// Bubble sort into ascending y that treats a null slot as smaller than any entry, so
		// unused slots end up at the front; e.g. [lat 5, lat 2, null] becomes [null, 2, 5].
		for (i = 1; i < l; i++) {
			int j = l - 1;
			for (; j >= i; j--) {
				if (mIndexes[j] == null
						|| mIndexes[j - 1].y > mIndexes[j].y) {
					Entry tmp = mIndexes[j - 1];
					mIndexes[j - 1] = mIndexes[j];
					mIndexes[j] = tmp;
				}
			}
		}
		

	}

	
	public void startAnimation(String id, boolean isZone) {
		if (isZone) {
			// Finds the first item with the given id and passes on its position in the full list.
			// With Config.SHOW_MAP_BALLOON set, a balloon is shown; otherwise the item animates.
			// An unknown id does nothing.
			for (int i = 0; i < mLayer.mZones.size(); i++) {
				Zone zone = mLayer.mZones.get(i);
				if (zone.id.equals(id)) {
					zone = mLayer.mZones.get(i);
					if (Config.SHOW_MAP_BALLOON) {
						zoneOverlay.createAndDisplayBalloonOverlay(zone, i);
					}
					else {
						zoneOverlay.startAnimation(i);
					}
					return;
				}
			}
		} else {
			Poi poi;
			for (int i = 0; i <mLayer.mPois.size(); i++) {
				poi = mLayer.mPois.get(i);
				if (poi.id.equals(id)) {
					if (Config.SHOW_MAP_BALLOON) {
						poiOverlay.createAndDisplayBalloonOverlay(poi, i);
					}
					else {
						poiOverlay.startAnimation(i);
					}
					break;
				}
			}
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {

		// Zones get the first chance at each event, and POIs only see events that zones did not
		// consume.
		if (zoneOverlay.onTouchEvent(e, mapView)) {
			return true;
		}
		
		if (poiOverlay.onTouchEvent(e, mapView)) {
			return true;
		}

		// did no one handle this event?
		return super.onTouchEvent(e, mapView);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {

		if (zoneOverlay.onSingleTapUp(e, mapView)) {
			return true;
		}
		
		if (poiOverlay.onSingleTapUp(e, mapView)) {
			return true;
		}

		// Unlike onTouchEvent, a tap that neither child handles is not passed to the superclass.
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		int length = mIndexes.length;
		// Reverse order draws larger latitudes first, so items further south are painted over
		// those to the north; null slots are skipped.
		for (int i = length-1; i >= 0; i--) {
			if (mIndexes[i] != null) {
				int index = mIndexes[i].index;
				if (mIndexes[i].isZone) {
					zoneOverlay.drawItem(index, canvas, mapView, shadow);
				} else {
					poiOverlay.drawItem(index, canvas, mapView, shadow);
				}
				
			}
		}

			
	}

	/**
	 * One drawable item: its list position, its latitude as the sort key, and which child overlay
	 * draws it.
	 */
	private class Entry {
		int index;
		float y;
		boolean isZone;
	}
}
