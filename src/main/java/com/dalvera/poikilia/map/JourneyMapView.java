package com.dalvera.poikilia.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

import org.osmdroid.util.BoundingBoxE6;

/**
 * MapView that notifies a listener when the map is panned or zoomed.
 */
public class JourneyMapView extends com.google.android.maps.MapView {

	/**
	 * Pixel width of one tile. MapSize shifts it by the zoom level, so zoom 3 gives 2048 pixels.
	 */
	protected static int mTileSize = 256;
	/**
	 * -1 matches no real zoom level, so the first dispatchDraw always notifies the listener.
	 */
	private int oldZoomLevel = -1;
	private GeoPoint oldCenterGeoPoint;
	BoundingBoxE6 mBoundingBox = null;

	public interface OnPanAndZoomListener {

		void onPanZoom(int zoomLevel);
	}

	private OnPanAndZoomListener mListener;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.maps.MapView#MapView(android.content.Context,
	 * android.util.AttributeSet, int)
	 */
	public JourneyMapView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.MapView#MapView(android.content.Context,
	 * android.util.AttributeSet)
	 */
	public JourneyMapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.MapView#MapView(android.content.Context,
	 * java.lang.String)
	 */
	public JourneyMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public void setOnPanListener(OnPanAndZoomListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// mListener is called without a null check, so setOnPanListener must run before the first
		// touch or draw.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint centerGeoPoint = getMapCenter();
			// No center has been recorded yet, so the first finger lift always notifies.
			if (oldCenterGeoPoint == null) {
				mListener.onPanZoom(oldZoomLevel);
			} else if (oldCenterGeoPoint.getLatitudeE6() != centerGeoPoint
					.getLatitudeE6()
					|| oldCenterGeoPoint.getLongitudeE6() != centerGeoPoint
							.getLongitudeE6()) {
				mListener.onPanZoom(oldZoomLevel); // center has changed.
													// Either through pan or
													// zoom
			}

			oldCenterGeoPoint = getMapCenter();
		}

		return super.onTouchEvent(ev);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getZoomLevel() != oldZoomLevel) {
			// zoom level has changed, either through pan or using buttons
			mListener.onPanZoom(getZoomLevel());
			oldZoomLevel = getZoomLevel();
		}
	}

	public void setZoom(int currentZoom) {
		// Stored first, so the next dispatchDraw sees no change and does not notify the listener
		// for this zoom.
		this.oldZoomLevel = currentZoom;
		this.getController().setZoom(currentZoom);
	}

	public void setBoundingBox(BoundingBoxE6 boundingBox) {
		mBoundingBox = boundingBox;
	}
	
	/**
	 * Determines which zoom level will display this Bounding Box, based on
	 * the span of the currently visible area.
	 * 
	 * @param boundingBox
	 * @return the smaller of the zoom levels required for the latitude and
	 *         longitude spans
	 */
	public int getZoomToBoundingBox(BoundingBoxE6 boundingBox) {

		BoundingBoxE6 currentBox = getBoundingBox();

		double zoomLatitudeSpanE6;
		// Visible span scaled to the max zoom level, halving once per level. A span of 8,000,000
		// at zoom 15 with max 18 gives 1,000,000.
		if (getZoomLevel() == getMaxZoomLevel()) {
			zoomLatitudeSpanE6 = currentBox.getLatitudeSpanE6();
		} else {
			zoomLatitudeSpanE6 = currentBox.getLatitudeSpanE6()
					/ Math.pow(2, getMaxZoomLevel() - getZoomLevel());
		}
		// Levels to step back from max so the box fits. A 3,000,000 span over 1,000,000 gives
		// ceil(log2 3) = 2, so zoom 16. A zero span gives infinity, which casts to
		// Integer.MAX_VALUE.
		double zoom1 = getMaxZoomLevel()
				- Math.ceil(Math.log(boundingBox.getLatitudeSpanE6()
						/ zoomLatitudeSpanE6)
						/ Math.log(2));
		double zoomLongitudeSpanE6;
		if (getZoomLevel() == getMaxZoomLevel()) {
			zoomLongitudeSpanE6 = currentBox.getLongitudeSpanE6();
		} else {
			zoomLongitudeSpanE6 = currentBox.getLongitudeSpanE6()
					/ Math.pow(2, getMaxZoomLevel() - getZoomLevel());
		}
		double zoom2 = getMaxZoomLevel()
				- Math.ceil(Math.log(boundingBox.getLongitudeSpanE6()
						/ zoomLongitudeSpanE6)
						/ Math.log(2));

		// take the smaller value...
		if (zoom1 < zoom2) {
			// The lower level is the wider view, so both spans fit inside it.
			return (int) zoom1;
		} else {
			return (int) zoom2;
		}
	}

	public BoundingBoxE6 getBoundingBox() {
		return getBoundingBox(this.getWidth(), this.getHeight());
	}

	public BoundingBoxE6 getBoundingBox(final int pViewWidth,
			final int pViewHeight) {

		final int world_2 = MapSize(getZoomLevel()) / 2;

		final Rect screenRect = getScreenRect(null);
		// screen rect is centered on 0,0, shift it to world pixel coordinates

		screenRect.offset(world_2, world_2);

		// Screen y grows downward, so top/right give the northeast corner and bottom/left give the
		// southwest corner.
		final GeoPoint neGeoPoint = PixelXYToLatLong(screenRect.right,
				screenRect.top, getZoomLevel(), null);
		final GeoPoint swGeoPoint = PixelXYToLatLong(screenRect.left,
				screenRect.bottom, getZoomLevel(), null);
		return new BoundingBoxE6(neGeoPoint.getLatitudeE6(),
				neGeoPoint.getLongitudeE6(), swGeoPoint.getLatitudeE6(),
				swGeoPoint.getLongitudeE6());
	}

	/**
	 * Optionally pass a Rect into the method to be used instead of
	 * allocating one. This Rect will be modified and returned, so your code can
	 * use this new Rect.
	 */
	public Rect getScreenRect(final Rect reuse) {
		final Rect out = reuse == null ? new Rect() : reuse;
		out.set(getScrollX() - getWidth() / 2, getScrollY() - getHeight() / 2,
				getScrollX() + getWidth() / 2, getScrollY() + getHeight() / 2);
		return out;
	}

	/**
	 * @param levelOfDetail
	 *            a particular zoom level
	 * @return size of the whole map in pixels at specified zoom level
	 */
	public static int MapSize(final int levelOfDetail) {
		// Holds up to level 22 (256 << 22 = 1,073,741,824). From level 23 on, the int overflows.
		return mTileSize << levelOfDetail;
	}

	/**
	 * Converts pixel coordinates to a GeoPoint. The passed GeoPoint is not
	 * used; a new GeoPoint is always returned.
	 * 
	 * @param pixelX
	 *            longitude in pixels where 0 is the left edge and the entire
	 *            map is considered to be 1 unit long.
	 * @param pixelY
	 * @param levelOfDetail
	 *            zoom level where 0 is a 1:1 view and higher numbers are more
	 *            zoomed in
	 * @returns the corresponding GeoPoint
	 */
	public static GeoPoint PixelXYToLatLong(final int pixelX, final int pixelY,
			final int levelOfDetail, GeoPoint reuse) {
		if (reuse == null)
			reuse = new GeoPoint(0, 0);
		final double mapSize = MapSize(levelOfDetail);
		// Clipping keeps x in [-0.5, 0.5), so longitude stays within [-180, 180).
		final double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		final double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);

		// Inverse Mercator: y = 0 gives latitude 0, and y = 0.5 gives about 85.05 degrees.
		final double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2
				* Math.PI))
				/ Math.PI;
		final double longitude = 360 * x;

		// Degrees are scaled to microdegrees for GeoPoint. The cast truncates toward zero.
		return new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
	}

	/**
	 * Clips a number to the specified minimum and maximum values.
	 * 
	 * @param n
	 *            The number to clip.
	 * @param minValue
	 *            Minimum allowable value.
	 * @param maxValue
	 *            Maximum allowable value.
	 * @return The clipped value.
	 */
	private static double Clip(final double n, final double minValue,
			final double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}
}
