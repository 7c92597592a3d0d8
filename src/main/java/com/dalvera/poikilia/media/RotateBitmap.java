/*
 * Pairs a bitmap with a rotation, reports the size as shown, and builds the matrix that draws it
 * turned; ImageViewTouch builds its fit on top of that matrix.
 */
package com.dalvera.poikilia.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (degrees, a multiple of 90) it is shown at. The bitmap may be null.
 */
public class RotateBitmap {

	private final Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		// Values are taken modulo 360, so 450 becomes 90, while negative values stay negative,
		// e.g. -90.
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	private boolean isOrientationChanged() {
		// True for quarter turns: 90 and 270 give 1 and 3, and -90 gives -1, all odd.
		return (mRotation / 90) % 2 != 0;
	}

	/**
	 * Width as shown, after the rotation.
	 */
	public int getWidth() {
		// Width and height swap for quarter turns; both read the bitmap, so they need it to be
		// non-null.
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	public int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/**
	 * Turns the bitmap about its centre and puts the turned bitmap's top left corner at 0,0.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mRotation != 0) {
			// Example for a 100x50 bitmap at 90 degrees: the centre is moved to the origin and
			// rotated, then shifted by half the new 50x100 size, so the turned image spans 0..50
			// across and 0..100 down.
			matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}
}
