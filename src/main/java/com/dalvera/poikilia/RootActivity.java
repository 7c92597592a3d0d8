/*
 * Measures the display into static tile and screen sizes, then loads the tours tree on a
 * background task, downloading layers.xml into a private cache or, when offline, reading the
 * cached copy. It then shows either the projects or one project's tours on a list and an optional
 * map. Thumbnails are queued with ImageManager, whose callbacks reach the UI thread through a
 * Handler, and while the screen is resumed location updates keep a static last fix. Static helpers
 * provide the device id, network state, tour purchase and error dialogs to other screens.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.dalvera.poikilia.billing.BillingService;
import com.dalvera.poikilia.map.overlay.google.ProjectRouteOverlay;
import com.dalvera.poikilia.map.overlay.google.ProjectsGoogleOverlay;
import com.dalvera.poikilia.map.overlay.google.ToursOverlay;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Project;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The tours tab: loads the tree of tours from the server (or from the cache when offline) and
 * lists the projects, or the tours of one project, on a list and a map.
 */
public class RootActivity extends BaseTourActivity implements ImageObserver {

	public static final String TAG = "RootActivity";

	// Screen and tile sizes read by LayersTree and the maps; the defaults hold until onCreate
	// measures the display.
	public static boolean mHdpi = false;
	public static int mSoftwareTileZoom = 1;
	public static int mTilePixelsW = 256;
	public static int mTilePixelsH = 256;
	public static int mDisplayPixelsW = 480;
	public static int mDisplayPixelsH = 800;

	/**
	 * Static so buyTour can reach it from other screens; onCreate replaces it and onDestroy
	 * unbinds it.
	 */
	private static BillingService mBillingService;
	/**
	 * Written by the listener while the screen is resumed, and static so getCurrentLocation can
	 * serve other screens.
	 */
	private static Location mLocation;

	// Results of LoadTask
	private static final int LOAD_OK = 0;
	private static final int LOAD_NO_LAYER_OFFLINE = 1;
	private static final int LOAD_NO_LAYER_XML = 2;
	private static final int LOAD_NETWORK_ERROR = 3;

	/**
	 * The only message the handler acts on; its obj is the image URL.
	 */
	private static final int MSG_REFRESH_ICON = 1;

