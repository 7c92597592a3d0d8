package com.dalvera.poikilia;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Lets the real TabActivity.getTabHost run (Robolectric's own shadow hands out a detached
 * TabHost), so the tab screens get their tabs and tab widget.
 */
@Implements(android.app.TabActivity.class)
public class ShadowTabHostActivity extends ShadowActivityGroup {
}
