/*
 * Shows each zone of a layer as a centred marker on a Google Maps itemized overlay and, on a tap,
 * offers a dialog that either plays the zone or opens its detail screen. The constructor turns
 * each zone into an OverlayItem whose snippet holds the zone id. onTap reads that id back and
 * passes it, with the layer id stored at construction, to playZone or openZone.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.TourOwnMapActivity;
import com.dalvera.poikilia.ZoneDetailActivity;
import com.dalvera.poikilia.ZonePlayActivity;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;

import java.util.ArrayList;

public class ZonesOverlay extends ItemizedOverlay
{
	public ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Context mContext;

	public String mLayerId;

	public ZonesOverlay(final Drawable defaultMarker,
			final Context context,
			final Layer layer)
	{
		super(boundCenter(defaultMarker));
		mContext = context;
		setLayerId(layer.mId);

		for (Zone zone : layer.mZones) {
			// Degrees become integer microdegrees by scaling and truncating, e.g. 48.8566 gives
			// 48856600.
			final GeoPoint point = new GeoPoint(
					(int) (zone.lat * 1E6),
					(int) (zone.lng * 1E6));
			// The snippet slot carries the zone id rather than display text; onTap depends on
			// this.
			OverlayItem overlayItem = new OverlayItem(point, zone.text,
					zone.id);
			overlayItem.setMarker(boundCenter(defaultMarker));
			addOverlay(overlayItem);
		}
		// With no zones addOverlay never runs, and an unpopulated overlay cannot be drawn.
		populate();
	}

	public void setLayerId(String id) {
		mLayerId = id;
	}

	public void addOverlay(final OverlayItem overlay)
	{
		mOverlays.add(overlay);
		// populate makes ItemizedOverlay reread its items through size and createItem, so it runs
		// after every add.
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

	protected boolean onTap(final int index)
	{
		final OverlayItem item = mOverlays.get(index);
		final String zoneId = item.getSnippet();

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(item.getTitle());
		builder.setIcon(R.drawable.tab_stops_grey);
		builder.setItems(R.array.map_zone_actions, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				// which is the row picked from map_zone_actions: row 0 plays, row 1 opens, and any
				// other row does nothing.
				if (which == 0)
				{
					playZone(zoneId);
				} else if (which == 1)
				{
					openZone(zoneId);
				}
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.dismiss), new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
		return true;
	}

	/**
	 * The cast requires mContext to be a TourOwnMapActivity; the detail screen is started for a
	 * result with request code 0.
	 */
	public void openZone(final String zoneId) {
		final Intent intent = new Intent(mContext, ZoneDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayerId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zoneId);
		((TourOwnMapActivity) mContext).startActivityForResult(intent, 0);
	}

	protected void playZone(final String zoneId) {
		final Intent intent = new Intent(mContext, ZonePlayActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayerId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zoneId);
		// Unlike openZone, no result is awaited here.
		mContext.startActivity(intent);
	}
}
