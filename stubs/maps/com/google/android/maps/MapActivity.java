// Stand-in for Google's Maps v1 add-on (com.google.android.maps), written for this project; it draws no map tiles.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base of every activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
