/*
 * Draws a layer's map as tiles, with overlays and pinned child views on top, and handles panning,
 * flinging, pinch zoom and button zoom. Touches go to the overlays first, then to the scale and
 * gesture detectors, which call scrollBy, the Scroller or setZoomLevel. scrollTo clamps every
 * move. The Projection turns latitude and longitude into world pixels of the current zoom's image
 * for dispatchDraw, onLayout and the overlays. setLayer must come before any projection call, and
 * setTileSource before any tiles can be drawn.
 */
package com.dalvera.poikilia.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.ZoomControls;

import com.dalvera.poikilia.map.osm.tile.PoikiliaMapTileProvider;
import com.dalvera.poikilia.map.osm.tile.PoikiliaTileSource;
import com.dalvera.poikilia.map.overlay.poi.Overlay;
import com.dalvera.poikilia.map.overlay.poi.TilesOverlay;
import com.dalvera.poikilia.model.Layer;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.GeoPoint;

/**
 * The layer's own tile map. Zoom level n shows the layer's n-th map image, which covers the
 * layer's map bounds. Positions are world pixels of that image with (0,0) at its centre; the
 * view's scroll is the world pixel shown in the middle of the view.
 */
public class MapView extends ViewGroup {

	/**
	 * Static, so the last tile source set applies to every MapView; the value is 256 until one is
	 * set.
	 */
	private static int mTileSizeW = 256;
	private static int mTileSizeH = 256;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private TilesOverlay mTilesOverlay;
	private Layer mLayer;
	/**
	 * Counts from 1: level n uses mLayer.mMaps entry n-1.
	 */
	private int mZoomLevel = 1;
	/**
	 * An inner instance, so it always reads this view's current zoom, size and scroll.
	 */
	private final Projection mProjection = new Projection();

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private ZoomControls mZoomControls;
	/**
	 * Product of the scale factors of the running pinch.
	 */
	private float mPinchScale = 1.f;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling or animated pan, so the finger takes over.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Panning is skipped while a pinch runs, so two fingers don't also move the map.
				if (mScaleDetector == null || !mScaleDetector.isInProgress()) {
					scrollBy((int) distanceX, (int) distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int maxX = getMaxScrollX();
				int maxY = getMaxScrollY();
				// Velocities are negated because scrolling moves against the finger. The fling is
				// bounded by the same limits that scrollTo applies.
				mScroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
						-maxX, maxX, -maxY, maxY);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The last overlay in the list is asked first; it is also drawn last, so it sits
				// on top.
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onSingleTapUp(e, MapView.this)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Creates the tile provider, which loads tiles from the file cache or the tile server and
	 * redraws the map as they arrive, and the overlay that draws them under all other overlays.
	 */
	public void setTileSource(PoikiliaTileSource aTileSource) {
		// These static sizes drive PixelXYToTileXY for all maps.
		mTileSizeW = aTileSource.getTileSizePixelsW();
		mTileSizeH = aTileSource.getTileSizePixelsH();
		// The view's context must be an Activity, or this cast throws.
		PoikiliaMapTileProvider provider = new PoikiliaMapTileProvider((Activity) getContext(), aTileSource);
		// Each completed tile request invalidates this view, which then redraws with the new tile.
		provider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(this));
		mTilesOverlay = new TilesOverlay(provider, getContext());
	}

