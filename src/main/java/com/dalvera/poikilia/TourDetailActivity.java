/*
 * Shows the details of one tour, whose id arrives as an intent extra and is looked up through
 * LayersTree. The info tab shows the title, texts, a framed thumbnail and a buy button; the
 * location tab shows a map marker at the first zone. If the tour's zones or POIs have not been
 * parsed yet, LoadTourDetailsTask fetches and parses them first and then builds the UI; otherwise
 * the UI is built at once. While resumed, the activity rechecks ownership against the purchase
 * database, listens for an ownership broadcast and follows the GPS preference for location
 * updates. Button handlers open the download centre, purchase, tour start and directions.
 */
package com.dalvera.poikilia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.dalvera.poikilia.billing.PurchaseDatabase;
import com.dalvera.poikilia.map.overlay.google.TourOverlay;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnCancelListener so that cancelling the loading dialog of LoadTourDetailsTask
 * finishes the activity.
 */
public class TourDetailActivity extends MapActivity implements
		DialogInterface.OnCancelListener {
	static final String LOG_TAG = "TourDetail";
	/**
	 * Extra key for the layer id; it is read here and passed on to DownloadCentreActivity,
	 * SponsorsActivity and TourTabActivity.
	 */
	public static final String TOUR_ID = "com.dalvera.poikilia.TOUR_ID";
	public static final String ZONE_ID = "com.dalvera.poikilia.ZONE_ID";
	public static final String POI_ID = "com.dalvera.poikilia.POI_ID";

	/**
	 * Keeps the last usable fix from one provider; current() gives null whenever the provider is
	 * disabled or unavailable, or has not yet sent a nonzero fix.
	 */
	public static class LocationListener implements
			android.location.LocationListener {
		boolean mValid = false;
		String mProvider;
		Location mLastLocation;

		public LocationListener(String provider) {
			mProvider = provider;
			// Preallocated so onLocationChanged can copy fields into it with set() instead of
			// keeping the caller's object.
			mLastLocation = new Location(mProvider);
		}

		public void onLocationChanged(Location newLocation) {
			if (newLocation.getLatitude() == 0.0d
					&& newLocation.getLongitude() == 0.0d) {
				// Hack to filter out 0.0,0.0 locations
				return;
			}
			mLastLocation.set(newLocation);
			mValid = true;
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
			mValid = false;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// AVAILABLE does not make the listener valid again; only a new fix in
			// onLocationChanged does.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				mValid = false;
				break;
			}
		}

		public Location current() {
			return mValid ? mLastLocation : null;
		}
	}

	/**
	 * Static, so all instances of the activity share them; index 0 is GPS and index 1 is network,
	 * but only index 0 is registered and removed below.
	 */
	static LocationListener[] mLocationListeners = new LocationListener[] {
			new LocationListener(LocationManager.GPS_PROVIDER),
			new LocationListener(LocationManager.NETWORK_PROVIDER) };

	/**
	 * Message code posted to mHandler to rerun checkTourPayment after a delay.
	 */
	private static final int REFRESH = 5;

	/**
	 * Tracks whether the GPS listener is registered, so readSettings and onPause never register it
	 * twice or remove it needlessly.
	 */
	private boolean mGpsListening = false;
	private boolean mGps = true;

	private TabHost mTabHost;
	private Layer mLayer;
	private LoadTourDetailsTask mTask;

	/**
	 * Finishes at once when no layer matches the id. For example, mZonesCount 3 with mZonesParsed
	 * false starts the task, which calls initialze when it is done; with both counts 0, initialze
	 * runs directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the intent that started this activity
		Intent intent = getIntent();
		if (intent != null) {
			// Get the tour passed to this activity
			String tourId = intent.getStringExtra(TOUR_ID);
			mLayer = LayersTree.getLayer(tourId);
			if (mLayer != null)
				setTitle(mLayer.mTitle);
		}
		if (mLayer == null)
			finish();
		else {
			if (mLayer != null) {
				if ((mLayer.mZonesCount > 0 && !mLayer.mZonesParsed)
						|| (mLayer.mPoisCount > 0 && !mLayer.mPoisParsed)) { 
					mTask = new LoadTourDetailsTask();				
					mTask.execute();	
				}
				else initialze();
			} else {
				finish();
			}
			// Obtained here so that startReceivingLocationUpdates, called from onResume, finds a
			// non-null manager.
			mLocationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));

			// Register for GPS setting changes
			PreferenceManager.getDefaultSharedPreferences(this)
					.registerOnSharedPreferenceChangeListener(
							mSharedPreferenceChangeListener);

		}
	}

	@Override
	protected void onDestroy() {
		// Unregister for GPS setting changes
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(
						mSharedPreferenceChangeListener);
		if (mGpsListening)
			stopReceivingLocationUpdates();
		super.onDestroy();
		// Cancelling a running task means onPostExecute is not called, so initialze never runs on
		// a destroyed activity.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	/**
	 * Brings the GPS listener in line with gps_preference, which defaults to true. It is called
	 * from onResume and whenever a GPS-related preference changes.
	 */
	private void readSettings() {
		// Get GPS setting
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		mGps = prefs.getBoolean("gps_preference", true);
		if (mGps) {
			if (!mGpsListening)
				startReceivingLocationUpdates();
		} else {
			if (mGpsListening)
				stopReceivingLocationUpdates();
		}
	}

	/**
	 * Builds the layout and tabs. While the task is still loading, setContentView has not run, so
	 * findViewById returns null in setMapBound and checkTourPayment, and both do nothing until
	 * this has run.
	 */
	public void initialze() {
		setContentView(R.layout.tour_detail);

		setupTabHost();

		TabHost.TabSpec tab1 = mTabHost.newTabSpec("info");
		tab1.setIndicator(createIndicatorView(getResources().getString(
				R.string.info)));
		tab1.setContent(R.id.tab1);

		TabHost.TabSpec tab2 = mTabHost.newTabSpec("location");
		tab2.setIndicator(createIndicatorView(getResources().getString(
				R.string.location)));
		tab2.setContent(R.id.tab2);

		mTabHost.addTab(tab1);
		mTabHost.addTab(tab2);

		if (mLayer != null) {
			TextView vName = (TextView) findViewById(R.id.name);
			vName.setText(mLayer.mTitle);

			TextView vInfo = (TextView) findViewById(R.id.info);
			vInfo.setText(mLayer.mInfo);

			TextView vDescription = (TextView) findViewById(R.id.levelDescr);
			vDescription.setText(mLayer.mDescription);

			ImageView vIcon = (ImageView) findViewById(R.id.icon);
			// The thumbnail URL comes from the layer's image name inserted into
			// Config.layerThumbImageUrl.
			String url = String
					.format(
							Config.layerThumbImageUrl,
							mLayer.image);
			// When ImageManager has no bitmap for the URL, the bundled layer_thumb resource is
			// framed instead.
			Bitmap bm = ImageManager.getInstance(this).getImage(url);
			if (bm != null) {
				vIcon.setImageBitmap(overlay(bm));
			} else {
				Bitmap bmThumb = BitmapFactory.decodeResource(getResources(),
						R.drawable.layer_thumb);
				vIcon.setImageBitmap(overlay(bmThumb));
			}
			// The buy button is shown only for a paid tour that is not yet owned; checkTourPayment
			// later hides or updates it.
			if (mLayer.mPay && !mLayer.mOwned) {
				Button bt = (Button)findViewById(R.id.buy_tour);
				bt.setVisibility(View.VISIBLE);
				bt.setText(getString(R.string.buy_this_tour, mLayer.mPrice));
			}
		}
		// A resource flag can hide the download centre button for builds that do not offer it.
		boolean DOWNLOAD_CENTRE_VISIBLE = getResources().getBoolean(R.bool.download_centre_visible);
		if (!DOWNLOAD_CENTRE_VISIBLE) {
			findViewById(R.id.run_download_centre).setVisibility(
					View.GONE);      			
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		setMapBound();
		checkTourPayment();
		// Rechecks ownership 2000 ms after resuming, which catches a purchase recorded shortly
		// after returning to this screen.
		mHandler.sendEmptyMessageDelayed(REFRESH, 2000);
		// The receiver is registered on every resume and unregistered in onPause, so broadcasts
		// are handled only while the activity is in the foreground.
		IntentFilter intentFilter = new IntentFilter("com.dalvera.poikilia.TOUR_OWNER");
		mReceiver = new MyBroadcastReceiver();
		registerReceiver(mReceiver, intentFilter);		
		readSettings();
	}

	@Override
	protected void onPause() {
		// Nulled after unregistering so a second pause cannot unregister it twice.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}	
		super.onPause();
		if (mGpsListening)
			stopReceivingLocationUpdates();
	}
	
	/**
	 * Checks only paid, unowned tours. When PurchaseDatabase reports the market id as owned,
	 * LayersTree.setOwnerForTour is called, and the second test reads mLayer.mOwned again to
	 * decide whether the button stays visible. Any exception leaves the button as it was.
	 */
	private void checkTourPayment() {
		try {
			Button bt = (Button)findViewById(R.id.buy_tour);
			if (bt != null) {
				if (mLayer.mPay && !mLayer.mOwned) {
					try {
						PurchaseDatabase mDb = new PurchaseDatabase(this);
						if (mDb.isOwned(mLayer.mMarketId)) {
							LayersTree.setOwnerForTour(mLayer.mMarketId);
						}
						mDb.close();
					} catch (Exception e) {}
					if (mLayer.mPay && !mLayer.mOwned) {
						bt.setVisibility(View.VISIBLE);
						bt.setText(getString(R.string.buy_this_tour, mLayer.mPrice));
					}
					else bt.setVisibility(View.GONE);
				}
				else bt.setVisibility(View.GONE);
			}		
		} catch (Exception e) {  }			
	}

	/**
	 * Needs at least one zone and an existing mapview. Clearing the overlays first keeps repeated
	 * calls, from onResume and after loading, from stacking markers. Zoom is 18 on hdpi screens
	 * and 17 otherwise.
	 */
	private void setMapBound() {
		if (mLayer != null && mLayer.mZones.size() > 0) {
			MapView vMap = (MapView) findViewById(R.id.mapview);
			if (vMap != null) {

				vMap.setBuiltInZoomControls(true);
				vMap.setSatellite(false);
				vMap.setTraffic(false);

				List<Overlay> mapOverlays = vMap.getOverlays();
				mapOverlays.clear();
				// Add tour overlay
				Drawable drawable = this.getResources().getDrawable(R.drawable.tour_drop);

				// Create overlay for point
				TourOverlay itemizedOverlay = new TourOverlay(drawable, this);

				Zone zone = mLayer.mZones.get(0);
				// GeoPoint takes microdegrees, so a latitude of 41.5 becomes 41500000; the cast
				// truncates any further fraction.
				GeoPoint point = new GeoPoint((int) (zone.lat * 1E06),
						(int) (zone.lng * 1E06));

				// Create item with overlay
				OverlayItem overlayItem = new OverlayItem(point, mLayer.mTitle,
						mLayer.mTitle);

				// Add item to overlay and overlay to map
				itemizedOverlay.addOverlay(overlayItem);
				vMap.getController().setCenter(point);
				mapOverlays.add(itemizedOverlay);
				if (RootActivity.mHdpi)
					vMap.getController().setZoom(18);
				else
					vMap.getController().setZoom(17);
				
				vMap.postInvalidate();
			}
		}
	}
	
	/**
	 * Scales the source to the frame's size and draws the frame over it; a 300x200 source with a
	 * 120x90 frame becomes a 120x90 bitmap. RGB_565 has no alpha channel. On any exception the
	 * source comes back unchanged.
	 */
	private Bitmap overlay(Bitmap srcBitmap) {
        Bitmap bitmap = srcBitmap;
        try {
	        Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.layer_details_image_frame);
	        bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.RGB_565);
	        Canvas canvas = new Canvas(bitmap);
	        Bitmap bmpScaled = Bitmap.createScaledBitmap(srcBitmap, frame.getWidth(), frame.getHeight(), true);		
	        canvas.drawBitmap(bmpScaled, new Matrix(), null);
	        canvas.drawBitmap(frame, new Matrix(), null);
        } catch (Exception e) {
        	bitmap = srcBitmap;
        }
        return bitmap;
	}

	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost found through findViewById.
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
	}

	private View createIndicatorView(String text) {
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null);

		TextView tv = (TextView) tabIndicator.findViewById(R.id.tabsText);
		tv.setText(text);
		return tabIndicator;
	}

	/**
	 * Opens the download centre unless offline mode is on and the tour is not fully downloaded.
	 * Offline off opens it; offline on with FULL opens it; offline on with anything else shows an
	 * alert.
	 */
	public void onPreloadTour(View v) {
		if (mLayer != null) {
			Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_mode_preference", false);
			if (!shouldOffline || mLayer.mDownloadState == Layer.FULL) {
				Intent intent = new Intent();
				intent.setClass(this, DownloadCentreActivity.class);
				intent.putExtra(TOUR_ID, mLayer.mId);
				startActivity(intent);
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.preload_offline_title)
						.setMessage(R.string.preload_offline_message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(getString(R.string.alert_dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				builder.create().show();
			}
		}
	}
	
	public void onBuyTour(View v) {
		RootActivity.buyTour(this, mLayer);    	
	}

	/**
	 * Three outcomes: in offline mode without a full download, an offline alert; with unparsed
	 * zones, a no-data alert; otherwise the tour is started.
	 */
	public void onStartTour(View v) {
		if (mLayer != null) {
			Boolean shouldOffline = PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"offline_mode_preference", false);
			if (shouldOffline && mLayer.mDownloadState != Layer.FULL) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.offline_title)
						.setMessage(R.string.offline_message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(getString(R.string.alert_dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				builder.create().show();
			} else if (!mLayer.mZonesParsed) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder
		    		.setTitle(R.string.no_data_title)
		    		.setMessage(R.string.no_data_message)
		    		.setIcon(android.R.drawable.ic_dialog_alert)
		    		.setNeutralButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				dialog.dismiss();
		    			}
		    		});
				builder.show();
			} 
			else {
				Intent intent = new Intent();
				// The sponsors screen opens at most once per layer object, because mAdShown is set
				// before it launches; later starts go straight to TourTabActivity.
				if (mLayer.mAdUrl != null && !mLayer.mAdShown) {
					mLayer.mAdShown = true;
					intent.setClass(this, SponsorsActivity.class);
				}
				else intent.setClass(this, TourTabActivity.class);
				intent.putExtra(TOUR_ID, mLayer.mId);
				startActivity(intent);
				// With the BackTourList exit action this screen is closed, so leaving the tour
				// returns to the tour list.
				if (Config.EXIT_TOUR_ACTION == Config.ExitTourAction.BackTourList) {
					finish();
				}
			}
		}
	}

	/**
	 * Uses the first zone as the destination and does nothing when there are no zones.
	 */
	public void onDirections(View v) {
		if (mLayer.mZones.size() != 0) {
			Zone zone = mLayer.mZones.get(0);
			try {
				// Locale.US keeps the decimal point a dot, so 41.5 is written as 41.500000 and not
				// 41,500000 on devices whose locale uses a comma.
				String url = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f",zone.lat, zone.lng);				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Targets the maps app component explicitly; when it is not installed,
				// ActivityNotFoundException is caught and nothing happens.
				intent.setComponent(new ComponentName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity"));
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
			}
		}
	}

	/**
	 * Required by MapActivity; no route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_tours, menu);
		if (!Config.DISPLAY_HELP_MENU_ITEM) {
			menu.removeItem(R.id.help);
		}
		// The reload item is always removed here; help is removed only when Config turns it off.
		menu.removeItem(R.id.reload);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids return false without calling the superclass.
		boolean handled = false;

		final int id = item.getItemId();
		if (id == R.id.about) {
			Intent intent = new Intent();
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.help) {
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.settings) {
			Intent intent = new Intent();
			intent.setClass(this, AppPreferences.class);
			startActivity(intent);
			handled = true;
		}

		return handled;
	}

	/**
	 * Loads zones and POIs off the UI thread, then builds the screen or shows an error and exits.
	 */
	protected class LoadTourDetailsTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Created when the task is constructed, which happens on the UI thread in onCreate.
		 */
		private final ProgressDialog dialog = new ProgressDialog(TourDetailActivity.this);
		private String error;

		@Override
		protected void onPreExecute() {
			try {
				if ((mLayer.mZonesCount > 0 && !mLayer.mZonesParsed)
						|| (mLayer.mPoisCount > 0 && !mLayer.mPoisParsed)) { 				
					this.dialog.setMessage(
							TourDetailActivity.this.getResources().getString(R.string.loading));
					this.dialog.setCancelable(true);
					// Cancelling the dialog calls onCancel, which finishes the activity.
					this.dialog.setOnCancelListener(TourDetailActivity.this);
					this.dialog.show();
				}
			} catch (Exception e) { }
		}

		/**
		 * Offline mode is forced when there is no network. Online, the zones file is downloaded
		 * again with overwritePrivateFile; offline, it is taken from cachePrivateFile. POIs always
		 * go through cachePrivateFile with the offline flag.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = true;
			// Built outside the try block so the catch block can delete this cached file.
			String zonesUrl = String.format(
					Config.XmlZonesUrl,
					mLayer.mId, 0f, 0f, getString(R.string.app_id), RootActivity.getDeviceId(TourDetailActivity.this));
			try {
				Boolean shouldOffline = PreferenceManager
						.getDefaultSharedPreferences(TourDetailActivity.this)
						.getBoolean("offline_mode_preference", false);
				if (!RootActivity.isNetworkAvailable(getApplicationContext())) {
					shouldOffline = true;
				}
				// Get zones
				if (mLayer.mZonesCount > 0) {
					if (!shouldOffline) {
						if (FileManager.overwritePrivateFile(TourDetailActivity.this, zonesUrl)) {
							InputStream in = FileManager.getPrivateCachedStream(TourDetailActivity.this, zonesUrl);
							if (in != null) {
								LayersTree.handleZones(in, mLayer, TourDetailActivity.this);
							}
						}
					} 
					else {
						if (FileManager.cachePrivateFile(TourDetailActivity.this, zonesUrl, shouldOffline)) {
							InputStream in = FileManager.getPrivateCachedStream(TourDetailActivity.this, zonesUrl);
							if (in != null) {
								LayersTree.handleZones(in, mLayer, TourDetailActivity.this);
							}
						}
					}
				}
				else mLayer.mZonesParsed = true;

				// Get pois
				if (mLayer.mPoisCount > 0) {
					String poisUrl = String.format(
							Config.XmlPoisUrl,
							mLayer.mId, 0f, 0f, getString(R.string.app_id), RootActivity.getDeviceId(TourDetailActivity.this));
					if (FileManager.cachePrivateFile(TourDetailActivity.this, poisUrl, shouldOffline)) {
						InputStream in = FileManager.getPrivateCachedStream(TourDetailActivity.this, poisUrl);
						if (in != null) {
							LayersTree.handlePois(in, mLayer, TourDetailActivity.this);
							// Falls back to RootActivity's current location; with neither, POIs
							// keep their existing distances.
							Location location = getLastKnownLocation();
							if (location == null) location = RootActivity.getCurrentLocation();
							if (location != null) {
								for (Poi poi : mLayer.mPois) {
									// distanceTo returns metres, so 2500 m becomes a distance of
									// 2.5 km.
									poi.distance = location.distanceTo(poi.point) / 1000f;
								}
							}
							Collections.sort(mLayer.mPois, new Comparator<Object>() {
								public int compare(Object o1, Object o2) {
									double dist = ((Poi) o1).distance - ((Poi) o2).distance;
									// Returns the sign of the difference, since casting a
									// difference such as -0.8 to int would give 0 and treat the
									// two as equal; 0.4 against 1.2 gives -1.
									return dist == 0 ? 0 : dist < 0 ? -1 : 1;
								}
							});
						}
					}
				}
				else if (!shouldOffline) mLayer.mPoisParsed = true;
				LayersTree.checkDownloadState(mLayer, TourDetailActivity.this);
			} catch (Throwable e) {
				result = false;
				error = e.getMessage();
				Log.e(LOG_TAG, "GetFile error: " + e.toString());
				Throwable cause = e.getCause();
				// Only a failure caused by XML parsing removes the cached zones file.
				if (cause instanceof XmlPullParserException) {
					FileManager.deletePrivateFile(TourDetailActivity.this, zonesUrl);  
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (Exception e) {
			}
			if (result) {
				initialze();
				setMapBound();
			} else {
				RootActivity.showErrorAndExit(TourDetailActivity.this, error);
			}
		}

	}

	public void onCancel(DialogInterface dialog) {
		finish();
	}

	/**
	 * Asks only enabled providers, from the last to the first, and returns the first non-null
	 * last-known fix, or null when none has one.
	 */
	private Location getLastKnownLocation() {
		LocationManager lm = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		List<String> providers = lm.getProviders(true);

		/*
		 * Loop over the providers backwards and stop at the first known
		 * location
		 */
		Location l = null;

		for (int i = providers.size() - 1; i >= 0; i--) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}
		return l;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key so it has no effect here, like onSearchRequested below.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private LocationManager mLocationManager = null;

	/**
	 * Registers only the GPS listener, with a minimum interval of 60000 ms and a minimum distance
	 * of 0 m; a missing permission or provider is logged.
	 */
	private void startReceivingLocationUpdates() {
		if (mLocationManager != null) {

			try {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000 * 60, 0,
						mLocationListeners[0]);
			} catch (java.lang.SecurityException ex) {
				Log.i(LOG_TAG, "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
				Log.d(LOG_TAG, "provider does not exist " + ex.getMessage());
			}
			mGpsListening = true;
		}
	}

	private void stopReceivingLocationUpdates() {
		if (mLocationManager != null) {
			// The loop covers index 0 only, which matches the single listener registered in
			// startReceivingLocationUpdates.
			for (int i = 0; i < 1; i++) {
				try {
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
					Log.i(LOG_TAG,
							"fail to remove location listners, ignore", ex);
				}
			}
			mGpsListening = false;
		}
	}

	/**
	 * Held in a field because SharedPreferences keeps only weak references to its listeners.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			if (key.equals("gps_preference")
					|| key.equals("bg_gps_preference")) {
				readSettings();
			}
		}
	};

	/**
	 * Created on the UI thread with the activity, so REFRESH messages are handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				checkTourPayment();
				break;
			}
		}
	};
	
	private BroadcastReceiver mReceiver = null;
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive only posts the ownership check to the UI thread, where checkTourPayment
			// updates the buy button.
			if (intent.getAction().equals("com.dalvera.poikilia.TOUR_OWNER")) { 
				runOnUiThread(new Runnable() {
					public void run() {
						checkTourPayment();	
					}
				});
			}
		}
	}	
}
