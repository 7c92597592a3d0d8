/*
 * Builds the journey planning screen: a header form for origin, destination and time sits above a
 * list of recent journeys loaded from PoikiliaPreferences. Tapping a form row opens a picker
 * screen with request code SET_FROM, SET_TO or SET_DATE, and onActivityResult writes the answer
 * into mJourney before updateUi redraws the form. Get Route checks mJourney, saves it at the head
 * of the recent list, stores the list and opens the results screen. Tapping a recent journey loads
 * a copy into the form with the time reset to now. A local close broadcast finishes the screen at
 * any time.
 */
package com.dalvera.poikilia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Journey;
import com.dalvera.poikilia.util.PoikiliaPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class JourneyPlannerActivity extends ActionBarActivity implements
		View.OnClickListener {

	public static final String ACTION_CLOSE_MESSAGE_RECEIVED = "com.dalvera.poikilia.CLOSE_MESSAGE_RECEIVED";
	public static final String EXTRA_JOURNEY = "EXTRA_JOURNEY";
	/**
	 * Request codes for startActivityForResult. SET_DATE goes to both the date screen and the
	 * results screen, so a RESULT_OK from either one runs the SET_DATE branch of onActivityResult.
	 */
	public static final int SET_FROM = 0;
	public static final int SET_TO = 1;
	public static final int SET_DATE = 2;
	public static final String EXTRA_LOCATION = "EXTRA_LOCATION";
	public static final String EXTRA_HINT = "EXTRA_HINT";
	public static final String EXTRA_PREVIOUS_LOCATION = "EXTRA_PREVIOUS_LOCATION";
	/**
	 * Cap on saved journeys. Each Get Route removes at most one entry: ten saved plus a new one
	 * gives eleven, and the last, oldest one is dropped.
	 */
	public static final int MAX_JOURNEY = 10;
	/**
	 * The form's journey; never an entry of mJourneys, which keeps copies, so edits here leave the
	 * saved journeys as they were.
	 */
	public Journey mJourney = new Journey();
	/**
	 * Recent journeys, newest first, as read from and written back to PoikiliaPreferences; never
	 * null once onCreate has run.
	 */
	public ArrayList<Journey> mJourneys;

	private View mFrom;
	private View mTo;
	private View mTime;
	private View mGetRoute;
	private View mHeaderView;
	private JourneyListAdapter mAdapter;
	private LayoutInflater mInflater;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = (ListView) findViewById(R.id.list);

		// Inflated against the list for layout params but not attached, because addHeaderView
		// places it at list position 0.
		mHeaderView = mInflater.inflate(R.layout.journey_planner, mList, false);
		mList.addHeaderView(mHeaderView);
		
		// A null result means nothing has been saved yet; an empty list keeps the adapter and
		// getPrevList working.
		mJourneys = PoikiliaPreferences.getJourneys(this);
		if (mJourneys == null) {
			mJourneys = new ArrayList<Journey>();
		}

		mAdapter = new JourneyListAdapter();
		mList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		mFrom = mHeaderView.findViewById(R.id.search_from_row);
		mTo = mHeaderView.findViewById(R.id.search_to_row);
		mTime = mHeaderView.findViewById(R.id.search_time_depart_now_row);
		mGetRoute = mHeaderView.findViewById(R.id.button_get_route);
		mFrom.setOnClickListener(this);
		mTo.setOnClickListener(this);
		mTime.setOnClickListener(this);

		setTitle(R.string.planner);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.planner);
		}

		setCurrentTime();

		mGetRoute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The label still shows the exact 'depart now' text only while no time has been
				// picked since the last reset, so the journey gets the clock time just before the
				// checks below.
				String sNow = getString(R.string.title_time,
						getString(R.string.depart_time),
						getString(R.string.time_now));
				TextView time = (TextView) mTime
						.findViewById(R.id.search_group_name);

				String sTime = time.getText().toString();
				if (sTime.equals(sNow)) {
					setJourneyDateNow();
				}

				// The button is enabled only once from and to are set, so the extra condition here
				// is a non-empty time.
				if (!TextUtils.isEmpty(mJourney.from)
						&& !TextUtils.isEmpty(mJourney.to)
						&& !TextUtils.isEmpty(mJourney.time)) {
					
					if (mJourney.from.equals(mJourney.to)) {
						
						RootActivity.showError(JourneyPlannerActivity.this, getString(R.string.same_destinations));
						
					} else {
						
						// contains relies on Journey.equals; a journey equal to one already saved
						// is neither added again nor moved to the top.
						if (!mJourneys.contains(mJourney))
							mJourneys.add(0, mJourney.copy());

						if (mJourneys.size() > MAX_JOURNEY)
							mJourneys.remove(mJourneys.size() - 1);
						
						// Stores the trimmed list before the results screen opens;
						// notifyDataSetChanged redraws the rows under the header.
						PoikiliaPreferences.setJourneys(JourneyPlannerActivity.this,
								mJourneys);
						mAdapter.notifyDataSetChanged();

						startActivityForResult(
								new Intent(JourneyPlannerActivity.this,
										JourneyResultsActivity.class).putExtra(
										EXTRA_JOURNEY, mJourney), SET_DATE);
						
					}
					
				} else {
					RootActivity.showError(JourneyPlannerActivity.this,
							getString(R.string.need_more_input));
				}
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Position 0 is the header view, not a saved journey
				if (position < 1) {
					return;
				}

				// The header shifts positions by one, so list position 1 is mJourneys index 0.
				mJourney = mJourneys.get(position - 1).copy();
				updateUi();

				// Runs after updateUi, so the saved time shown a moment earlier is replaced by
				// 'now' and cleared; only from and to carry over.
				setCurrentTime();
			}
		});

		updateUi();

		registerReceiver();
	}

	/**
	 * Resets the form to 'depart now': the label shows the now text and time is null, so Get Route
	 * stamps the clock time when it is tapped.
	 */
	private void setCurrentTime() {

		TextView time = (TextView) mTime
				.findViewById(R.id.search_group_name);
		time.setText(getString(R.string.title_time,
				getString(R.string.depart_time), getString(R.string.time_now)));
		mJourney.arrive = 0;
		mJourney.time = null;
	}

	/**
	 * Uses the same dd.MM.yyyy HH.mm pattern that the date screen writes; a quarter past two in
	 * the afternoon ends in '14.15'.
	 */
	private void setJourneyDateNow() {

		mJourney.arrive = 0;
		Calendar dateTime = Calendar.getInstance();
		mJourney.time = new SimpleDateFormat("dd.MM.yyyy HH.mm")
				.format(new Date(dateTime.getTimeInMillis()));
	}

	/**
	 * Shows empty text for a null from or to and 'now' for a null time. An arrive value of 1 picks
	 * the arrival label and any other value the departure label.
	 */
	private void updateUi() {

		TextView label = (TextView) mFrom.findViewById(R.id.search_group_name);
		label.setText(getString(R.string.title_from, mJourney != null
				&& mJourney.from != null ? mJourney.from : ""));

		label = (TextView) mTo.findViewById(R.id.search_group_name);
		label.setText(getString(R.string.title_to, mJourney != null
				&& mJourney.to != null ? mJourney.to : ""));

		label = (TextView) mTime.findViewById(R.id.search_group_name);
		label.setText(getString(R.string.title_time, mJourney != null
				&& mJourney.arrive == 1 ? getString(R.string.arrive_time)
				: getString(R.string.depart_time), mJourney != null
				&& mJourney.time != null ? mJourney.time
				: getString(R.string.time_now)));

		if (!TextUtils.isEmpty(mJourney.from)
				&& !TextUtils.isEmpty(mJourney.to)) {
			mGetRoute.setEnabled(true);
		} else {
			mGetRoute.setEnabled(false);
		}

	}

	/**
	 * Collects distinct place names from recent journeys, newest first and from before to,
	 * skipping the current-location label. The size check runs before each journey and one journey
	 * can add two names, so the list can reach twelve: at ten names, a journey with two new names
	 * still adds both.
	 */
	public ArrayList<String> getPrevList() {
		ArrayList<String> arrPrevList = new ArrayList<String>();
		for (int i = 0; i < mJourneys.size() && arrPrevList.size() <= 10; i++) {
			Journey journey = mJourneys.get(i);
			if (journey != null) {
				String sPrevFrom = journey.from;
				if (!sPrevFrom.equals(getString(R.string.current_location))
						&& arrPrevList.indexOf(sPrevFrom) == -1) {
					arrPrevList.add(sPrevFrom);
				}
				String sPrevTo = journey.to;
				if (!sPrevTo.equals(getString(R.string.current_location))
						&& arrPrevList.indexOf(sPrevTo) == -1) {
					arrPrevList.add(sPrevTo);
				}
			}
		}
		return arrPrevList;
	}

	@Override
	public void onClick(View v) {
		if (v == mFrom) {

			// Both location screens get a hint and the recent names; the choice comes back under
			// SET_FROM or SET_TO.
			startActivityForResult(new Intent(this,
					JourneySelectLocationActivity.class).putExtra(EXTRA_HINT,
					getString(R.string.hint_from)).putExtra(
					EXTRA_PREVIOUS_LOCATION, getPrevList()), SET_FROM);

		} else if (v == mTo) {

			startActivityForResult(new Intent(this,
					JourneySelectLocationActivity.class).putExtra(EXTRA_HINT,
					getString(R.string.hint_to)).putExtra(
					EXTRA_PREVIOUS_LOCATION, getPrevList()), SET_TO);

		} else if (v == mTime) {

			startActivityForResult(new Intent(this,
					JourneySelectDateActivity.class).putExtra(EXTRA_JOURNEY,
					mJourney), SET_DATE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.journey_planner_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		// Close and home both finish; close returns at once, and home falls through with handled
		// still true.
		if (itemId == R.id.action_close) {

			finish();
			return true;

		} else if (itemId == android.R.id.home) {
			finish();

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled screen leaves the form unchanged. A missing location extra leaves from or to
		// null, which updateUi shows as empty text and which keeps Get Route disabled.
		if (resultCode == RESULT_OK) {

			if (requestCode == SET_FROM) {
				mJourney.from = data.getStringExtra(EXTRA_LOCATION);

			} else if (requestCode == SET_TO) {
				mJourney.to = data.getStringExtra(EXTRA_LOCATION);

			} else if (requestCode == SET_DATE) {
				// Replaces the whole journey object with the one the screen answers.
				mJourney = (Journey) data.getSerializableExtra(EXTRA_JOURNEY);
			}

			updateUi();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances registerReceiver in onCreate, so a destroyed screen stops getting the close
		// broadcast.
		unregisterReceiver();
	}

	/**************************
	 * Receiver. Closes this activity when the close broadcast arrives
	 ***************************/

	private BroadcastReceiver mCloseMessageListener = new BroadcastReceiver() {
		// Acts only on the close action; any Throwable is printed and swallowed instead of being
		// thrown out of the broadcast.
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null
						&& ACTION_CLOSE_MESSAGE_RECEIVED.equals(intent
								.getAction())) {
					JourneyPlannerActivity.this.finish();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		};
	};

	protected void registerReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mCloseMessageListener,
				new IntentFilter(ACTION_CLOSE_MESSAGE_RECEIVED));
	}

	protected void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mCloseMessageListener);
	}

	/**************************
	 * Adapters. Adapter for the main list
	 ***************************/

	class JourneyListAdapter extends BaseAdapter {
		public JourneyListAdapter() {
		}

		@Override
		public int getCount() {
			// Counts saved journeys only; ListView adds the header above them, which is why item
			// clicks subtract one.
			int size = mJourneys.size();

			return size;
		}

		@Override
		public Object getItem(int position) {

			return mJourneys.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Reuses a recycled row when the ListView offers one.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.journey_row, parent,
						false);
			} else {
				view = convertView;
			}

			Journey journey = mJourneys.get(position);
			TextView vName = (TextView) view.findViewById(R.id.name);
			// Null names are replaced with empty strings in the stored journey itself, so later
			// reads of this entry also see empty text.
			if (journey.from == null)
				journey.from = "";
			if (journey.to == null)
				journey.to = "";
			vName.setText(getString(R.string.label_route_to, journey.from,
					journey.to));

			return view;
		}
	}

}
