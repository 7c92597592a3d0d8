/*
 * Holds one tour's markers in a list and hands them to ItemizedOverlay, which reads the count
 * through size() and each item through createItem(). addOverlay calls populate after every add, so
 * the overlay's cached items stay in step with the list.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay with the markers of one tour, as on the tour's location tab.
 */
public class TourOverlay extends ItemizedOverlay<OverlayItem>
{
	public ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Context mContext;

	public TourOverlay(final Drawable defaultMarker, final Context context)
	{
		// boundCenter puts the middle of the marker drawable on the item's point.
		super(boundCenter(defaultMarker));
		mContext = context;
	}

	public void addOverlay(final OverlayItem overlay)
	{
		mOverlays.add(overlay);
		// populate() makes ItemizedOverlay re-read size() and createItem().
		populate();
	}

	protected OverlayItem createItem(final int index)
	{
		return mOverlays.get(index);
	}

	public int size()
	{
		return mOverlays.size();
	}
}
