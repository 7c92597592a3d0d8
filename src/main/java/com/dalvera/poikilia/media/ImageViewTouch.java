package com.dalvera.poikilia.media;

// SKELETON (issue 7): signatures only, to be written.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
	public float mMaxZoom = 4f;
	public ImageViewTouch(Context context, AttributeSet attrs) { super(context, attrs); }
	public float getScale() { return 1f; }
	public void zoomIn() { }
	public void zoomOut() { }
	public void zoomInMega(float scale) { }
	public void zoomTo(float scale) { }
	public void zoomToPoint(float scale, float x, float y) { }
	public void postTranslateCenter(float dx, float dy) { }
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) { }
}