	public void setLayer(Layer layer) {
		mLayer = layer;
		// Applies the zoom again so it is clamped to the new layer's number of images.
		setZoomLevel(mZoomLevel);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/**
	 * Shows +/- buttons at the bottom centre of the view that zoom one level.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setZoomLevel(mZoomLevel + 1);
				}
			});
			mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setZoomLevel(mZoomLevel - 1);
				}
			});
			// Added without MapView.LayoutParams, so onLayout's pinned placement skips it and
			// layoutZoomControls places it instead.
			addView(mZoomControls, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		} else if (!on && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	/**
	 * A pinch that spreads the fingers to more than 1.5 times zooms in one level; one that brings
	 * them to less than 2/3 zooms out.
	 */
	public void setMultiTouchControls(boolean on) {
		if (!on) {
			mScaleDetector = null;
		} else if (mScaleDetector == null) {
			mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					// Each pinch starts from 1, so scale left over from an earlier pinch does not
					// carry into this one.
					mPinchScale = 1.f;
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Factors multiply: 1.3 then 1.3 gives about 1.69, which is above 1.5, so the
					// pinch zooms in when it ends.
					mPinchScale *= detector.getScaleFactor();
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					// A pinch changes the zoom by at most one level, however far the fingers move.
					if (mPinchScale > 1.5f) {
						setZoomLevel(mZoomLevel + 1);
					} else if (mPinchScale < 1 / 1.5f) {
						setZoomLevel(mZoomLevel - 1);
					}
				}
			});
		}
	}

	/**
	 * Zoom levels run from 1 to the number of map images; other values are clamped. The point in
	 * the middle of the view stays there.
	 */
	public int setZoomLevel(int zoom) {
		// With no layer, only level 1 exists.
		int maxZoom = mLayer != null ? mLayer.mMaps.size() : 1;
		int newZoom = Math.max(1, Math.min(zoom, maxZoom));
		// The old image's size is read before the level changes.
		int oldW = MapSizeW();
		int oldH = MapSizeH();
		mZoomLevel = newZoom;
		mScroller.forceFinished(true);
		// With no previous image there is no place to keep centred.
		if (oldW > 0 && oldH > 0) {
			// The scroll is scaled by the ratio of image sizes so the same place stays centred.
			// Scroll 100 on a 1000 px image becomes 200 on a 2000 px one, then scrollTo clamps it.
			scrollTo(getScrollX() * MapSizeW() / oldW, getScrollY() * MapSizeH() / oldH);
		}
		// Layout is redone so pinned children move to their pixel positions at the new zoom.
		requestLayout();
		invalidate();
		return mZoomLevel;
	}

	public void setCenter(GeoPoint point) {
		mScroller.forceFinished(true);
		// toPixels reads mLayer, so a layer must be set before this call.
		Point p = mProjection.toPixels(point, null);
		scrollTo(p.x, p.y);
	}

	/**
	 * Pans smoothly to the point, or as near as the map's edges allow.
	 */
	public void animateTo(GeoPoint point) {
		Point p = mProjection.toPixels(point, null);
		// Clamping the target first means the whole 500 ms animation is visible movement.
		// Otherwise scrollTo would hold the view at the edge while the Scroller ran on.
		int x = Math.max(-getMaxScrollX(), Math.min(getMaxScrollX(), p.x));
		int y = Math.max(-getMaxScrollY(), Math.min(getMaxScrollY(), p.y));
		mScroller.forceFinished(true);
		mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), 500);
		invalidate();
	}

	/**
	 * Width in pixels of the current zoom's map image, 0 before a layer is set.
	 */
	public int MapSizeW() {
		// Also 0 when the level exceeds the number of images.
		return mLayer != null && mLayer.mMaps.size() >= mZoomLevel ? mLayer.mMaps.get(mZoomLevel - 1).mWidth : 0;
	}

	public int MapSizeH() {
		return mLayer != null && mLayer.mMaps.size() >= mZoomLevel ? mLayer.mMaps.get(mZoomLevel - 1).mHeight : 0;
	}

	public static int getTileSizeW() {
		return mTileSizeW;
	}

	public static int getTileSizeH() {
		return mTileSizeH;
	}

	/**
	 * The tile, counted from the image's top-left tile, that holds the world pixel (x, y).
	 */
	public Point PixelXYToTileXY(int x, int y, Point reuse) {
		Point out = reuse != null ? reuse : new Point();
		// Adding half the image size moves the origin from the centre to the top left. On a 1024
		// px wide image with 256 px tiles, x = -512 falls in tile column 0 and x = 0 in column 2.
		out.set((x + MapSizeW() / 2) / mTileSizeW, (y + MapSizeH() / 2) / mTileSizeH);
		return out;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/**
	 * The scroll is kept such that the map covers the view, or is centred where it is smaller.
	 */
	@Override
	public void scrollTo(int x, int y) {
		int maxX = getMaxScrollX();
		int maxY = getMaxScrollY();
		// The limits are symmetric around 0, the image centre.
		super.scrollTo(Math.max(-maxX, Math.min(maxX, x)), Math.max(-maxY, Math.min(maxY, y)));
	}

	private int getMaxScrollX() {
		// The limit is half of how much wider the image is than the view: a 2000 px image in an
		// 800 px view allows -600 to 600. An image narrower than the view gives 0, which pins its
		// centre to the view's centre.
		return Math.max(0, (MapSizeW() - getWidth()) / 2);
	}

	private int getMaxScrollY() {
		return Math.max(0, (MapSizeH() - getHeight()) / 2);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame of a fling or animated pan goes through scrollTo, so it stops at the
			// map's edges.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new view size changes the scroll limits, so the scroll is clamped again.
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The zoom controls are laid out in scrolled coordinates, so they move with every scroll
		// to stay fixed on screen.
		layoutZoomControls();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so that onLayout and layoutZoomControls can use their
		// measured sizes.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * A child with MapView.LayoutParams is placed by its alignment (1 top left ... 5 centre ... 9
	 * bottom right) on its point, moved by its offsets. The zoom controls stay at the bottom.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				mProjection.toPixels(params.geoPoint, p);
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();
				// (alignment - 1) % 3 is the column (0 to 2) and (alignment - 1) / 3 the row; each
				// step shifts the child by half its size. Alignment 5 (column 1, row 1) puts the
				// child's centre on the point, and 9 puts its bottom right there. Half the view
				// size is added because world (0,0) sits at the view centre.
				int left = p.x + getWidth() / 2 + params.offsetX - (params.alignment - 1) % 3 * w / 2;
				int top = p.y + getHeight() / 2 + params.offsetY - (params.alignment - 1) / 3 * h / 2;
				child.layout(left, top, left + w, top + h);
			}
		}
		layoutZoomControls();
	}

	private void layoutZoomControls() {
		if (mZoomControls != null) {
			int w = mZoomControls.getMeasuredWidth();
			int h = mZoomControls.getMeasuredHeight();
			int left = getScrollX() + (getWidth() - w) / 2;
			int top = getScrollY() + getHeight() - h;
			mZoomControls.layout(left, top, left + w, top + h);
		}
	}

	/**
	 * Draws the tiles, then the overlays in list order, in world pixels; then the child views.
	 */
	@Override
	protected void dispatchDraw(Canvas c) {
		c.save();
		// Moves the origin to the view centre, so the tiles and overlays draw in world pixels that
		// line up with fromMapPixels.
		c.translate(getWidth() / 2, getHeight() / 2);
		if (mTilesOverlay != null) {
			mTilesOverlay.onManagedDraw(c, this);
		}
		for (Overlay overlay : mOverlays) {
			overlay.onManagedDraw(c, this);
		}
		c.restore();
		// Children are drawn after the restore, in the content coordinates that onLayout gave
		// them.
		super.dispatchDraw(c);
	}

	/**
	 * Overlays see each touch first, last one first; unless one consumes it, it pans, flings,
	 * pinches or taps the map.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (mScaleDetector != null) {
			mScaleDetector.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		// Always returns true, so this view keeps getting the rest of each gesture even when no
		// detector acted.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Every overlay, and the tiles overlay, is told the view is leaving its window.
		for (Overlay overlay : mOverlays) {
			overlay.onDetach(this);
		}
		if (mTilesOverlay != null) {
			mTilesOverlay.onDetach(this);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Converts between points and world pixels of the current zoom. Latitude and longitude map
	 * linearly onto the image over the layer's map bounds.
	 */
	public class Projection {

		public int getZoomLevel() {
			return mZoomLevel;
		}

		/**
		 * The part of the world shown in the view.
		 */
		public Rect getScreenRect() {
			// Centred on the scroll, one view width wide and one view height high.
			return new Rect(getScrollX() - getWidth() / 2, getScrollY() - getHeight() / 2,
					getScrollX() + getWidth() / 2, getScrollY() + getHeight() / 2);
		}

		public Point toPixels(GeoPoint point, Point reuse) {
			Point out = reuse != null ? reuse : new Point();
			// x and y are fractions from 0 to 1 across the bounds, with minlng and maxlat at the
			// top left. On a 1000x800 image, the centre of the bounds gives (0,0) and its top-left
			// corner gives (-500,-400).
			double x = (point.getLongitudeE6() / 1E6 - mLayer.minlng) / (mLayer.maxlng - mLayer.minlng);
			double y = (mLayer.maxlat - point.getLatitudeE6() / 1E6) / (mLayer.maxlat - mLayer.minlat);
			// Points outside the bounds give pixels outside the image; they are not clamped.
			out.set((int) Math.round(x * MapSizeW()) - MapSizeW() / 2, (int) Math.round(y * MapSizeH()) - MapSizeH() / 2);
			return out;
		}

		/**
		 * The world pixel under the view pixel (x, y), e.g. of a touch event.
		 */
		public Point fromMapPixels(int x, int y, Point reuse) {
			Point out = reuse != null ? reuse : new Point();
			// Reverses dispatchDraw's translation and the scroll: the view centre maps to the
			// scroll position.
			out.set(x - getWidth() / 2 + getScrollX(), y - getHeight() / 2 + getScrollY());
			return out;
		}
	}

	/**
	 * Pins a child view to a point: alignment says which part of the child (1 top left, 2 top
	 * centre, ... 5 centre, ... 8 bottom centre, 9 bottom right) sits on it, moved by the offsets.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint geoPoint;
		public int alignment;
		public int offsetX;
		public int offsetY;

		public LayoutParams(int width, int height, GeoPoint geoPoint, int alignment, int offsetX, int offsetY) {
			super(width, height);
			this.geoPoint = geoPoint;
			this.alignment = alignment;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}
}
