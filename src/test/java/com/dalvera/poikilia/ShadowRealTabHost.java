/*
 * Shadows that let TabHost and TabSpec run their real code, while an intent tab's content becomes
 * a plain placeholder view, shown when the tab opens and hidden when it closes.
 */
package com.dalvera.poikilia;

import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost and TabSpec run (Robolectric's own shadows keep the tabs to themselves, so
 * the tab widget stays empty). Only an intent tab's content is left out: Robolectric cannot start
 * tab children, so such a tab shows an empty view and tests build the child from the tab's intent
 * (TestSupport.tabChild).
 */
@Implements(android.widget.TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	@Implements(className = "android.widget.TabHost$IntentContentStrategy")
	public static class ShadowIntentContent {
		private View mView;

		@Implementation
		protected View getContentView() {
			// Created on first request and reused, so returning to a tab gives back the same view.
			if (mView == null) {
				mView = new View(RuntimeEnvironment.getApplication());
			}
			mView.setVisibility(View.VISIBLE);
			return mView;
		}

		@Implementation
		protected void tabClosed() {
			// A tab closed before its content was ever asked for has no view to hide.
			if (mView != null) {
				mView.setVisibility(View.GONE);
			}
		}
	}
}
