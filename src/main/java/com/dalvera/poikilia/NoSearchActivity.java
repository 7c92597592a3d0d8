/*
 * Declines every search request, so the search key opens nothing.
 */
package com.dalvera.poikilia;

import android.app.Activity;

public class NoSearchActivity extends Activity {
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
