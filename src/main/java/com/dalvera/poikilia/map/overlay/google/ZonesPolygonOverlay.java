package com.dalvera.poikilia.map.overlay.google;

// SKELETON (issue 5): signatures only, to be written.

import android.content.Context;

import com.dalvera.poikilia.model.Layer;
import com.google.android.maps.Overlay;

public class ZonesPolygonOverlay extends Overlay {
	public boolean enabled = false;
	public ZonesPolygonOverlay(Context context, Layer layer) { }
}
