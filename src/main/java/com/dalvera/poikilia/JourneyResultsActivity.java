/*
 * Turns the journey from the intent into Directions requests, one per TravelMode value, on a
 * background task, parses each JSON answer into RouteJourney objects with their legs, steps and
 * transit details, and lists them under a from/to header. Each route also gets calories and CO2
 * from its first leg's distance and a bit set of the transit vehicles it uses, which picks its row
 * icon. A local close broadcast, sent from this menu or another screen's, finishes the activity;
 * it is registered in onCreate and unregistered in onDestroy.
 */
package com.dalvera.poikilia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.json.schema.LegSchema;
import com.dalvera.poikilia.json.schema.RouteSchema;
import com.dalvera.poikilia.json.schema.StepSchema;
import com.dalvera.poikilia.json.schema.TransitDetailSchema;
import com.dalvera.poikilia.model.Journey;
import com.dalvera.poikilia.model.JourneyItem;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.Line;
import com.dalvera.poikilia.model.PointItem;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.model.TransitAgency;
import com.dalvera.poikilia.model.TransitDetail;
import com.dalvera.poikilia.model.TravelMode;
import com.dalvera.poikilia.model.VehicleType;
import com.dalvera.poikilia.util.JourneyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Asks the directions service for the journey in every travel mode and lists the routes found;
 * a tap opens a route in JourneyDetailResultsActivity.
 */
public class JourneyResultsActivity extends ActionBarActivity {

	public static final String EXTRA_ROUTE_JOURNEY = "EXTRA_ROUTE_JOURNEY";
	/**
	 * Placeholders in order: encoded origin, encoded destination, lower-case mode, the parameter
	 * name arrival_time or departure_time, and that time in seconds.
	 */
	private static final String DIRECTIONS_URL = "http://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s&mode=%s&%s=%d&sensor=false";

	/**
	 * Bits of RouteJourney.vehicles, one per kind of public transport.
	 */
	private static final int BUS = 1, RAIL = 2, UNDERGROUND = 4;
	/**
	 * Transit row icons, indexed by vehicles - 1.
	 */
	private static final int[] PUBLIC_ICONS = { R.drawable.ico_result_public_bus,
			R.drawable.ico_result_public_rail, R.drawable.ico_result_public_rail_bus,
			R.drawable.ico_result_public_underground, R.drawable.ico_result_public_underground_bus,
			R.drawable.ico_result_public_underground_rail,
			R.drawable.ico_result_public_underground_bus_rail };

