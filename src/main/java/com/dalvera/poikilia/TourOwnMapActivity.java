/*
 * Shows a tour layer on one of two stacked map views: a tile map built from the layer's own maps,
 * or a Google map. Each view gets overlays for the user's location, triggered zones, the tour
 * route, and zones with their POIs. onCreate looks up the layer from the intent and registers for
 * the first global layout of the container. That callback runs initMap, which configures both
 * views, picks one, and calls setMapView to show it. mMapViewSelection is the shared state that
 * decides which view onResume, navigation, centering and redraws act on.
 */
package com.dalvera.poikilia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.dalvera.poikilia.map.osm.tile.PoikiliaTileSource;
import com.dalvera.poikilia.map.overlay.google.ZoneAndPoiOverlay;
import com.dalvera.poikilia.map.overlay.google.ZonesPolygonOverlay;
import com.dalvera.poikilia.map.overlay.poi.TourRouteOverlay;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;

import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class TourOwnMapActivity extends MapActivity implements
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Which view is visible and receives navigation, centering and redraws. initMap and
	 * refreshMapType reassign it, and setMapView forces Google whenever the layer has no maps of
	 * its own.
	 */
	private MapViewSelection mMapViewSelection = MapViewSelection.OSM;

	private enum MapViewSelection {
		Google, OSM,
	}

	private com.dalvera.poikilia.map.MapView mPoiMapView;
	private com.google.android.maps.MapView mGoogleMapView;

	private ZonesPolygonOverlay mGoogleTriggeredZones;
	private com.dalvera.poikilia.map.overlay.poi.ZonesPolygonOverlay mPoiTriggeredZones;

	private ZoneAndPoiOverlay mZonePoiGoogleOverlay;
	private com.dalvera.poikilia.map.overlay.poi.ZoneAndPoiOverlay mZonePoiOwnOverlay;

	private Layer mLayer;

	private com.google.android.maps.MyLocationOverlay mMyGoogleLocationOverlay;
	private com.dalvera.poikilia.map.overlay.poi.MyLocationOverlay mMyPoiLocationOverlay;

	/**
	 * Last type passed to refreshMapType. Starting empty makes the first call count as a change,
	 * so the type gets recorded.
	 */
	private String mMapType = "";

	private ViewGroup mContainer;

	/**
	 * Tile size is copied from RootActivity's static fields in onCreate and handed to the tile
	 * source in initMap.
	 */
	int mTilePixelsW, mTilePixelsH;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_map);

		// A resource boolean decides whether the center-me button shows at all; its click handler
		// is attached later in setMapView.
		boolean isCenterMeVisible = getResources().getBoolean(
				R.bool.center_me_visible);
		View centerMe = findViewById(R.id.center_me);
		centerMe.setVisibility(isCenterMeVisible ? View.VISIBLE : View.GONE);

		mPoiMapView = (com.dalvera.poikilia.map.MapView) findViewById(R.id.poi_map_view);
		mGoogleMapView = (com.google.android.maps.MapView) findViewById(R.id.g_map_view);

		// Both location overlays exist from here on, so onResume and onStop can enable or disable
		// them before initMap has added them to a view.
		mMyPoiLocationOverlay = new com.dalvera.poikilia.map.overlay.poi.MyLocationOverlay(
				this, mPoiMapView);
		mMyGoogleLocationOverlay = new MyLocationOverlay(this, mGoogleMapView);

		Intent intent = getIntent();
		if (intent != null) {
			String tourId = intent
					.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			mLayer = LayersTree.getLayer(tourId);

			mContainer = (ViewGroup) findViewById(R.id.home_container);
			mTilePixelsW = RootActivity.mTilePixelsW;
			mTilePixelsH = RootActivity.mTilePixelsH;

			// Map setup waits until the container's first layout pass; see onGlobalLayout.
			mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onGlobalLayout() {
		// The listener is removed before initMap runs, so layout passes caused by initMap's own
		// changes do not trigger it again. navigateToZone and navigateToPoi also call this method
		// directly when setup has not happened yet.
		mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		// Any Throwable from initMap is logged under the "POI" tag and swallowed, leaving whatever
		// fields were already set in place.
		try {
			initMap();
		} catch (Throwable t) {
			Log.e("POI", t.toString());
		}
	}

	private void initMap() {
		// A layer with its own maps selects the tile view and stores "tourmap" as the map
		// preference, so the value onResume later reads keeps that view. Otherwise the Google view
		// is selected.
		if (mLayer.mMaps.size() > 0) {
			mMapViewSelection = MapViewSelection.OSM;
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(TourOwnMapActivity.this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("map_preference", "tourmap");
			editor.commit();
		} else {
			mMapViewSelection = MapViewSelection.Google;
		}

		// The first zone centers both views, so the layer must have at least one zone.
		Zone zone = mLayer.mZones.get(0);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Zone outlines show only when the developer preference (default true) is on and the
		// layer's registered flag equals 1. onResume recomputes the same rule.
		boolean showTriggeredZones = sp.getBoolean("developer_show_zones", true)
				&& (mLayer.registered == 1);

		if (mLayer.mMaps.size() > 0) {
			PoikiliaTileSource tileSource = new PoikiliaTileSource(mLayer, 1,
					mLayer.mMaps.size(), mTilePixelsW, mTilePixelsH, ".tile",
					"http://www.maptiles.example/content/maps/");
			mPoiMapView.setTileSource(tileSource);
			mPoiMapView.setLayer(mLayer);

			// Overlays go in this order: location, zones, route, then zones and POIs. Later
			// entries in an overlay list draw over earlier ones.
			mPoiMapView.getOverlays().add(mMyPoiLocationOverlay);

			mPoiTriggeredZones = new com.dalvera.poikilia.map.overlay.poi.ZonesPolygonOverlay(
					this, mLayer);
			mPoiMapView.getOverlays().add(mPoiTriggeredZones);
			mPoiTriggeredZones.enabled = showTriggeredZones;
			mPoiMapView.getOverlays().add(new TourRouteOverlay(this, mLayer));
			mZonePoiOwnOverlay = new com.dalvera.poikilia.map.overlay.poi.ZoneAndPoiOverlay(
					this, mPoiMapView, mLayer);
			mPoiMapView.getOverlays().add(mZonePoiOwnOverlay);
			mPoiMapView.setBuiltInZoomControls(true);
			mPoiMapView.setMultiTouchControls(true);
			// Default zoom is the 1-based index of the first map flagged mDefault. With maps [a,
			// b*, c] the loop stops at i=1, giving zoom 2; with no flagged map the zoom stays 1.
			int defaultZoom = 1;
			for (int i = 0; i < mLayer.mMaps.size(); i++) {
				if (mLayer.mMaps.get(i).mDefault) {
					defaultZoom = i + 1;
					break;
				}
			}
			mPoiMapView.setZoomLevel(defaultZoom);
			// Degrees become microdegrees by multiplying by 1E6 and truncating. For example, a
			// latitude of 48.1374 becomes 48137400.
			mPoiMapView.setCenter(new GeoPoint((int) (zone.lat * 1E6),
					(int) (zone.lng * 1E6)));
		}

		// The Google view is configured whether or not the layer has maps, so refreshMapType can
		// switch to it at any time.
		List<Overlay> mapOverlays = mGoogleMapView.getOverlays();
		mapOverlays.add(mMyGoogleLocationOverlay);
		mGoogleTriggeredZones = new ZonesPolygonOverlay(this, mLayer);
		mapOverlays.add(mGoogleTriggeredZones);
		mGoogleTriggeredZones.enabled = showTriggeredZones;
		mapOverlays.add(new com.dalvera.poikilia.map.overlay.google.TourRouteOverlay(
				mLayer));
		mZonePoiGoogleOverlay = new ZoneAndPoiOverlay(this, mGoogleMapView,
				mLayer);
		mapOverlays.add(mZonePoiGoogleOverlay);
		mGoogleMapView.setBuiltInZoomControls(true);
		mGoogleMapView.setClickable(true);
		mGoogleMapView.setEnabled(true);
		mGoogleMapView.getController()
				.setCenter(
						new com.google.android.maps.GeoPoint(
								(int) (zone.lat * 1E6), (int) (zone.lng * 1E6)));

		// High-density screens get one zoom level more: 18 instead of 17.
		if (RootActivity.mHdpi) {
			mGoogleMapView.getController().setZoom(18);
		} else {
			mGoogleMapView.getController().setZoom(17);
		}

		setMapView();
	}

	/**
	 * MapActivity requires this method; returning false reports that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onStop() {
		// Location updates stop with the activity. Any failure is printed and ignored so that
		// super.onStop still runs.
		try {
			if (mMyGoogleLocationOverlay != null)
				mMyGoogleLocationOverlay.disableMyLocation();
			if (mMyPoiLocationOverlay != null)
				mMyPoiLocationOverlay.disableMyLocation();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// GPS defaults to on. Each overlay is enabled only if it is not already listening.
		boolean gpsEnabled = sp.getBoolean("gps_preference", true);
		if (gpsEnabled) {
			try {
				if (mMyGoogleLocationOverlay != null
						&& !mMyGoogleLocationOverlay.isMyLocationEnabled()) {
					mMyGoogleLocationOverlay.enableMyLocation();
				}

				if (mMyPoiLocationOverlay != null
						&& !mMyPoiLocationOverlay.isMyLocationEnabled()) {
					mMyPoiLocationOverlay.enableMyLocation();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		// The preference defaults to "map"; initMap overwrites it with "tourmap" for layers that
		// have their own maps.
		String mapType = sp.getString("map_preference", "map");
		refreshMapType(mapType);

		boolean showTriggeredZones = sp.getBoolean("developer_show_zones", true)
				&& (mLayer.registered == 1);

		// The flag is changed and a redraw posted only when the rule's result differs from the
		// overlay's current state. The redraw goes to the visible view.
		if (mPoiTriggeredZones != null
				&& showTriggeredZones != mPoiTriggeredZones.enabled) {
			mPoiTriggeredZones.enabled = showTriggeredZones;
			if (mMapViewSelection == MapViewSelection.Google)
				mGoogleMapView.postInvalidate();
			else
				mPoiMapView.postInvalidate();
		}

		if (mGoogleTriggeredZones != null
				&& showTriggeredZones != mGoogleTriggeredZones.enabled) {
			mGoogleTriggeredZones.enabled = showTriggeredZones;
			if (mMapViewSelection == MapViewSelection.Google)
				mGoogleMapView.postInvalidate();
			else
				mPoiMapView.postInvalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Search is consumed and does nothing. Back ends the tour through TourTabActivity.endTour
		// instead of the default handling. Every other key goes to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			handled = true;
			break;

		case KeyEvent.KEYCODE_BACK:
			TourTabActivity.endTour(this);
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the search UI.
		return false;
	}

	private void setMapView() {
		// The tile map is shown only for a layer with maps while OSM is selected. Without maps,
		// the selection is forced to Google, whatever it was before.
		if (mLayer.mMaps.size() > 0) {
			if (mMapViewSelection == MapViewSelection.OSM) {
				// show poi map
				mGoogleMapView.setVisibility(View.INVISIBLE);
				mPoiMapView.setVisibility(View.VISIBLE);

				View centerMe = findViewById(R.id.center_me);
				// The center-me listener is reattached each time the view switches, and it calls
				// centerMe, which reads mMapViewSelection at click time.
				centerMe.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						centerMe();
					}
				});
			}
		} else {
			mMapViewSelection = MapViewSelection.Google;
		}

		if (mMapViewSelection == MapViewSelection.Google) {
			// show google map
			mPoiMapView.setVisibility(View.INVISIBLE);
			mGoogleMapView.setVisibility(View.VISIBLE);

			View centerMe = findViewById(R.id.center_me);
			centerMe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					centerMe();
				}
			});
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean gpsEnabled = sp.getBoolean("gps_preference", true);

		// Unlike onResume, this enables location on both overlays without checking whether they
		// are already enabled.
		if (gpsEnabled) {
			if (mMyGoogleLocationOverlay != null)
				mMyGoogleLocationOverlay.enableMyLocation();
			if (mMyPoiLocationOverlay != null)
				mMyPoiLocationOverlay.enableMyLocation();
		}
	}

	/**
	 * Goes to the first zone without the highlight animation. It does nothing when there is no
	 * layer or the layer has no zones.
	 */
	public void navigateToBegin() {
		if (mLayer != null) {
			if (mLayer.mZones.size() > 0) {
				navigateToZone(mLayer.mZones.get(0).id, false);
			}
		}
	}

	public void navigateToZone(String zoneId) {
		navigateToZone(zoneId, true);
	}

	public void navigateToZone(String zoneId, boolean startAnimation) {
		// Before the first layout the maps are not set up yet, so that is done now.
		if (mZonePoiGoogleOverlay == null)
			onGlobalLayout();
		// An unknown zone id leaves the map untouched.
		Zone zone = mLayer.getZone(zoneId);
		if (zone != null) {
			if (mMapViewSelection == MapViewSelection.Google) {
				mGoogleMapView.getController().animateTo(
						new com.google.android.maps.GeoPoint((int) (zone.lat * 1E6),
								(int) (zone.lng * 1E6)));
				if (startAnimation) {
					// The second argument is true here for zones and false in navigateToPoi for
					// POIs.
					mZonePoiGoogleOverlay.startAnimation(zone.id, true);
				}
			} else {
				mPoiMapView.animateTo(new GeoPoint((int) (zone.lat * 1E6),
						(int) (zone.lng * 1E6)));
				if (startAnimation) {
					mZonePoiOwnOverlay.startAnimation(zone.id, true);
				}
			}
		}
	}

	public void navigateToPoi(String poiId) {
		if (mZonePoiGoogleOverlay == null)
			onGlobalLayout();
		// Same flow as navigateToZone, but the POI highlight always starts.
		Poi poi = mLayer.getPoi(poiId);
		if (poi != null) {
			if (mMapViewSelection == MapViewSelection.Google) {
				mGoogleMapView.getController().animateTo(
						new com.google.android.maps.GeoPoint((int) (poi.lat * 1E6),
								(int) (poi.lng * 1E6)));
				mZonePoiGoogleOverlay.startAnimation(poi.id, false);
			} else {
				mPoiMapView.animateTo(new GeoPoint((int) (poi.lat * 1E6),
						(int) (poi.lng * 1E6)));
				mZonePoiOwnOverlay.startAnimation(poi.id, false);
			}

		}
	}

	public void redrawMap() {
		if (mMapViewSelection == MapViewSelection.Google) {
			mGoogleMapView.postInvalidate();
		} else if (mMapViewSelection == MapViewSelection.OSM) {
			mPoiMapView.postInvalidate();
		}
	}

	public void refreshMapType(String mapType) {
		// "map", "satellite" and "hybrid" select Google; "tourmap" selects the tile view; any
		// other string keeps the current selection. For example, "tourmap" on a layer without maps
		// sets OSM, and then setMapView turns it back to Google.
		if (mapType.equals("map") || mapType.equals("satellite")
				|| mapType.equals("hybrid")) {
			if (mMapViewSelection == MapViewSelection.OSM) {
				mMapViewSelection = MapViewSelection.Google;
				setMapView();
			}
		} else if (mapType.equals("tourmap")) {
			if (mMapViewSelection == MapViewSelection.Google) {
				mMapViewSelection = MapViewSelection.OSM;
				setMapView();
			}
		}

		if (mMapViewSelection == MapViewSelection.Google) {
			// "satellite" and "hybrid" both just turn on satellite imagery.
			if (mapType.equals("map")) {
				mGoogleMapView.setSatellite(false);
			} else if (mapType.equals("satellite")) {
				mGoogleMapView.setSatellite(true);
			} else if (mapType.equals("hybrid")) {
				mGoogleMapView.setSatellite(true);
			}
		}

		// A redraw is posted only when the type actually changed. The new type is recorded
		// whichever view is shown.
		if (!mMapType.equals(mapType)) {
			if (mMapViewSelection == MapViewSelection.Google)
				mGoogleMapView.postInvalidate();

			mMapType = mapType;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.menu_my_locations) {
			centerMe();
		} else {
			// Any other item is handed to the parent activity's handler, which decides the return
			// value.
			handled = getParent().onOptionsItemSelected(item);
		}

		return handled;
	}

	private void centerMe() {
		// On the tile view, the overlay's fix is used, falling back to the newest cached location.
		// The map moves only when that point lies inside the layer's bounds; otherwise a dialog
		// says the location is outside the map.
		if (mMapViewSelection == MapViewSelection.OSM) {
			GeoPoint gp = mMyPoiLocationOverlay.getMyLocation();

			if (gp == null) {
				// Fall back to the last known location
				if (getLastKnownLocation() != null) {
					gp = new GeoPoint(getLastKnownLocation());
				}
			}

			if (gp != null) {
				// BoundingBoxE6 takes its edges in the order north, east, south, west.
				BoundingBoxE6 box = new BoundingBoxE6(mLayer.maxlat,
						mLayer.maxlng, mLayer.minlat, mLayer.minlng);
				if (box.contains(gp)) {
					try {
						mPoiMapView.animateTo(gp);						
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.loc_outside_map_message)
							.setTitle(R.string.loc_outside_map_title)
							.setPositiveButton(R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} else {
			try {
				// On the Google view the overlay's fix is used, falling back to the cached
				// location, with no bounds check. Exceptions from animating are printed and
				// ignored.
				com.google.android.maps.GeoPoint gp = mMyGoogleLocationOverlay
						.getMyLocation();

				if (gp == null) {
					// Fall back to the last known location
					if (getLastKnownLocation() != null) {
						// The cached location's degrees are converted to microdegrees, as
						// elsewhere.
						int lat = (int) (getLastKnownLocation().getLatitude() * 1E6);
						int lng = (int) (getLastKnownLocation()
								.getLongitude() * 1E6);
						gp = new com.google.android.maps.GeoPoint(lat, lng);
					}
				}

				mGoogleMapView.getController().animateTo(gp);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private Location getLastKnownLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are listed. They are tried from last to first, and the first
		// non-null cached fix wins; null is returned if none has one. With ["network", "gps"], for
		// example, gps is asked first.
		List<String> providers = locationManager.getProviders(true);
		Location bestLocation = null;
		for (int i = providers.size() - 1; i >= 0; i--) {
			bestLocation = locationManager.getLastKnownLocation(providers
					.get(i));
			if (bestLocation != null) {
				break;
			}
		}
		return bestLocation;
	}
}
