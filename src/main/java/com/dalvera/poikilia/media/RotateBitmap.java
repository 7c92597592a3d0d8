package com.dalvera.poikilia.media;

// SKELETON (issue 7): signatures only, to be written.

import android.graphics.Bitmap;

public class RotateBitmap {
	public RotateBitmap(Bitmap bitmap, int rotation) { }
}
