/*
 * Wraps a single drawable in a layer and restyles it from the view state: pressed tints it darker,
 * and a state without enabled lowers its alpha.
 */
package com.dalvera.poikilia.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Button background built from one drawable: darker while pressed, faded while disabled.
 */
public class AutoBackgroundDrawable extends LayerDrawable {

	private static final int PRESSED_COLOR = Color.argb(0x60, 0, 0, 0);
	private static final int DISABLED_ALPHA = 0x50;

	public AutoBackgroundDrawable(Drawable d) {
		super(new Drawable[] { d });
	}

	@Override
	public boolean isStateful() {
		// Returning true makes the view pass its state changes to onStateChange.
		return true;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean enabled = false;
		boolean pressed = false;
		for (int state : states) {
			if (state == android.R.attr.state_enabled) {
				enabled = true;
			} else if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}
		if (pressed) {
			// SRC_ATOP lays the translucent black only over the drawable's own pixels, leaving its
			// transparent parts clear.
			setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
		} else {
			clearColorFilter();
		}
		// 0x50 is about 31% opacity.
		setAlpha(enabled ? 0xFF : DISABLED_ALPHA);
		invalidateSelf();
		// Reporting a change every time makes the view redraw on every state update.
		return true;
	}
}
