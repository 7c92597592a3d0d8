/*
 * Builds the displayed matrix from two parts: mBaseMatrix rotates and fits the bitmap into the
 * view, and mSuppMatrix holds the user's zoom and pan. The two are concatenated, base first, into
 * mDisplayMatrix. Every change to either part goes through center(), which corrects the pan inside
 * mSuppMatrix and then hands the combined matrix to ImageView. The base depends on the view's
 * size, so it is rebuilt on layout; the zoom is read back from the scale entry of the
 * supplementary matrix.
 */
package com.dalvera.poikilia.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap into the view and lets it be zoomed and panned. Scale 1 is
 * the fitted size; the zoom stays between 1 and mMaxZoom and the image never leaves a gap at an
 * edge it could cover.
 */
public class ImageViewTouch extends ImageView {

	/**
	 * One zoomIn or zoomOut step multiplies or divides the scale by this.
	 */
	private static final float ZOOM_STEP = 1.25f;

	/**
	 * The largest zoom that zoomToPoint allows, as a factor over the fitted size.
	 */
	public float mMaxZoom = 4f;

	/**
	 * Fits the (rotated) bitmap into the view, centred.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * The user's zoom and pan on top of the base.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Scratch matrix, rebuilt from the base and supplementary matrices on every center() call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	/**
	 * Starts with no bitmap, so setBaseMatrix leaves the base as identity and center skips its
	 * correction until an image is set.
	 */
	private RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * The zoom over the fitted size.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// Reading MSCALE_X gives the zoom only while mSuppMatrix holds nothing but scales and
		// translations, which is all this class puts into it.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public void zoomIn() {
		// For example, a zoom of 2 becomes 2.5; a result above mMaxZoom stops at mMaxZoom.
		zoomTo(getScale() * ZOOM_STEP);
	}

	public void zoomOut() {
		zoomTo(getScale() / ZOOM_STEP);
	}

	/**
	 * Sets the scale as a whole, about the view's centre (pinch).
	 */
	public void zoomInMega(float scale) {
		zoomTo(scale);
	}

	public void zoomTo(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Zooms so that the image point under x,y stays there.
	 */
	public void zoomToPoint(float scale, float x, float y) {
		// Clamps the target to the range 1 to mMaxZoom, then scales by its ratio to the current
		// zoom. For example, at zoom 2, asking for 5 with mMaxZoom 4 gives a delta of 2 about x,y.
		scale = Math.max(1f, Math.min(scale, mMaxZoom));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, x, y);
		center();
	}

	/**
	 * Moves the image by dx,dy, then keeps it covering the view where it can.
	 */
	public void postTranslateCenter(float dx, float dy) {
		// center() may undo part of this move when it would open a gap at an edge.
		mSuppMatrix.postTranslate(dx, dy);
		center();
	}

	/**
	 * Shows the bitmap fitted into the view. resetSupp also drops the zoom and pan.
	 */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed = bitmap;
		setImageBitmap(bitmap.getBitmap());
		if (resetSupp) {
			// Without the reset, the previous image's zoom and pan carry over to the new bitmap.
			mSuppMatrix.reset();
		}
		setBaseMatrix();
		center();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A bitmap set before the view had its size is fitted again now.
		if (changed) {
			setBaseMatrix();
			center();
		}
	}

	private void setBaseMatrix() {
		mBaseMatrix.reset();
		// With no bitmap, or before the view has a size, the base stays identity; onLayout fits
		// the image later.
		if (mBitmapDisplayed.getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float w = mBitmapDisplayed.getWidth();
		float h = mBitmapDisplayed.getHeight();
		// Fit scale example: a 2000x1000 bitmap in a 500x500 view gives min(0.25, 0.5) = 0.25, so
		// it is drawn at 500x250 with 125 px above and below.
		float scale = Math.min(getWidth() / w, getHeight() / h);
		// The rotation comes first, so w and h are the rotated size that the scale and centring
		// use.
		mBaseMatrix.set(mBitmapDisplayed.getRotateMatrix());
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
	}

	/**
	 * Centres the image along an axis where it is smaller than the view; along an axis where it is
	 * larger, closes any gap at either edge. Then shows the result.
	 */
	private void center() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		if (mBitmapDisplayed.getBitmap() != null) {
			// Maps the raw bitmap bounds through the full matrix, rotation included, to get the
			// image's rectangle on screen.
			RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
			mDisplayMatrix.mapRect(rect);
			float dx = shift(rect.left, rect.right, getWidth());
			float dy = shift(rect.top, rect.bottom, getHeight());
			// The correction also goes into mSuppMatrix, so later zooms and pans start from the
			// corrected position.
			mSuppMatrix.postTranslate(dx, dy);
			mDisplayMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(mDisplayMatrix);
	}

	/**
	 * Offset along one axis. An image shorter than size is centred; otherwise a positive start is
	 * pulled back to 0, or an end short of size is pushed out to size. For example, start -50, end
	 * 400, size 500: the length 450 is under 500, so the shift is 25 + 50 = 75, giving 25..475.
	 * For start 30, end 1030, size 500 it returns -30.
	 */
	private static float shift(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
