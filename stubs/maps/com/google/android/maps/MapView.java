// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A map on a plain background with overlays drawn over it and child views pinned to GeoPoints.
 * The centre and zoom (1..21) are kept as state; pixels follow Web Mercator with a world of
 * 256 * 2^zoom pixels, measured from the view's top-left corner with the centre in the middle of
 * the view. The map pans by dragging and never scrolls the View itself, so getScrollX/Y stay 0.
 */
public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int MAP_COLOUR = Color.rgb(236, 232, 220);
	private static final int SATELLITE_COLOUR = Color.rgb(60, 74, 62);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new MercatorProjection();
	private final int mTouchSlop;

	/**
	 * The centre as a fraction of the world: x 0..1 from longitude -180 eastwards, y 0..1 from
	 * the north edge southwards.
	 */
	private double mCenterX = 0.5;
	private double mCenterY = 0.5;
	private int mZoom = MIN_ZOOM;
	private boolean mSatellite;
	private ZoomControls mZoomControls;

	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	private boolean mDragging;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The API key is not needed, since no tiles are fetched.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/**
	 * Shows or removes +/- buttons at the bottom centre that zoom one level.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					zoomTo(mZoom + 1);
				}
			});
			mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					zoomTo(mZoom - 1);
				}
			});
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
			params.mode = LayoutParams.MODE_VIEW;
			addView(mZoomControls, params);
		} else if (!on && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	/**
	 * Satellite mode only darkens the background.
	 */
	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/**
	 * No traffic is shown by the stand-in.
	 */
	public void setTraffic(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return toGeoPoint(mCenterX, mCenterY);
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		// Fixed at 21 in this stub, whereas the Maps add-on returns the maximum zoom available at
		// the current map centre, which varies by location.
		return MAX_ZOOM;
	}

	void moveTo(GeoPoint point) {
		mCenterX = worldX(point);
		mCenterY = worldY(point);
		mapChanged();
	}

	int zoomTo(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapChanged();
		return mZoom;
	}

	private void mapChanged() {
		// Children pinned to GeoPoints move with the map.
		requestLayout();
		invalidate();
	}

	/**
	 * Draws the background, then each overlay's shadow and normal pass in list order, then the
	 * child views.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? SATELLITE_COLOUR : MAP_COLOUR);
		long when = getDrawingTime();
		boolean again = false;
		for (int i = 0; i < mOverlays.size(); i++) {
			Overlay overlay = mOverlays.get(i);
			again |= overlay.draw(canvas, this, true, when);
			again |= overlay.draw(canvas, this, false, when);
		}
		if (again) {
			postInvalidate();
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Overlays see the event first, last one first. If none consumes it, a drag pans the map and
	 * a release within the touch slop of the press is a tap, which goes to the overlays' onTap,
	 * last one first, until one handles it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(ev, this)) {
				return true;
			}
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			drag(x, y);
			return true;
		case MotionEvent.ACTION_UP:
			drag(x, y);
			if (!mDragging) {
				GeoPoint point = mProjection.fromPixels((int) x, (int) y);
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			return true;
		default:
			return true;
		}
	}

	private void drag(float x, float y) {
		if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
			mDragging = true;
		}
		if (mDragging) {
			double world = worldSize();
			mCenterX += (mLastX - x) / world;
			mCenterX -= Math.floor(mCenterX);
			mCenterY = Math.max(0, Math.min(1, mCenterY + (mLastY - y) / world));
			mLastX = x;
			mLastY = y;
			mapChanged();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Places each child with its anchor on the point: MODE_MAP children at their GeoPoint moved
	 * by (x, y), MODE_VIEW children at (x, y). The Gravity bits of alignment say which part of
	 * the child sits on the anchor, e.g. BOTTOM_CENTER puts the middle of its bottom edge there.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mZoomControls != null) {
			LayoutParams params = (LayoutParams) mZoomControls.getLayoutParams();
			params.x = (r - l) / 2;
			params.y = b - t;
		}
		Point anchor = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int alignment = Gravity.TOP | Gravity.LEFT;
			anchor.set(0, 0);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				alignment = params.alignment;
				if (params.mode == LayoutParams.MODE_MAP && params.point != null) {
					mProjection.toPixels(params.point, anchor);
				}
				anchor.offset(params.x, params.y);
			}
			int left = anchor.x;
			switch (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left -= w / 2;
				break;
			case Gravity.RIGHT:
				left -= w;
				break;
			}
			int top = anchor.y;
			switch (alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				top -= h / 2;
				break;
			case Gravity.BOTTOM:
				top -= h;
				break;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	private double worldSize() {
		return 256.0 * (1 << mZoom);
	}

	private static double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double worldY(GeoPoint point) {
		double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static GeoPoint toGeoPoint(double x, double y) {
		double longitude = (x - Math.floor(x)) * 360 - 180;
		double latitude = 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	private class MercatorProjection implements Projection {

		public Point toPixels(GeoPoint point, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldSize();
			// The nearest copy of the point east or west of the centre is the one shown.
			double dx = worldX(point) - mCenterX;
			dx -= Math.floor(dx + 0.5);
			double dy = worldY(point) - mCenterY;
			out.set((int) Math.round(dx * world + getWidth() / 2.0),
					(int) Math.round(dy * world + getHeight() / 2.0));
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize();
			double wy = mCenterY + (y - getHeight() / 2.0) / world;
			return toGeoPoint(mCenterX + (x - getWidth() / 2.0) / world,
					Math.max(0, Math.min(1, wy)));
		}
	}

	/**
	 * Places a child view on the map; see onLayout.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int CENTER = Gravity.CENTER;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;
		public int x;
		public int y;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
