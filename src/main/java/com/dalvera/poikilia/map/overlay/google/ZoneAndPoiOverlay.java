/*
 * Shows the zones and POIs of one layer on a Google map by delegating to a zone overlay and a POI
 * overlay while setting the drawing order itself. The constructor merges only items whose browse
 * flag is "1" into one latitude-sorted array, each entry remembering its list position and kind;
 * draw walks that array and asks the matching sub-overlay to draw one item. Touches and taps go to
 * the zone overlay first and reach the POI overlay only if zones do not claim them.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;

public class ZoneAndPoiOverlay extends Overlay {
        private Layer mLayer;
        PoiLocationOverlay poiOverlay;
        ZoneLocationOverlay zoneOverlay;

        /**
         * Sized for every zone and POI, so items not marked browsable leave null slots that draw
         * skips.
         */
        public Entry[] mIndexes;

        /**
         * index is the item's position in mZones or mPois, isZone picks which list, and y is the
         * latitude sort key.
         */
        private class Entry {
    		float y;
    		int index;
    		boolean isZone;
    	}
        
        
        public ZoneAndPoiOverlay(Context ctx, MapView mapView, Layer layer)
        {
            mLayer = layer;
            poiOverlay = new PoiLocationOverlay(ctx, mapView, layer);
            zoneOverlay = new ZoneLocationOverlay(ctx, mapView, layer);
            
            mIndexes = new Entry[mLayer.mZonesCount + mLayer.mPoisCount];
            
            int i = 0, x = 0;
            for (Zone zone : mLayer.mZones) {
            	if ("1".equals(zone.browse))
            	{
        			mIndexes[i] = new Entry();
        			mIndexes[i].index = x;
        			mIndexes[i].isZone = true;
        			mIndexes[i].y = zone.lat;
        			
        			i++;
            	}
    			// x counts every item, browsable or not, so index matches the list position: zones
    			// A (browse), B (not), C (browse) give entries with index 0 and 2.
    			x++;
    		}
            x = 0;
            for (Poi poi : mLayer.mPois) {
            	if ("1".equals(poi.browse))
            	{
        			mIndexes[i] = new Entry();
        			mIndexes[i].index = x;
        			mIndexes[i].isZone = false;
        			mIndexes[i].y = poi.lat;
        			
        			i++;
            	}
    			x++;
    		}
    		
    			// bubble sort by latitude, empty slots moved to the front
    			int n = mIndexes.length;
    	        for (i = 1; i < n; i++) {
    	            for (int j = n - 1; j >= i; j--) {
    	                if ((mIndexes[j] == null) || ((mIndexes[j - 1].y) > (mIndexes[j].y))) {
    	                    Entry t = mIndexes[j - 1];
    	                    mIndexes[j - 1] = mIndexes[j];
    	                    mIndexes[j] = t;
    	                }
    	            }
    	        }
        }
        
        /**
         * Finds the zone or POI by id and passes its list position, the same numbering as
         * Entry.index, to its sub-overlay to open a balloon or start a bounce; only the first
         * match is used and an unknown id does nothing.
         */
        public void startAnimation(String id, boolean isZone){
        	
        	if (isZone)
        	{
        		for(int i = 0; i < mLayer.mZones.size(); i++)
            	{
            		if (mLayer.mZones.get(i).id.equals(id))
            		{
                		Zone zone = mLayer.mZones.get(i);
                		if (Config.SHOW_MAP_BALLOON) {
                			zoneOverlay.createAndDisplayBalloonOverlay(zone, i);
                		} else {
                			zoneOverlay.startAnimation(i);
                		}
            		}
            		else
            		{
            			continue;
            		}
            		
            		break;
            	}
        	}
        	else
        	{
        		for(int i = 0; i < mLayer.mPois.size(); i++)
            	{
            		if (mLayer.mPois.get(i).id.equals(id))
            		{
                		Poi poi = mLayer.mPois.get(i);
                		if (Config.SHOW_MAP_BALLOON) {
                			poiOverlay.createAndDisplayBalloonOverlay(poi, i);
                		} else {
                			poiOverlay.startAnimation(i);
                		}
            		}
            		else
            		{
            			continue;
            		}
            		
            		break;
            	}
        	}
        	
        	
        }

        @Override
        public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        	// The zone overlay sees the event first; only if it does not consume it do the POI
        	// overlay and then the base overlay get it.
        	if (!zoneOverlay.onTouchEvent(e, mapView))
    		{
        		return poiOverlay.onTouchEvent(e, mapView) || super.onTouchEvent(e, mapView);
    		}
        	else
        	{
        		return true;
        	}
        }
        
        public boolean onTap(GeoPoint p, MapView mapView) {
        {
        	if (zoneOverlay.onTap(p, mapView))
    		{
        		return true;
    		}
        	else if (poiOverlay.onTap(p, mapView))
    		{
        		return true;
    		}
        	return false;
        }
        }   
        
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        	// Walks from the highest latitude down so southern items are painted last, each drawn
        	// by its own sub-overlay with its list position there and the shadow flag passed
        	// through.
        	for(int i=mIndexes.length-1;i>=0;i--)
            {
    			if (mIndexes[i] != null)
    			{
    				int idx = mIndexes[i].index;
                if (mIndexes[i].isZone)
        			{
            			zoneOverlay.drawItem(idx, canvas, mapView, shadow);
        			}
            	else
            	{
            		poiOverlay.drawItem(idx, canvas, mapView, shadow);
            	}
            }
    		}
        }

    
    
}
