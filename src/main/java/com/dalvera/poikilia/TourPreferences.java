/*
 * Builds the preference screen for one tour. It chooses one of two XML resources depending on
 * whether the layer has maps, and then prunes items: "preload_tour" is removed when the download
 * centre flag is off and otherwise opens DownloadCentreActivity for this tour, and the last item
 * is removed unless the layer is registered. An unknown tour closes the screen. The activity
 * listens for shared preference changes only between onResume and onPause.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dalvera.poikilia.model.Layer;

public class TourPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener

{




	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String tourId;

		// With no intent no resource is added, so the screen stays empty.
		if (getIntent() != null) {
			tourId = getIntent().getStringExtra("com.dalvera.poikilia.TOUR_ID");
			Layer layer  = LayersTree.getLayer(tourId);

			// An unknown tour id closes the screen before anything is inflated.
			if (layer == null)
			{
				finish();
				return;
			}
			else {
				// Any map at all selects the full resource over the no-map one.
				boolean hasMap = (layer.mMaps.size() > 0); 

				if (hasMap) {

					addPreferencesFromResource(R.xml.tour_preferences);

				} else {

					addPreferencesFromResource(R.xml.tour_preferences_nomap);

				}

				// Read from a boolean resource, so it can differ by resource configuration.
				final boolean DOWNLOAD_CENTRE_VISIBLE = getResources().getBoolean(R.bool.download_centre_visible);


				Preference p = null;

				p = getPreferenceScreen().findPreference("preload_tour");
				if(p != null)
				{
					if (!DOWNLOAD_CENTRE_VISIBLE ) {  


						// If removal throws, the preference simply stays.
						try {
							getPreferenceScreen().removePreference(p);
						}
						catch (Exception e) {
						}
					}
					else {
						// if preload preference exists, set the deeper intent
						Intent intent = new Intent();
						intent.setClass(this, DownloadCentreActivity.class);
						intent.putExtra("com.dalvera.poikilia.TOUR_ID",tourId);					
						// Tapping the preference opens the download centre for the same tour id.
						p.setIntent(intent);


					}

				}	

				// the last preference is only shown for registered tours
				final int count = getPreferenceScreen().getPreferenceCount();

				// Read after the preload item may have been removed, so it is the final item of
				// the pruned screen; which one that is depends on the order in the chosen XML.
				p = getPreferenceScreen().getPreference(count-1);
				// Only registered == 1 keeps the item; any other value removes it.
				if(p != null && layer.registered!=1)
				{

					try {
						getPreferenceScreen().removePreference(p);
					} catch (Exception e) {
					}
				} 

			}
		}

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {		

	}


	@Override
	public boolean onSearchRequested() {
		return false;
	}


	@Override
	protected void onResume() {

		super.onResume();

		// Registered only while in the foreground; onPause undoes it with the same null checks.
		if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {

		super.onPause();

		if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}

}
