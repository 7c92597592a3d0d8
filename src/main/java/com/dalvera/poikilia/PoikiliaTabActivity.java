/*
 * Builds the app's top-level tab host: an optional home tab, a tours tab, then any tabs a subclass
 * adds in addCustomTabs. When fewer than two tabs result, the tab strip is hidden. It also
 * disables the search key and hands out new billing service instances.
 */
package com.dalvera.poikilia;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.dalvera.poikilia.billing.BillingService;

public class PoikiliaTabActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before getTabHost, which sets the content view.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		final TabHost tabHost = getTabHost();

		addMainTabs(tabHost);
		addCustomTabs(tabHost);

		tabHost.invalidate();
		tabHost.getTabWidget().invalidate();

		// Polished background drawable...
		tabHost.getTabWidget().setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selector));
		if (tabHost.getTabWidget().getTabCount() < 2) {
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
		}
	}

	protected void addMainTabs(TabHost tabHost) {

		// Create an Intent for the first tab's content
		Intent newIntent;

		final String homeScreenUrl = getString(R.string.home_screen_url);

		// The home tab is added only when the home_screen_url string is non-empty, so the tours
		// tab may be the only one.
		if (homeScreenUrl != null && homeScreenUrl.length() > 0) {
			newIntent = new Intent(this, HomeActivity.class);
			tabHost.addTab(tabHost.newTabSpec("home").setIndicator(getString(R.string.tab_home), getResources().getDrawable(R.drawable.ic_tab_home)).setContent(
			    newIntent));
		}

		// Create an Intent for the second tab's content
		newIntent = new Intent(this, RootActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tours").setIndicator(getString(R.string.tab_tours), getResources().getDrawable(R.drawable.ic_tab_tours)).setContent(
		    newIntent));
	}

	protected void addCustomTabs(TabHost tabHost) {
	}

	/**
	 * Returns a new billing service instance.
	 */

	public BillingService getServiceInstance() {
		// Each call creates a separate instance; nothing is cached.
		final BillingService bs = new BillingService();
		return bs;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Prepares the cache directory before the base class handles the new intent.
		FileManager.initCacheDir(this);
		super.onNewIntent(intent);
	}
}
