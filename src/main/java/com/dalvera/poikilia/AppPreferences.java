/*
 * Builds the settings screen from an XML resource. It then points two entries at their own
 * activities, so tapping them opens those screens. Finally it drops the offline-mode entry from
 * its category when a boolean resource says that entry should be hidden.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class AppPreferences extends PreferenceActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.app_preferences);

        if (getIntent() != null)
        {
	        // Lookups return null when the XML has no entry with that key, so each wiring step is
	        // guarded and a missing entry is skipped.
	        Preference preference = getPreferenceScreen().findPreference("cache_preference");
	        
	        if (preference != null)
	        {
				Intent intent = new Intent();
				// An explicit class target makes tapping this preference launch
				// CacheControlActivity directly.
				intent.setClass(this, CacheControlActivity.class);
				preference.setIntent(intent);
	        }
	        
	        preference = getPreferenceScreen().findPreference("id_phone_preference");
	        if (preference != null)
	        {
				Intent intent = new Intent();
				intent.setClass(this, PhoneIdActivity.class);
				preference.setIntent(intent);
	        }
        }
        
        try
        {
	        // Any failure reading the flag or casting the category is swallowed, which leaves the
	        // offline entry in place.
	        boolean offlineModeVisible = getResources().getBoolean(R.bool.offline_mode_visible);
	        if (!offlineModeVisible)
	        {
		        // The entry has to be removed through its parent category rather than the screen,
		        // so both the category and the item are looked up.
		        PreferenceCategory dataPref = (PreferenceCategory)findPreference("data_preference");
				Preference offlinePreference = getPreferenceScreen().findPreference("offline_mode_preference");
				if (dataPref != null && offlinePreference != null)
					dataPref.removePreference(offlinePreference);
	        }
        }
        catch (Exception e)
        {
        	
        }
    }
}
