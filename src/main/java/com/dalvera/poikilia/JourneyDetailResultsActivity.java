/*
 * Shows one route of a planned journey as a header with totals, a list of the first leg's steps,
 * and a map carrying location, route, journey and step overlays. onCreate reads the Journey and
 * RouteJourney extras and finishes at once if either is missing. Otherwise it stores the route
 * bounds in static microdegree fields, builds the header and the list, and leaves map setup until
 * the container's first global layout. Tapping a row highlights it, selects it in the step overlay
 * and zooms to where the step starts, while tapping a header returns to the whole-route view. A
 * local close broadcast finishes the activity, and the map's center and zoom survive recreation
 * through the saved instance state.
 */
package com.dalvera.poikilia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.dalvera.poikilia.map.JourneyMapView;
import com.dalvera.poikilia.map.overlay.google.JourneyOverlay;
import com.dalvera.poikilia.map.overlay.google.JourneyRouteOverlay;
import com.dalvera.poikilia.map.overlay.google.JourneyStepOverlay;
import com.dalvera.poikilia.model.Journey;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.model.TravelMode;
import com.dalvera.poikilia.model.VehicleType;
import com.dalvera.poikilia.util.JourneyUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.xml.sax.XMLReader;

public class JourneyDetailResultsActivity extends MapActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Only its arrive field is read here, to choose between arrival-stop and departure-stop text
     * on transit rows.
     */
    Journey mJourney;
    RouteJourney mRouteJourney;

    private JourneyMapView mGoogleMapView;
    private ViewGroup mContainer;
    private MyLocationOverlay mMyGoogleLocationOverlay;
    private JourneyStepOverlay mStepsGoogleOverlay;
    private ListView mList;
    private LayoutInflater mInflater;

    /**
     * Center and zoom restored from saved state. initMap uses them only when the point is non-null
     * and the zoom is greater than -1.
     */
    private GeoPoint tmpGeoPoint = null;
    private int tmpZoomLevel = -1;

    /**
     * Static and overwritten by initMap with the zoom that fits the route bounds, so header taps
     * return to that fitted zoom. Step taps use ZOOM_LEVEL_DETAIL + 3, which is 18.
     */
    public static int ZOOM_LEVEL = 15;
    public static int ZOOM_LEVEL_DETAIL = 15;
    /**
     * Static defaults that onCreate replaces with the route bounds: lat1/lon1 take the southwest
     * corner and lat2/lon2 the northeast. Because they are static, every instance shares them and
     * the last onCreate wins.
     */
    public static int lat1 = 51553558;
    public static int lon1 = 473708;
    public static int lat2 = 51451886;
    public static int lon2 = 231273;

    /**
     * Index into legs[0].steps of the highlighted row. -1 matches no row, so nothing is
     * highlighted.
     */
    private int mCurrentSelection = -1;

    private StepListAdapter mAdapter;
    /**
     * Animates to the route midpoint and reapplies the fitted zoom. The completion Runnable does
     * nothing. The item-click handler also calls this with a null view.
     */
    private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mGoogleMapView.getController().animateTo(getRouteCenter(), new Runnable() {
                @Override
                public void run() {

                }
            });
            mGoogleMapView.setZoom(ZOOM_LEVEL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJourney = (Journey) getIntent().getSerializableExtra(JourneyPlannerActivity.EXTRA_JOURNEY);
        if (mJourney == null) {
            finish();
        } else {
            mRouteJourney = (RouteJourney) getIntent().getSerializableExtra(JourneyResultsActivity.EXTRA_ROUTE_JOURNEY);
            if (mRouteJourney == null) {
                finish();
            } else {
                // Route bounds become microdegrees, e.g. 51.553558 × 1E6 = 51553558. These static
                // fields feed getRouteCenter.
                lat2 = (int)(mRouteJourney.northeast.lat * 1E6);
                lon2 = (int)(mRouteJourney.northeast.lng * 1E6);
                lat1 = (int)(mRouteJourney.southwest.lat * 1E6);
                lon1 = (int)(mRouteJourney.southwest.lng * 1E6);

                setContentView(R.layout.journey_detail_results);
                mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mList = (ListView) findViewById(R.id.list);

                // Any other travel mode, including null, gets the transit title.
                int nResId = 0;
                if (mRouteJourney.travel_mode == TravelMode.WALKING) {
                    nResId = R.string.walking;
                } else if (mRouteJourney.travel_mode == TravelMode.BICYCLING) {
                    nResId = R.string.cycling;
                } else if (mRouteJourney.travel_mode == TravelMode.DRIVING) {
                    nResId = R.string.driving;
                } else {
                    nResId = R.string.transit;
                }

                if (nResId != 0) {
                    setTitle(nResId);
                    // Any Throwable from the action bar calls is ignored, leaving only the window
                    // title set.
                    try {
                        if (getActionBar() != null) {
                            getActionBar().setDisplayHomeAsUpEnabled(true);
                            getActionBar().setTitle(nResId);
                        }
                    }
                    catch (Throwable e) {
                    }
                }

                // Both panels share one listener, and updateHeader makes only one of them visible
                // according to the travel mode.
                findViewById(R.id.panel_non_transit).setOnClickListener(mHeaderClickListener);
                findViewById(R.id.panel_transit).setOnClickListener(mHeaderClickListener);
                mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Rows show the first leg's steps only, so the position indexes
                        // legs[0].steps and the step overlay's selection.
                        mCurrentSelection = position;

                        // Relies on initMap having already run at first layout, because that is
                        // where mStepsGoogleOverlay is created.
                        mStepsGoogleOverlay.setSelectedStep(mCurrentSelection);

                        if (position >= 0) {
                            StepJourney step = mRouteJourney.legs.get(0).steps.get(mCurrentSelection);
                            // Step start converted to microdegrees, e.g. lat 51.5 × 1E6 =
                            // 51500000, then zoomed to 15 + 3 = 18.
                            mGoogleMapView.getController().animateTo(new GeoPoint((int)(step.startLocation.lat * 1E6), (int)(step.startLocation.lng * 1E6)), new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                            mGoogleMapView.setZoom(ZOOM_LEVEL_DETAIL + 3);
                        } else {
                            // A negative position falls back to the header behaviour of centering
                            // the whole route.
                            mHeaderClickListener.onClick(null);
                        }

                        mGoogleMapView.postInvalidate();

                        // Rebinding every row lets getView move the highlight to the new
                        // mCurrentSelection.
                        mAdapter.notifyDataSetInvalidated();
                    }
                });
                // Assumes the route has at least one leg. The resource id is 0 because getView
                // inflates its own row layout and never uses ArrayAdapter's default view.
                mAdapter = new StepListAdapter(this, 0, mRouteJourney.legs.get(0).steps);
                mList.setAdapter(mAdapter);

                updateHeader();

                mGoogleMapView = (JourneyMapView) findViewById(R.id.poi_map_view);
                mMyGoogleLocationOverlay = new MyLocationOverlay(this, mGoogleMapView);

                mContainer = (ViewGroup) findViewById(R.id.home_container);
                // Map setup waits for the container's first layout pass. onGlobalLayout removes
                // this listener before calling initMap, so the overlays are added only once.
                mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

                if (savedInstanceState != null) {
                    int lat = savedInstanceState.getInt("lat", -1);
                    int lon = savedInstanceState.getInt("lon", -1);

                    // A restored center is used only when both coordinates were saved.
                    // Otherwise initMap fits the route bounds.
                    if (savedInstanceState.containsKey("lat") && savedInstanceState.containsKey("lon")) {
                        tmpGeoPoint = new GeoPoint(lat, lon);
                    }

                    // A missing zoom reads as -1, which initMap treats as having no saved view.
                    tmpZoomLevel = savedInstanceState.getInt("zoom", -1);
                }

                // Registered only when both extras are present; onDestroy unregisters it.
                registerReceiver();
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        initMap();
    }

    /**
     * The overlays are added in this order, which is the order in which the map's overlay list
     * draws them. mStepsGoogleOverlay is kept so row clicks can change its selected step.
     */
    public synchronized void initMap() {

        List<Overlay> mapOverlays = mGoogleMapView.getOverlays();
        mapOverlays.add(mMyGoogleLocationOverlay);

        mapOverlays.add(new JourneyRouteOverlay(this, mRouteJourney));
        mapOverlays.add(new JourneyOverlay(this, mGoogleMapView, mRouteJourney));

        mStepsGoogleOverlay = new JourneyStepOverlay(this, mGoogleMapView, mRouteJourney);
        mapOverlays.add(mStepsGoogleOverlay);


        mGoogleMapView.setBuiltInZoomControls(true);
        mGoogleMapView.setClickable(true);
        mGoogleMapView.setEnabled(true);

        // The saved view wins only when both center and zoom were restored. Otherwise the map
        // centers on the route midpoint and fits its bounds, and that fitted zoom is stored in the
        // static ZOOM_LEVEL for later header taps.
        if (tmpGeoPoint != null && tmpZoomLevel > -1) {
            mGoogleMapView.getController().setCenter(tmpGeoPoint);
            mGoogleMapView.setZoom(tmpZoomLevel);
            setMapView();
        } else {
            mGoogleMapView.getController().setCenter(getRouteCenter());

            // osmdroid's double constructor takes degrees in north, east, south, west order, so
            // the raw lat/lng values are passed here rather than the microdegree fields.
            ZOOM_LEVEL = mGoogleMapView.getZoomToBoundingBox(new BoundingBoxE6(mRouteJourney.northeast.lat, mRouteJourney.northeast.lng, mRouteJourney.southwest.lat, mRouteJourney.southwest.lng));
            mGoogleMapView.setZoom(ZOOM_LEVEL);
            setMapView();
        }
    }

    /**
     * Midpoint with integer division, which truncates toward zero, e.g. lat2 1000 and lat1 401
     * give 1000 + (-599 / 2) = 1000 - 299 = 701.
     */
    public GeoPoint getRouteCenter() {
        return new GeoPoint(lat2 + (lat1 - lat2) / 2,
                lon2 + (lon1 - lon2) / 2);
    }

    /**
     * Runs after the map is positioned on either branch of initMap. It wires the center-on-me
     * button, turns on location updates unless the gps_preference setting (default true) is off,
     * and installs a pan/zoom listener that does nothing.
     */
    private void setMapView() {
        mGoogleMapView.setVisibility(View.VISIBLE);
        findViewById(R.id.center_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception from this animation is ignored and the map stays where it is.
                    mGoogleMapView.getController().animateTo(mMyGoogleLocationOverlay.getMyLocation(), new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                } catch (Exception ex) {

                }
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean gpsEnabled = sp.getBoolean("gps_preference", true);
        if (gpsEnabled) {
            if (mMyGoogleLocationOverlay != null) {
                mMyGoogleLocationOverlay.enableMyLocation();
            }
        }

        mGoogleMapView.setOnPanListener(new JourneyMapView.OnPanAndZoomListener() {
            @Override
            public void onPanZoom(int newLevel) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Center is stored in microdegrees and zoom as a level, under the keys onCreate reads back
        // into tmpGeoPoint and tmpZoomLevel.
        GeoPoint point = mGoogleMapView.getMapCenter();

        outState.putInt("lat", point.getLatitudeE6());
        outState.putInt("lon", point.getLongitudeE6());

        outState.putInt("zoom", mGoogleMapView.getZoomLevel());
    }

    /**
     * Only the first leg feeds the header. Null or empty legs leave both panels as the layout
     * defines them.
     */
    private void updateHeader() {
        if (mRouteJourney.legs != null && mRouteJourney.legs.size() > 0) {
            LegJourney legJourney = mRouteJourney.legs.get(0);
            if (mRouteJourney.travel_mode == TravelMode.TRANSIT) {

                findViewById(R.id.panel_non_transit).setVisibility(View.GONE);
                findViewById(R.id.panel_transit).setVisibility(View.VISIBLE);

                TextView tvArrival = (TextView) findViewById(R.id.tv_arrival);
                tvArrival.setText(getString(R.string.arrival, legJourney.arrivalTime));

                TextView tvDeparture = (TextView) findViewById(R.id.tv_departure);
                tvDeparture.setText(getString(R.string.departure, legJourney.departureTime));

                TextView tvTotalTime = (TextView) findViewById(R.id.tv_pb_mins);
                tvTotalTime.setText(legJourney.duration.text);

                TextView tvMiles = (TextView) findViewById(R.id.tv_pb_dist);
                tvMiles.setText(legJourney.distance.text);

                TextView tvCal = (TextView) findViewById(R.id.tv_pb_cal);
                JourneyUtils.setCalories(JourneyDetailResultsActivity.this, tvCal, TravelMode.TRANSIT, legJourney.distance.value);

                TextView tvKg = (TextView) findViewById(R.id.tv_pb_co2);
                // co2 is divided by 1000 before formatting, e.g. 2500 becomes 2.5.
                tvKg.setText(getString(R.string.calc_co2, JourneyUtils.formatDistance(mRouteJourney.co2 / 1000.0)));
            } else {

                findViewById(R.id.panel_non_transit).setVisibility(View.VISIBLE);
                findViewById(R.id.panel_transit).setVisibility(View.GONE);

                TextView tvTotalTime = (TextView) findViewById(R.id.tv_time);
                TextView tvMiles = (TextView) findViewById(R.id.tv_miles);
                TextView tvCal = (TextView) findViewById(R.id.tv_calories);
                TextView tvKg = (TextView) findViewById(R.id.tv_kgco2);

                // Distance is divided by 1609 and duration by 60 before formatting, e.g. 3218
                // becomes 2.0 and 150 becomes 2.5.
                tvMiles.setText(JourneyUtils.formatDistance(legJourney.distance.value / 1609.0));
                tvTotalTime.setText(JourneyUtils.formatOneDigit(legJourney.duration.value / 60.0));
                tvCal.setText(JourneyUtils.getCalories(mRouteJourney));
                JourneyUtils.setCO2(tvKg, mRouteJourney);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is shown unchanged every time.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.journey_planner_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean exec = true;
        int id = item.getItemId();

        // The close broadcast also reaches this activity's own receiver, so it finishes here along
        // with every other receiver registered for that action. Home finishes only this activity.
        if (id == R.id.action_close) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(JourneyPlannerActivity.ACTION_CLOSE_MESSAGE_RECEIVED));
        } else if (id == android.R.id.home) {
            finish();
        } else {
            exec = super.onOptionsItemSelected(item);
        }
        return exec;
    }

    /**
     * Binds the first leg's steps to rows. Rows are recycled through a JourneyViewHolder stored as
     * the view tag.
     */
    class StepListAdapter extends ArrayAdapter<StepJourney> {

        public StepListAdapter(Context context, int textViewResourceId, ArrayList<StepJourney> objects) {

            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            JourneyViewHolder viewHolder;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.journey_detail_results_row, parent, false);

                viewHolder = new JourneyViewHolder();

                viewHolder.tvText = (TextView) view.findViewById(R.id.tv_text);
                viewHolder.tvTotalTime = (TextView) view.findViewById(R.id.tv_total_time);

                viewHolder.ivTypeIconLocal = (ImageView) view.findViewById(R.id.type_icon_local);
                viewHolder.ivTypeIconWeb = (ImageView) view.findViewById(R.id.type_icon_network);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (JourneyViewHolder) convertView.getTag();
            }

            StepJourney rec = getItem(position);
            if (rec != null) {

                // Rows are recycled, so the background is set on every bind to clear a highlight
                // left from an earlier position.
                if (position == mCurrentSelection) {
                    view.setBackgroundResource(R.drawable.abc_list_pressed_holo_light);
                } else {
                    view.setBackgroundDrawable(null);
                }

                // Html.fromHtml passes tags it does not handle to this handler, which inserts a
                // newline at each opening "xxdiv" tag.
                viewHolder.tvText.setText(Html.fromHtml(rec.html_instructions, null, new Html.TagHandler() {
                    @Override
                    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                        if (opening) {
                            if (tag.equalsIgnoreCase("xxdiv")) {
                                output.append("\n");
                            }
                        }
                    }
                }));
                viewHolder.tvTotalTime.setText(rec.distance.text + " / ca." + rec.duration.text);

                // Icons are reset on every bind so a recycled row never keeps the web icon from an
                // earlier transit step.
                viewHolder.ivTypeIconLocal.setVisibility(View.VISIBLE);
                viewHolder.ivTypeIconWeb.setVisibility(View.GONE);

                if (mRouteJourney.travel_mode == TravelMode.WALKING) {
                    viewHolder.ivTypeIconLocal.setImageResource(R.drawable.ico_result_walk);
                } else if (mRouteJourney.travel_mode == TravelMode.BICYCLING) {
                    viewHolder.ivTypeIconLocal.setImageResource(R.drawable.ico_result_cycle);
                } else if (mRouteJourney.travel_mode == TravelMode.DRIVING) {
                    viewHolder.ivTypeIconLocal.setImageResource(R.drawable.ico_result_car);
                } else if ((mRouteJourney.travel_mode == TravelMode.TRANSIT)) {

                    // Walking parts of a transit route, and steps without transit details, keep
                    // the distance/duration text. Rides show duration and stop count instead, e.g.
                    // "12 mins / 5 stops".
                    if (rec.travelMode == TravelMode.WALKING || rec.transitDetails == null) {
                        viewHolder.tvTotalTime.setText(rec.distance.text + " / ca." + rec.duration.text);
                    } else {
                        viewHolder.tvTotalTime.setText(rec.duration.text + " / " + rec.transitDetails.numStops + " stops");
                    }

                    if (rec.transitDetails != null && rec.transitDetails.line != null) {

                        // Occurrences of vehicleName in the instructions are replaced by the
                        // line's short name, or its full name when there is none, e.g. "Bus
                        // towards X" with short name "42" becomes "42 towards X". The arrival stop
                        // is appended when arrive is 0, otherwise the departure stop.
                        if (!rec.transitDetails.line.vehicleType.equals(VehicleType.OTHER) && !TextUtils.isEmpty(rec.transitDetails.line.vehicleName)) {
                            String sName;
                            if (!TextUtils.isEmpty(rec.transitDetails.line.shortName)) {
                                sName = rec.transitDetails.line.shortName;
                            } else {
                                sName = rec.transitDetails.line.name;
                            }


                            String sReplaceText = rec.html_instructions;
                            sReplaceText = sReplaceText.replace(rec.transitDetails.line.vehicleName, sName);

                            if (mJourney.arrive == 0) {
                                sReplaceText += "<br>" + getString(R.string.journey_arrival_at, rec.transitDetails.arrivalStopName);
                            } else {
                                sReplaceText += "<br>" + getString(R.string.journey_departure_at, rec.transitDetails.departureStopName);
                            }

                            viewHolder.tvText.setText(Html.fromHtml(sReplaceText));
                        }

                        // Icon precedence is vehicleLocalIcon, then vehicleIcon, then the line
                        // icon, loaded by Picasso into the web image view. With none of them the
                        // walk icon stays in the local view.
                        if (!TextUtils.isEmpty(rec.transitDetails.line.vehicleLocalIcon)) {
                            viewHolder.ivTypeIconLocal.setVisibility(View.GONE);
                            viewHolder.ivTypeIconWeb.setVisibility(View.VISIBLE);
                            Picasso.with(JourneyDetailResultsActivity.this).load(rec.transitDetails.line.vehicleLocalIcon).into(viewHolder.ivTypeIconWeb);
                        } else if (!TextUtils.isEmpty(rec.transitDetails.line.vehicleIcon)) {
                            viewHolder.ivTypeIconLocal.setVisibility(View.GONE);
                            viewHolder.ivTypeIconWeb.setVisibility(View.VISIBLE);
                            Picasso.with(JourneyDetailResultsActivity.this).load(rec.transitDetails.line.vehicleIcon).into(viewHolder.ivTypeIconWeb);
                        } else if (!TextUtils.isEmpty(rec.transitDetails.line.icon)) {
                            viewHolder.ivTypeIconLocal.setVisibility(View.GONE);
                            viewHolder.ivTypeIconWeb.setVisibility(View.VISIBLE);
                            Picasso.with(JourneyDetailResultsActivity.this).load(rec.transitDetails.line.icon).into(viewHolder.ivTypeIconWeb);
                        } else {
                            viewHolder.ivTypeIconLocal.setImageResource(R.drawable.ico_result_walk);
                        }
                    } else {
                        viewHolder.ivTypeIconLocal.setImageResource(R.drawable.ico_result_walk);
                    }
                }
            }
            return view;
        }

        private class JourneyViewHolder {
            public TextView tvText;
            public TextView tvTotalTime;
            public ImageView ivTypeIconLocal;
            public ImageView ivTypeIconWeb;
        }
    }

    /**
     * MapActivity requires this override; returning true reports that a route is being displayed.
     */
    protected boolean isRouteDisplayed() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the location updates that setMapView may have started.
        if (mMyGoogleLocationOverlay != null) {
            mMyGoogleLocationOverlay.disableMyLocation();
        }

        unregisterReceiver();
    }

    protected void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseMessageListener, new IntentFilter(JourneyPlannerActivity.ACTION_CLOSE_MESSAGE_RECEIVED));
    }

    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseMessageListener);
    }

    /**
     * Finishes only on the close action. Any Throwable raised while handling it is printed rather
     * than propagated.
     */
    private BroadcastReceiver mCloseMessageListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if (JourneyPlannerActivity.ACTION_CLOSE_MESSAGE_RECEIVED.equals(intent.getAction())) {
                        finish();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

}
