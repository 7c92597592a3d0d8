package com.dalvera.poikilia;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Lets the real ZoomButtonsController run: Robolectric's own shadow skips its constructor, so the
 * controller has no buttons and the photo viewer's setZoomSpeed/setVisible calls fail.
 */
@Implements(ZoomButtonsController.class)
public class ShadowRealZoomButtons {
}
