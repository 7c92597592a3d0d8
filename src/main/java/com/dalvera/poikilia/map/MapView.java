package com.dalvera.poikilia.map;

// SKELETON (issue 5): signatures only, to be written.

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dalvera.poikilia.map.overlay.poi.Overlay;
import com.dalvera.poikilia.model.Layer;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) { }

	public void setTileSource(ITileSource source) { }
	public void setLayer(Layer layer) { }
	public List<Overlay> getOverlays() { return mOverlays; }
	public void setBuiltInZoomControls(boolean on) { }
	public void setMultiTouchControls(boolean on) { }
	public int setZoomLevel(int zoom) { return zoom; }
	public void setCenter(GeoPoint point) { }
	public void animateTo(GeoPoint point) { }
	public int MapSizeW() { return 0; }
	public int MapSizeH() { return 0; }
	public static int getTileSizeW() { return 256; }
	public static int getTileSizeH() { return 256; }
	public Point PixelXYToTileXY(int x, int y, Point reuse) { return new Point(); }
	public Projection getProjection() { return new Projection(); }

	public class Projection {
		public int getZoomLevel() { return 1; }
		public Rect getScreenRect() { return new Rect(); }
		public Point toPixels(GeoPoint point, Point reuse) { return reuse != null ? reuse : new Point(); }
		public Point fromMapPixels(int x, int y, Point reuse) { return reuse != null ? reuse : new Point(); }
	}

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
