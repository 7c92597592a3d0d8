// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of markers. Subclasses supply the items through size() and createItem(int) and call
 * populate() after every change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	/**
	 * defaultMarker is used for items without their own marker; its bounds must be set.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the drawable's centre sits on the point.
	 */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	/**
	 * Sets the bounds so the middle of the drawable's bottom edge sits on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	/**
	 * Reads the items again through size() and createItem(int).
	 */
	protected final void populate() {
		mItems.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			mItems.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Called for a tap on the marker of item index. Returns true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// In this stub the shadow pass draws nothing, whereas the Maps add-on's ItemizedOverlay
		// draws a shadow of each marker in that pass.
		if (shadow) {
			return;
		}
		Point point = new Point();
		// Later items are drawn over earlier ones.
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), point);
			Drawable marker = getMarker(item);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Hands a tap on a marker to onTap(int) for the topmost item hit, and returns its answer. A
	 * tap on no marker returns false.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Point point = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), point);
			if (getMarker(mItems.get(i)).getBounds().contains(tap.x - point.x, tap.y - point.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	private Drawable getMarker(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}
}
