/*
 * Lists a current-location header row, a heading row and the previous places passed in by the
 * planner, and adds a search field in the action bar. A tap on the header, a tap on a place or a
 * submitted query all go through setLocation, which returns the chosen text as the result and
 * finishes. The hint extra serves both as the screen title and as the search field's hint.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Picks a place for the planner: the current location, a place typed into the search field, or
 * one of the previous places; returns it as EXTRA_LOCATION.
 */
public class JourneySelectLocationActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);

		ListView list = (ListView) findViewById(R.id.list);
		View header = getLayoutInflater().inflate(R.layout.journey_locations_header, list, false);
		header.findViewById(R.id.tv_current_location).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The localized current-location label is returned as is; the results
						// screen swaps it for the last known position.
						setLocation(getString(R.string.current_location));
					}
				});
		// The two headers take positions 0 and 1 and are not selectable, so item clicks reach only
		// the previous places.
		list.addHeaderView(header, null, false);

		View group = getLayoutInflater().inflate(R.layout.search_group_row, list, false);
		((TextView) group.findViewById(R.id.search_group_name)).setText(R.string.previous_locations);
		list.addHeaderView(group, null, false);

		list.setAdapter(new ArrayAdapter<String>(this, R.layout.journey_row, R.id.name, getIntent()
				.getStringArrayListExtra(JourneyPlannerActivity.EXTRA_PREVIOUS_LOCATION)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// getItemAtPosition accounts for the two headers, so position 2 returns the first
				// previous place.
				setLocation((String) adapterView.getItemAtPosition(position));
			}
		});

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(getIntent().getStringExtra(JourneyPlannerActivity.EXTRA_HINT));
	}

	private void setLocation(String location) {
		// RESULT_OK with the text under EXTRA_LOCATION is the only result this screen sets;
		// leaving by Up or back leaves the default RESULT_CANCELED.
		setResult(RESULT_OK, new Intent().putExtra(JourneyPlannerActivity.EXTRA_LOCATION, location));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_journey_location, menu);
		SearchView search = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_search));
		search.setQueryHint(getIntent().getStringExtra(JourneyPlannerActivity.EXTRA_HINT));
		// Opens the field already expanded, so typing can start at once.
		search.setIconified(false);
		search.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// SearchView submits only text that is not blank.
		setLocation(query.trim());
		// Returning true marks the submit as handled, so SearchView does not start a search of its
		// own.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// false leaves typing to SearchView's default handling; nothing filters the list as the
		// user types.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
