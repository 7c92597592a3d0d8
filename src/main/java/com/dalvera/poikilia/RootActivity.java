package com.dalvera.poikilia;

// SKELETON (issue 3): signatures only, to be written.

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.dalvera.poikilia.model.Layer;

public class RootActivity extends BaseTourActivity {
	public static boolean mHdpi = false;
	public static int mSoftwareTileZoom = 1;
	public static int mTilePixelsW = 256;
	public static int mTilePixelsH = 256;
	public static int mDisplayPixelsW = 480;
	public static int mDisplayPixelsH = 800;

	public static String getDeviceId(Context ctx) { return "0"; }
	public static boolean isNetworkAvailable(Context ctx) { return false; }
	public static Location getCurrentLocation() { return null; }
	public static void buyTour(Context ctx, Layer layer) { }
	public static void showError(Activity activity, String msg) { }
	public static void showErrorAndExit(Activity activity, String msg) { }
	public static void showErrorAndExit(Activity activity, String msg, String title) { }
	public void openProject(String projectId) { }
}
