package com.dalvera.poikilia.WallsGardens;

import android.content.Intent;
import android.os.Bundle;

import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.SplashActivity;

/**
 * Displays a welcome screen with spash image and branding at startup.
 * modified to disable help menu item display
 *
 */
public class WallsGardensActivity extends SplashActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		//disable help menu item
		Config.DISPLAY_HELP_MENU_ITEM=false;
		// Cleared before super.onCreate runs, so anything the splash setup reads from Config
		// already sees the help menu item disabled.
		super.onCreate(savedInstanceState);

	}

	@Override
	public Intent getMainIntent() {
		// activity started after the splash screen
		return new Intent(this, WallsGardensListActivity.class);
	}


}