	/**
	 * Read from the intent in onCreate and passed on with a tapped route.
	 */
	private Journey mJourney;
	/**
	 * Replaced as a whole by the task's result on the UI thread, so the adapter never sees a list
	 * that is still being filled.
	 */
	private ArrayList<RouteJourney> mRoutes = new ArrayList<RouteJourney>();
	private RouteListAdapter mAdapter;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);

		mJourney = (Journey) getIntent().getSerializableExtra(JourneyPlannerActivity.EXTRA_JOURNEY);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ListView list = (ListView) findViewById(R.id.list);
		View header = mInflater.inflate(R.layout.journey_results_header, list, false);
		((TextView) header.findViewById(R.id.tv_from_label)).setText(getString(R.string.title_from, mJourney.from));
		((TextView) header.findViewById(R.id.tv_to_label)).setText(getString(R.string.title_to, mJourney.to));
		// The header is not selectable and shifts list positions by one, which is why a click
		// reads its route through getItemAtPosition.
		list.addHeaderView(header, null, false);

		mAdapter = new RouteListAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				startActivity(new Intent(JourneyResultsActivity.this,
						JourneyDetailResultsActivity.class).putExtra(
						JourneyPlannerActivity.EXTRA_JOURNEY, mJourney).putExtra(
						EXTRA_ROUTE_JOURNEY, (RouteJourney) adapterView.getItemAtPosition(position)));
			}
		});

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.results);
		}

		// Any screen that sends this action closes this one as well.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCloseMessageListener,
				new IntentFilter(JourneyPlannerActivity.ACTION_CLOSE_MESSAGE_RECEIVED));

		// getPlace runs here on the UI thread, so the task receives ready strings: origin first,
		// destination second.
		new RoutesTask().execute(getPlace(mJourney.from), getPlace(mJourney.to));
	}

	/**
	 * The place as the service takes it: the current location becomes the last fix as "lat,lng".
	 */
	private String getPlace(String place) {
		// Matching is by the localized label, the same string the location picker returns for its
		// current-location row; without any last fix the label itself is sent.
		if (place.equals(getString(R.string.current_location))) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS is tried first, and the network provider only when GPS has no last fix.
			Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix == null) {
				fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (fix != null) {
				// For example 52.52 and 13.405 become "52.52,13.405".
				return fix.getLatitude() + "," + fix.getLongitude();
			}
		}
		return place;
	}

	/**
	 * Fetches and parses the routes of every travel mode; a mode that fails adds none.
	 */
	private class RoutesTask extends AsyncTask<String, Void, ArrayList<RouteJourney>> {

		@Override
		protected ArrayList<RouteJourney> doInBackground(String... places) {
			ArrayList<RouteJourney> routes = new ArrayList<RouteJourney>();
			// Modes are requested one after another; a failure in one mode is caught and the loop
			// goes on to the next.
			for (TravelMode mode : TravelMode.values()) {
				try {
					// The journey time uses the pattern dd.MM.yyyy HH.mm in the device's time
					// zone, and the milliseconds are divided by 1000 because the service takes
					// seconds.
					long time = new SimpleDateFormat("dd.MM.yyyy HH.mm").parse(mJourney.time).getTime() / 1000;
					// arrive equal to 1 asks to arrive by that time; any other value asks to
					// depart at it.
					String url = String.format(DIRECTIONS_URL, URLEncoder.encode(places[0], "UTF-8"),
							URLEncoder.encode(places[1], "UTF-8"), mode.toValue().toLowerCase(),
							mJourney.arrive == 1 ? "arrival_time" : "departure_time", time);
					// routes is shared by all modes, so routes parsed before an exception in one
					// answer stay in the list.
					parseRoutes(FileManager.downloadFile(url, null).toString("UTF-8"), mode, routes);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return routes;
		}

		@Override
		protected void onPostExecute(ArrayList<RouteJourney> routes) {
			if (routes.isEmpty()) {
				// The error dialog shows only when no mode gave a route; the list is replaced
				// either way.
				RootActivity.showError(JourneyResultsActivity.this, getString(R.string.no_results_found));
			}
			mRoutes = routes;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds the routes of a Directions answer; an answer other than OK has none.
	 */
	static void parseRoutes(String json, TravelMode mode, ArrayList<RouteJourney> routes) throws JSONException {
		// A missing routes key throws JSONException, which the caller's catch turns into no routes
		// for that mode.
		JSONArray jRoutes = new JSONObject(json).getJSONArray("routes");
		for (int i = 0; i < jRoutes.length(); i++) {
			JSONObject jRoute = jRoutes.getJSONObject(i);
			RouteJourney route = new RouteJourney();
			route.travel_mode = mode;
			JSONObject bounds = jRoute.getJSONObject(RouteSchema.ROUTE_BOUNDS);
			route.northeast = getPoint(bounds.getJSONObject(RouteSchema.ROUTE_NORTHEAST));
			route.southwest = getPoint(bounds.getJSONObject(RouteSchema.ROUTE_SOUTHWEST));
			route.copyrights = jRoute.optString(RouteSchema.ROUTE_COPYRIGTHS);
			route.summary = jRoute.optString(RouteSchema.ROUTE_SUMMARY);
			route.legs = new ArrayList<LegJourney>();
			JSONArray jLegs = jRoute.getJSONArray(RouteSchema.ROUTE_LEGS);
			for (int j = 0; j < jLegs.length(); j++) {
				route.legs.add(getLeg(jLegs.getJSONObject(j)));
			}
			// Calories, CO2 and vehicles come from the first leg only; with one origin, one
			// destination and no waypoints the answer has a single leg.
			int distance = route.legs.get(0).distance.value;
			route.calories = JourneyUtils.getCalories(mode, distance);
			route.co2 = JourneyUtils.getCO2(mode, distance);
			for (StepJourney step : route.legs.get(0).steps) {
				if (step.transitDetails != null) {
					// OR-ing keeps one bit per vehicle kind: a bus step and then a rail step give
					// 1 | 2 = 3, and a second bus step changes nothing.
					route.vehicles |= getVehicleBit(step.transitDetails.line.vehicleType);
				}
			}
			routes.add(route);
		}
	}

	/**
	 * Maps a vehicle type to one of the BUS, RAIL and UNDERGROUND bits; types not listed give 0
	 * and leave the route's set unchanged.
	 */
	private static int getVehicleBit(VehicleType type) {
		switch (type) {
		case BUS:
		case INTERCITY_BUS:
		case TROLLEYBUS:
		case SHARE_TAXI:
			return BUS;
		case SUBWAY:
		case METRO_RAIL:
			return UNDERGROUND;
		case RAIL:
		case TRAM:
		case MONORAIL:
		case HEAVY_RAIL:
		case COMMUTER_TRAIN:
		case HIGH_SPEED_TRAIN:
			return RAIL;
		default:
			return 0;
		}
	}

	/**
	 * Departure and arrival times go through getText and stay null when the answer has none;
	 * distance, duration, both locations and the steps array are required.
	 */
	private static LegJourney getLeg(JSONObject o) throws JSONException {
		LegJourney leg = new LegJourney();
		leg.distance = getItem(o.getJSONObject(LegSchema.LEG_DISTANCE));
		leg.duration = getItem(o.getJSONObject(LegSchema.LEG_DURATION));
		leg.startLocation = getPoint(o.getJSONObject(LegSchema.LEG_START_LOCATION));
		leg.endLocation = getPoint(o.getJSONObject(LegSchema.LEG_END_LOCATION));
		leg.startAddress = o.optString(LegSchema.LEG_START_ADDRESS);
		leg.endAddress = o.optString(LegSchema.LEG_END_ADDRESS);
		leg.departureTime = getText(o, LegSchema.LEG_DEPATURE_TIME);
		leg.arrivalTime = getText(o, LegSchema.LEG_ARRIVAL_TIME);
		leg.steps = new ArrayList<StepJourney>();
		JSONArray jSteps = o.getJSONArray(LegSchema.LEG_STEPS);
		for (int i = 0; i < jSteps.length(); i++) {
			leg.steps.add(getStep(jSteps.getJSONObject(i)));
		}
		return leg;
	}

	private static StepJourney getStep(JSONObject o) throws JSONException {
		StepJourney step = new StepJourney();
		// valueOf needs the exact upper-case constant name, so an unknown travel_mode throws and
		// ends parsing of that mode's answer.
		step.travelMode = TravelMode.valueOf(o.getString(StepSchema.STEP_TRAVEL_MODE));
		step.html_instructions = o.optString(StepSchema.STEP_HTML_INSTRUCTIONS);
		step.distance = getItem(o.getJSONObject(StepSchema.STEP_DISTANCE));
		step.duration = getItem(o.getJSONObject(StepSchema.STEP_DURATION));
		step.startLocation = getPoint(o.getJSONObject(StepSchema.STEP_START_LOCATION));
		step.endLocation = getPoint(o.getJSONObject(StepSchema.STEP_END_LOCATION));
		// The encoded polyline string is stored as given, without decoding.
		step.polylinePoints = o.getJSONObject("polyline").getString("points");
		// Only steps with a transit_details object get one; the others keep transitDetails null,
		// which parseRoutes checks before reading the vehicle.
		JSONObject t = o.optJSONObject(StepSchema.STEP_TRANSIT_DETAILS);
		if (t != null) {
			step.transitDetails = getTransitDetail(t);
		}
		return step;
	}

	private static TransitDetail getTransitDetail(JSONObject t) throws JSONException {
		TransitDetail detail = new TransitDetail();
		// Both stops need a location object, while names, headsign, headway and stop count are
		// optional, with optInt giving 0 when missing.
		JSONObject stop = t.getJSONObject(TransitDetailSchema.TRANSIT_DETAIL_ARRIVAL_STOP);
		detail.arrivalStopName = stop.optString(TransitDetailSchema.TRANSIT_DETAIL_ARRIVAL_STOP_NAME);
		detail.arrivalStop = getPoint(stop.getJSONObject(TransitDetailSchema.TRANSIT_DETAIL_ARRIVAL_STOP_LOCATION));
		stop = t.getJSONObject(TransitDetailSchema.TRANSIT_DETAIL_DEPARTURE_STOP);
		detail.departureStopName = stop.optString(TransitDetailSchema.TRANSIT_DETAIL_DEPARTURE_STOP_NAME);
		detail.departureStop = getPoint(stop.getJSONObject(TransitDetailSchema.TRANSIT_DETAIL_DEPARTURE_STOP_LOCATION));
		detail.arrivalTime = getText(t, TransitDetailSchema.TRANSIT_DETAIL_ARRIVAL_TIME);
		detail.departureTime = getText(t, TransitDetailSchema.TRANSIT_DETAIL_DEPATURE_TIME);
		detail.headsign = t.optString(TransitDetailSchema.TRANSIT_DETAIL_HEAD_SIGN);
		detail.headway = t.optInt(TransitDetailSchema.TRANSIT_DETAIL_HEADWAY);
		detail.numStops = t.optInt(TransitDetailSchema.TRANSIT_DETAIL_NUM_STOPS);

		JSONObject l = t.getJSONObject(TransitDetailSchema.TRANSIT_DETAIL_LINE);
		Line line = new Line();
		line.name = l.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_NAME);
		line.shortName = l.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_SHORT_NAME);
		// A line without a color becomes black and one without a text color white;
		// Color.parseColor accepts #RRGGBB and #AARRGGBB strings and throws on others.
		line.color = Color.parseColor(l.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_COLOR, "#000000"));
		line.textColor = Color.parseColor(l.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_TEXT_COLOR, "#ffffff"));
		line.url = l.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_URL);
		line.icon = l.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_ICON);
		line.agencies = new ArrayList<TransitAgency>();
		JSONArray jAgencies = l.optJSONArray(TransitDetailSchema.TRANSIT_DETAIL_LINE_AGENCIES);
		// The null check in the loop condition leaves a line without an agencies array with an
		// empty list.
		for (int i = 0; jAgencies != null && i < jAgencies.length(); i++) {
			JSONObject a = jAgencies.getJSONObject(i);
			TransitAgency agency = new TransitAgency();
			agency.name = a.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_AGENCY_NAME);
			agency.phone = a.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_AGENCY_PHONE);
			agency.url = a.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_AGENCY_URL);
			line.agencies.add(agency);
		}
		JSONObject v = l.getJSONObject(TransitDetailSchema.TRANSIT_DETAIL_LINE_VEHICLE);
		line.vehicleName = v.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_VEHICLE_NAME);
		// As with travel modes, an unknown vehicle type throws, so getVehicleBit only ever sees
		// known constants.
		line.vehicleType = VehicleType.valueOf(v.getString(TransitDetailSchema.TRANSIT_DETAIL_LINE_VEHICLE_TYPE));
		line.vehicleIcon = v.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_VEHICLE_ICON);
		line.vehicleLocalIcon = v.optString(TransitDetailSchema.TRANSIT_DETAIL_LINE_VEHICLE_LOCAL_ICON);
		detail.line = line;
		return detail;
	}

	/**
	 * text is the display form and value the number; the rows show text, and parseRoutes reads the
	 * distance value.
	 */
	private static JourneyItem getItem(JSONObject o) throws JSONException {
		JourneyItem item = new JourneyItem();
		item.text = o.getString("text");
		item.value = o.getInt("value");
		return item;
	}

	private static PointItem getPoint(JSONObject o) throws JSONException {
		PointItem point = new PointItem();
		point.lat = o.getDouble("lat");
		point.lng = o.getDouble("lng");
		return point;
	}

	/**
	 * The text of a time object such as departure_time, or null when there is none.
	 */
	private static String getText(JSONObject o, String key) {
		JSONObject time = o.optJSONObject(key);
		// A time object without a text field gives an empty string, not null.
		return time == null ? null : time.optString("text");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.journey_planner_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Close sends the broadcast rather than finishing directly, so every registered screen,
		// this one included, finishes.
		if (itemId == R.id.action_close) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(JourneyPlannerActivity.ACTION_CLOSE_MESSAGE_RECEIVED));
			return true;
		} else if (itemId == android.R.id.home) {
			// Up acts like back: the activity finishes and the previous one shows.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate; without it the manager would keep a reference to
		// the receiver and so to this destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseMessageListener);
	}

	private BroadcastReceiver mCloseMessageListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * One row per route: mode icon, duration, distance, calories and CO2.
	 */
	class RouteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRoutes.size();
		}

		@Override
		public Object getItem(int position) {
			return mRoutes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, and every field below is set again, so nothing
			// from the previous route remains.
			View view = convertView != null ? convertView
					: mInflater.inflate(R.layout.journey_results_row, parent, false);

			RouteJourney route = mRoutes.get(position);
			LegJourney leg = route.legs.get(0);
			int icon;
			// Walking, cycling and driving have fixed icons; for other modes the vehicle bits pick
			// from PUBLIC_ICONS at index vehicles - 1, so 3 (bus and rail) gives the rail-and-bus
			// icon, 7 the one with all three, and 0 falls back to the walking icon.
			if (route.travel_mode == TravelMode.WALKING) {
				icon = R.drawable.ico_result_walk;
			} else if (route.travel_mode == TravelMode.BICYCLING) {
				icon = R.drawable.ico_result_cycle;
			} else if (route.travel_mode == TravelMode.DRIVING) {
				icon = R.drawable.ico_result_car;
			} else {
				icon = route.vehicles > 0 ? PUBLIC_ICONS[route.vehicles - 1] : R.drawable.ico_result_walk;
			}
			((ImageView) view.findViewById(R.id.type_icon)).setImageResource(icon);
			((TextView) view.findViewById(R.id.tv_time)).setText(leg.duration.text);
			((TextView) view.findViewById(R.id.tv_miles)).setText(leg.distance.text);
			// Calories are set by JourneyUtils from the mode and the first leg's distance value,
			// not from route.calories; CO2 is divided by 1000.0 before formatting, so 2500 is
			// formatted as 2.5.
			JourneyUtils.setCalories(JourneyResultsActivity.this,
					(TextView) view.findViewById(R.id.tv_cal), route.travel_mode, leg.distance.value);
			((TextView) view.findViewById(R.id.tv_kg)).setText(getString(R.string.calc_co2,
					JourneyUtils.formatDistance(route.co2 / 1000.0)));
			return view;
		}
	}
}