	private ListView mList;
	private TextView mTitle;
	private MapView mMapView;
	private ProjectRouteOverlay mRouteOverlay;
	// The project whose tours are shown; null shows the projects.
	private String mPid;
	/**
	 * True when offline mode is on in the preferences or no network is connected; set in
	 * onPreExecute before doInBackground reads it, and passed to ImageManager.startLoading.
	 */
	private boolean mOffline;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH_ICON) {
				updateImageView((String) msg.obj);
			}
		}
	};

	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLocation = location;
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// LayersTree and the maps divide by these, so they are set before any tree is loaded.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// DENSITY_HIGH is 240 dpi, so on a 240 or 320 dpi screen the zoom becomes 2 and tiles 512
		// by 512 pixels; below that they stay 256.
		mHdpi = dm.densityDpi >= DisplayMetrics.DENSITY_HIGH;
		mSoftwareTileZoom = mHdpi ? 2 : 1;
		mTilePixelsW = 256 * mSoftwareTileZoom;
		mTilePixelsH = 256 * mSoftwareTileZoom;
		mDisplayPixelsW = dm.widthPixels;
		mDisplayPixelsH = dm.heightPixels;

		// Runs before the tree load below, which reads and writes the private cache.
		FileManager.initCacheDir(this);

		setContentView(R.layout.main);
		mTitle = (TextView) findViewById(R.id.info_text);
		mList = (ListView) findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// Project rows open that project's tours; Layer rows open the tour's details, with
				// its id under the TOUR_ID extra.
				if (item instanceof Project) {
					openProject(((Project) item).id);
				} else if (item instanceof Layer) {
					Intent intent = new Intent(RootActivity.this, TourDetailActivity.class);
					intent.putExtra("com.dalvera.poikilia.TOUR_ID", ((Layer) item).mId);
					startActivity(intent);
				}
			}
		});

		View update = findViewById(R.id.UpdateButton);
		// A resource flag decides whether the refresh button shows; its click reloads the tree
		// through onRefresh.
		update.setVisibility(getResources().getBoolean(R.bool.navigation_menu_refresh_button_visible) ? View.VISIBLE : View.GONE);
		update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRefresh();
			}
		});

		mMapView = (MapView) findViewById(R.id.mapview);
		// Without the map flag the map is hidden and mRouteOverlay stays null, which the later map
		// code checks before touching overlays.
		if (getResources().getBoolean(R.bool.tours_map_visible)) {
			mMapView.setBuiltInZoomControls(true);
			mMapView.getController().setZoom(getResources().getInteger(R.integer.tours_map_zoom_level));
			mRouteOverlay = new ProjectRouteOverlay(this);
		} else {
			mMapView.setVisibility(View.GONE);
		}

		// Purchases go through the tab host's billing service when there is one.
		if (getParent() instanceof PoikiliaTabActivity) {
			mBillingService = ((PoikiliaTabActivity) getParent()).getServiceInstance();
		} else {
			mBillingService = new BillingService();
		}
		// Whichever service was taken, its context is set and billing support is checked before
		// any purchase.
		mBillingService.setContext(this);
		mBillingService.checkBillingSupported();

		// A tree that LayersTree already holds, for example after the activity is recreated, is
		// shown without a new download.
		if (LayersTree.isLoaded()) {
			showList();
		} else {
			new LoadTask().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageManager.getInstance(this).register(this);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				// Asks for a fix every 60 seconds with no minimum distance; a provider that is
				// missing or not allowed throws and is skipped, and the other is still tried.
				lm.requestLocationUpdates(provider, 60000, 0, mLocationListener);
			} catch (Exception ex) {
				Log.i(TAG, "fail to request location update, ignore", ex);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume, so image callbacks and location fixes stop while the tab is in the
		// background.
		ImageManager.getInstance(this).unregister(this);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
	}

	@Override
	protected void onDestroy() {
		// The static service is unbound here, whichever of the two sources onCreate took it from.
		mBillingService.unbind();
		super.onDestroy();
	}

	/**
	 * Back inside a project returns to the projects.
	 */
	@Override
	public void onBackPressed() {
		if (mPid != null) {
			showProjects();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public Boolean onRefresh() {
		LayersTree.reset();
		new LoadTask().execute();
		// Returns at once; the list changes only when LoadTask finishes.
		return true;
	}

	public void openProject(String projectId) {
		// Recorded first, so onBackPressed and a later showList return to this project.
		mPid = projectId;
		Project project = LayersTree.getProject(projectId);
		// An id missing from the tree falls back to the generic tours title and leaves the map
		// centre unchanged.
		mTitle.setText(project != null ? project.title : getString(R.string.tours));
		mList.setAdapter(tourAdapter(projectId));
		if (mRouteOverlay != null) {
			// The projects overlay's balloon is closed before its overlay is removed, and the
			// route overlay is kept but pointed at this project.
			ProjectsGoogleOverlay.hideBalloon();
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mRouteOverlay);
			mMapView.getOverlays().add(new ToursOverlay(this, mMapView, projectId));
			mRouteOverlay.setPid(projectId);
			if (project != null) {
				// GeoPoint takes microdegrees, so a latitude of 48.137 becomes 48137000.
				mMapView.getController().setCenter(new GeoPoint((int) (project.lat * 1E6), (int) (project.lng * 1E6)));
			}
			mMapView.invalidate();
		}
		// Starts fetching the thumbnails that tourAdapter queued, passing the offline flag.
		ImageManager.getInstance(this).startLoading(mOffline);
	}

	/**
	 * The projects, or every tour when the tree has no projects.
	 */
	private void showProjects() {
		mPid = null;
		mTitle.setText(R.string.tours);
		List<Project> projects = LayersTree.getProjects();
		// With no projects the same screen lists every tour instead, and the map shows tours
		// rather than projects.
		if (projects.size() > 0) {
			ProjectAdapter adapter = new ProjectAdapter(this);
			for (Project project : projects) {
				adapter.addItem(project);
				ImageManager.getInstance(this).addItem(String.format(Config.layerThumbImageUrl, project.image));
			}
			mList.setAdapter(adapter);
		} else {
			mList.setAdapter(tourAdapter(null));
		}
		if (mRouteOverlay != null) {
			ToursOverlay.hideBalloon();
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mRouteOverlay);
			if (projects.size() > 0) {
				mMapView.getOverlays().add(new ProjectsGoogleOverlay(this, mMapView, null));
			} else {
				mMapView.getOverlays().add(new ToursOverlay(this, mMapView, null));
			}
			mRouteOverlay.setPid(null);
			// The map is centred on the midpoint of LayersTree's bounds.
			mMapView.getController().setCenter(new GeoPoint((LayersTree.lat1 + LayersTree.lat2) / 2, (LayersTree.lon1 + LayersTree.lon2) / 2));
			mMapView.invalidate();
		}
		ImageManager.getInstance(this).startLoading(mOffline);
	}

	/**
	 * The tours of a project, or every tour for null, with their thumbnails queued.
	 */
	private TourAdapter tourAdapter(String projectId) {
		TourAdapter adapter = new TourAdapter(this);
		// null selects every tour, which showProjects uses when the tree has no projects.
		for (Layer layer : LayersTree.getLayers(projectId)) {
			adapter.addItem(layer);
			ImageManager.getInstance(this).addItem(String.format(Config.layerThumbImageUrl, layer.image));
		}
		return adapter;
	}

	private void showList() {
		// A remembered project that is gone from a reloaded tree falls back to the projects.
		if (mPid != null && LayersTree.getProject(mPid) != null) {
			openProject(mPid);
		} else {
			showProjects();
		}
	}

	@Override
	public void onImageLoaded(String url) {
		// Called on the loader's thread; the rows are updated on the UI thread.
		Message msg = Message.obtain(mHandler, MSG_REFRESH_ICON, url);
		mHandler.sendMessage(msg);
	}

	private void updateImageView(String url) {
		// Only rows now on screen are searched, and a row matches when its tag equals the image
		// URL.
		for (int i = 0; i < mList.getChildCount(); i++) {
			View child = mList.getChildAt(i);
			if (url.equals(child.getTag())) {
				Bitmap bitmap = ImageManager.getInstance(this).getImage(url);
				// A URL whose bitmap is no longer held leaves the row's icon as it was.
				if (bitmap != null) {
					((ImageView) child.findViewById(R.id.icon)).setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Fetches layers.xml into the private cache (or only reads the cache when offline) and loads
	 * the tree from it.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// Either the user's offline preference or a missing connection puts the load in
			// offline mode.
			mOffline = PreferenceManager.getDefaultSharedPreferences(RootActivity.this).getBoolean("offline_mode_preference", false)
					|| !isNetworkAvailable(getApplicationContext());
			mTitle.setText(R.string.contacting_server);
			// The progress spinner belongs to the tab host, so it is shown only when there is a
			// parent.
			if (getParent() != null) {
				getParent().setProgressBarIndeterminateVisibility(true);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The position stays 0,0, so the cached copy is found again offline.
			String url = String.format(Locale.US, Config.XmlLayersUrl, 0f, 0f, getString(R.string.app_id), getDeviceId(RootActivity.this));
			try {
				boolean cached;
				if (mOffline) {
					cached = FileManager.cachePrivateFile(RootActivity.this, url, true);
				} else {
					cached = FileManager.overwritePrivateFile(RootActivity.this, url);
				}
				// A false result from either call ends the load with the offline or the network
				// error, by mode.
				if (!cached) {
					return mOffline ? LOAD_NO_LAYER_OFFLINE : LOAD_NETWORK_ERROR;
				}
				InputStream in = FileManager.getPrivateCachedStream(RootActivity.this, url);
				LayersTree.loadTree(in, RootActivity.this);
				in.close();
			} catch (Exception e) {
				// Any exception while fetching, reading or parsing is reported as a network error.
				Log.e(TAG, "loading the tours failed", e);
				return LOAD_NETWORK_ERROR;
			}
			// A file that parses but holds no tours is told apart from a failed download.
			return LayersTree.getAllLayers().size() > 0 ? LOAD_OK : LOAD_NO_LAYER_XML;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (getParent() != null) {
				getParent().setProgressBarIndeterminateVisibility(false);
			}
			// result is an Integer, unboxed for the comparison with the int constants.
			if (result == LOAD_OK) {
				showList();
			} else {
				// On any failure the title leaves the contacting-server text, and a dialog that
				// does not exit names the cause.
				mTitle.setText(R.string.tours);
				if (result == LOAD_NO_LAYER_OFFLINE) {
					alert(RootActivity.this, getString(R.string.no_layer_offline_message), getString(R.string.no_layer_offline_title), false);
				} else if (result == LOAD_NO_LAYER_XML) {
					alert(RootActivity.this, getString(R.string.no_layer_xml_message), getString(R.string.no_layer_xml_title), false);
				} else {
					alert(RootActivity.this, getString(R.string.msgnnetworkerrorMessage), getString(R.string.msgnnetworkerrorTitle), false);
				}
			}
		}
	}

	/**
	 * A stable id for this install, sent to the server and shown on the phone id screen.
	 */
	public static String getDeviceId(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null or empty on some devices; then a random UUID is made once and
		// kept in the default preferences, so later calls return the same value.
		if (id == null || id.length() == 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			id = prefs.getString("device_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is returned.
				prefs.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * The last fix received while the tours tab was showing, or null.
	 */
	public static Location getCurrentLocation() {
		return mLocation;
	}

	/**
	 * Asks the billing service for the tour's product; the stand-in never serves a purchase, so
	 * the not-supported dialog shows and the tour stays locked.
	 */
	public static void buyTour(Context ctx, Layer layer) {
		// A purchase can start from another screen before this activity's onCreate has set the
		// service, so one is made here.
		if (mBillingService == null) {
			mBillingService = new BillingService();
		}
		mBillingService.setContext(ctx);
		// The dialog shows when billing is unsupported or the request returns false;
		// requestPurchase is not called at all when the support check fails.
		if (!mBillingService.checkBillingSupported() || !mBillingService.requestPurchase(layer.mMarketId, null)) {
			new AlertDialog.Builder(ctx)
				.setTitle(R.string.billing_not_supported_title)
				.setMessage(R.string.billing_not_supported_message)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.show();
		}
	}

	public static void showError(Activity activity, String msg) {
		alert(activity, msg, null, false);
	}

	public static void showErrorAndExit(Activity activity, String msg) {
		alert(activity, msg, null, true);
	}

	public static void showErrorAndExit(Activity activity, String msg, String title) {
		alert(activity, msg, title, true);
	}

	/**
	 * With exit set, OK finishes the activity.
	 */
	private static void alert(final Activity activity, String msg, String title, final boolean exit) {
		// Back cannot cancel the dialog, so it closes only through OK, and with exit set the
		// activity always finishes then.
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (exit) {
						activity.finish();
					}
				}
			})
			.show();
	}
}
