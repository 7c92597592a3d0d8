/*
 * Shows the download screen for one tour layer and downloads the layer's missing files and map
 * tiles. onCreate looks up the layer from the intent and starts InitTask, which asks LayersTree
 * which files are still missing and sets the counts, text and button to match. The download button
 * starts a DownloadTask or cancels the running one; the task walks the missing list on a
 * background thread, reports per-file percentages through FileManager's progress callback, and
 * then rechecks the layer. mList, mNumFilesCache, mDownloading and reInit are shared between the
 * UI thread and these tasks. Separately, GPS location updates follow the "gps_preference" setting
 * while the screen is resumed.
 */
package com.dalvera.poikilia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Layer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class DownloadCentreActivity extends NoSearchActivity {

	/**
	 * Log tag used by the location helpers; the tasks log under their own names.
	 */
	final static String TAG = "DownloadCentre";
	// Constants
	static final int DIALOG_NO_NETWORK = 14;
	static final int DIALOG_FAIL_DOWNLOAD = 15;

	// Variables for UI control
	TextView mInfo;
	TextView mActionBt;
	ProgressBar mProgress;
	ImageView mDownloadIcon;
	View mDownloadFrame;

	// Vars for Tour/FileList
	private Layer mLayer;
	protected ArrayList<FileItem> mList;

	// Misc nums and stats
	int mNumFilesCache;
	int mNumFilesTotal;

	// Misc booleans
	boolean mDownloading = false;
	/**
	 * Set when a DownloadTask stops early (cancel or exception), so the next DownloadTask rebuilds
	 * mList before it downloads.
	 */
	boolean reInit = false;

	// GPS
	private boolean mGpsListening = false;
	private boolean mGps = true;
	private LocationManager mLocationManager = null;
	/**
	 * Static array shared by every instance; index 0 is the only listener registered, but both are
	 * removed when updates stop.
	 */
	static LocationListener[] mLocationListeners = new LocationListener[] {
			new LocationListener(LocationManager.GPS_PROVIDER),
			new LocationListener(LocationManager.NETWORK_PROVIDER), };
	private PowerManager.WakeLock mWakeLock;
	
	// Async Task
	DownloadTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window rejects the feature; it enables the
		// title-bar spinner the tasks toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Intent i = getIntent();
		if (i != null) {
			String tour_id = i.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			mLayer = LayersTree.getLayer(tour_id);
			// Returning here skips the layout and InitTask, since every later step reads mLayer.
			if (mLayer == null) { // fail to get tour, cannot proceed
				finish();
				return;
			}
			// Total counts every entry in the file map, map tiles included.
			mNumFilesTotal = mLayer.mFileMap.size();
		}

		setContentView(R.layout.download_center);

		// Set up UI
		mInfo = (TextView) findViewById(R.id.text_info);
		mActionBt = (TextView) findViewById(R.id.bt_download);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		mDownloadFrame = findViewById(R.id.frame_download);
		mDownloadIcon = (ImageView) findViewById(R.id.bt_image);

		if (mLayer != null) {
			InitTask init = new InitTask();
			// The missing-file check runs off the UI thread; its onPostExecute fills in the info
			// text and the button.
			init.execute();

			TextView txt_title = (TextView) findViewById(R.id.name);
			txt_title.setText(mLayer.mTitle);

		}
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen and CPU on while this screen is in front, not only
		// while downloading: onResume takes it and onPause releases it.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so a single release frees it however many times it was acquired.
        mWakeLock.setReferenceCounted(false);
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		PreferenceManager.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
	}
	
	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    	// Stops location updates in case onPause has not already done so.
    	if (mGpsListening) stopReceivingLocationUpdates();

    	if (mWakeLock != null) mWakeLock.release();
    	if (mTask != null && !mTask.isCancelled()) {
    		// Passing true interrupts the worker thread, so a transfer in progress can stop while
    		// the activity is torn down.
    		mTask.cancel(true);
    		mTask = null;
    	}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog err_dialog = null;
		// Each id builds a plain alert with a single OK button that just dismisses it; an unknown
		// id yields null.
		switch (id) {
		case DIALOG_NO_NETWORK: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.preload_offline_title)
					.setMessage(R.string.preload_offline_message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(getString(R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			err_dialog = builder.create();
			break;
		}
		case DIALOG_FAIL_DOWNLOAD: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.fail_download)
					.setMessage(R.string.fail_download_file)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(getString(R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			err_dialog = builder.create();
			break;
		}
		default:
			break;
		}
		return err_dialog;
	}

	/**
	 * Takes a View so it can serve as the button's click handler; done() calls it with null to
	 * cancel.
	 */
	public void onDownload(View v) {
		if (!mDownloading) {
			// A fully preloaded tour (full icon below) has the button close the screen instead
			// of downloading.
			if (mLayer.mDownloadState != Layer.FULL) {
				mProgress.setVisibility(View.VISIBLE);
				mProgress.setProgress(0);
				mActionBt.setText(R.string.cancel_download);

				mDownloading = true;
				updateButtonImage();
				mTask = new DownloadTask();
				mTask.execute();
			} else {
				this.finish();
			}
		} else {
			// cancel download task
			if (mTask != null) {
				// cancel(false) does not interrupt; the task sees isCancelled() between files and
				// through isStopTransfer during a transfer.
				mTask.cancel(false);
				mTask = null;
			}
			// The button stays disabled until the cancelled task resets the screen through
			// onDownloadNotComplete, so a new task cannot start while the old one winds down.
			mDownloadFrame.setEnabled(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mWakeLock != null) mWakeLock.acquire();
		// Switch on location updates if needed
		readSettings();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock != null) mWakeLock.release();
		if (mGpsListening) stopReceivingLocationUpdates();
	}
	/**
	 * Only "gps_preference" decides here, defaulting to on; the listening flag stops a second
	 * request or a second removal.
	 */
	private void readSettings() {
		mGps = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("gps_preference", true);
		if (mGps) {
			if (!mGpsListening) startReceivingLocationUpdates();
		} else {
			if (mGpsListening) stopReceivingLocationUpdates();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back goes through done() so a running download asks for confirmation; Search is consumed
		// and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			done();
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_download_centre, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        // Only the done item is handled; any other item returns false without going to the
        // superclass.
        if (item.getItemId() == R.id.done) {
	            this.done();
	            handled = true;
	    } else {
	        	handled = false;
	    }
	    
	    return handled;
	}
    
    private void done() {
    	if (!mDownloading) {
    		finish();
    	} else {
    		// Not cancelable by touch or back, so the user must choose: yes cancels the task
    		// (mDownloading is still true, so onDownload takes its cancel branch) and closes the
    		// screen.
    		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadCentreActivity.this);
	    	builder.setMessage(R.string.confirm_stop_download)
    		.setCancelable(false)
    		.setPositiveButton(R.string.yes_download, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				onDownload(null);
    				finish();
    			}
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }

	private void onDownloadNotComplete() {
		mDownloading = false;

		// Reports total files and the cached count, e.g. 40 total with 15 missing gives 40 and 25.
		mInfo.setText(getString(R.string.total_files_tour, mNumFilesTotal,
				mNumFilesCache));
		mDownloadFrame.setEnabled(true);
		mActionBt.setText(R.string.start_download);
		updateButtonImage();
		
		mProgress.setVisibility(View.INVISIBLE);
		setProgressBarIndeterminateVisibility(false);
	}

	private void onDownloadComplete() {
		mDownloading = false;

		mActionBt.setText(R.string.finish_download);
		updateButtonImage();
		mDownloadFrame.setEnabled(true);
		mInfo.setText(getString(R.string.all_files_available, mNumFilesTotal));

		mProgress.setVisibility(View.INVISIBLE);
		setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * While a download runs the icon is hidden; otherwise it shows empty, half or full by the
	 * layer's download state, and any other state keeps the previous drawable.
	 */
	private void updateButtonImage() {
		if (mDownloading) { // If downloading nullifies button image
			mDownloadIcon.setImageDrawable(null);
			mDownloadIcon.setVisibility(View.GONE); // Hides button
		} else {
			// Loads different img depending on how much data is preloaded
			if (mLayer.mDownloadState == Layer.EMPTY)
				mDownloadIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.download_icon_preloaded_empty));
			else if (mLayer.mDownloadState == Layer.HALF)
				mDownloadIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.download_icon_preloaded_half));
			else if (mLayer.mDownloadState == Layer.FULL)
				mDownloadIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.download_icon_preloaded_full));
			mDownloadIcon.setVisibility(View.VISIBLE); // Show button
		}
	}

	/**
	 * Counts the non-map entries in the missing list and subtracts them from the total, so map
	 * tiles still missing count as cached here.
	 */
	private int getNumCachedFiles() {
		int count = 0;
		for (FileItem fi : mList) {
			if (fi.mType != FileItem.ContentType.MAP) {
				count++;
			}
		}
		return mNumFilesTotal - count;
	}

	/*
	 * Method to count the number of "files" the user will see, this count does
	 * not include map tiles.
	 */
	public int getTotalDisplayCount(Layer t) {
		// Walks the whole file map and skips MAP entries; a map with 30 tiles and 12 other files
		// returns 12.
		int ret = 0;
		for (Iterator<Map.Entry<String, FileItem>> it = t.mFileMap.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, FileItem> pairs = it.next();
			FileItem fi = pairs.getValue();
			if (fi.mType != FileItem.ContentType.MAP) { // dont count map tiles
				ret++;
			}
		}
		return ret;
	}

	/*
	 * AsyncTask that will download all files and map tiles from a tour
	 */
	protected class DownloadTask extends AsyncTask<Void, Integer, Boolean>
			implements FileManager.OnProgressListener {
		/**
		 * Zone of the file being fetched and the layer's zone count, both shown in the progress
		 * text for non-map files.
		 */
		int numZoneSync = 0;
		int numZonesTotal = mLayer.mZones.size();
		/**
		 * Picks which progress message onProgressUpdate shows: maps, or stops with the zone
		 * number.
		 */
		boolean downloadingMap = true;

		/*
		 * Callback from files dealing with the files progress (non-Javadoc)
		 * 
		 * @see
		 * com.dalvera.poikilia.FileManager.OnProgressListener#onProgress
		 * (int)
		 */
		@Override
		public void onProgress(int percent) {
			// Called from FileManager while a file transfers; publishProgress hands the percentage
			// to onProgressUpdate on the UI thread.
			publishProgress(percent);
		}

		@Override
		public boolean isStopTransfer() {
			// Polled by FileManager so a cancel can stop the current transfer, not only the next
			// one.
			return isCancelled();
		}

		/*
		 * This will run prior to doInBackground(Void)
		 */
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		/*
		 * This method is automatically called when publishProgress(...) is
		 * called
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress that arrives after a cancel is dropped so it cannot overwrite the reset
			// text.
			if (!isCancelled()) {
				mProgress.setProgress(values[0]);
				if (!downloadingMap) {
					mInfo.setText(getString(R.string.downloading_stops,
							numZoneSync, numZonesTotal, mNumFilesCache,
							mNumFilesTotal));
				} else {
					mInfo.setText(getString(R.string.downloading_maps,
							mNumFilesCache, mNumFilesTotal));
				}
			}
		}

		/*
		 * Download all files from server and map tiles
		 * 
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				// After an earlier stop, mList and the cached count may be stale, so they are
				// computed again from LayersTree first.
				if (reInit) {
					mList = LayersTree.checkDownloadState(mLayer,
							DownloadCentreActivity.this);
					if (mList != null) {
						// Cached count is total minus missing, e.g. 40 total and 15 missing gives
						// 25.
						mNumFilesCache = mNumFilesTotal - mList.size();
					}
				}

				// get missing files from tour
				if (mList != null) {
					for (int i = 0; i < mList.size(); i++) {
						// Checked before each file; returning here leaves reInit set so the next
						// run starts from a fresh list.
						if (isCancelled()) {
							reInit = true;
							return false;
						}
						FileItem fi = mList.get(i);
						numZoneSync = fi.mZoneNum;

						if (fi.mType == FileItem.ContentType.MAP) {
							downloadingMap = true;
						} else {
							downloadingMap = false;
						}

						// Resets the bar to zero and refreshes the message before each file
						// starts.
						publishProgress(0);

						FileManager.cacheFile(DownloadCentreActivity.this, fi,
								this, false);
						// A file counts as cached only if the task was not cancelled during its
						// transfer.
						if (!isCancelled()) {
							fi.mLocalFileExists = true;
							mNumFilesCache++;
						}
					}
				}

				// ensure consistency by rechecking the download state again
				mList = LayersTree.checkDownloadState(mLayer,
						DownloadCentreActivity.this);
			} catch (Throwable e) {
				Log.e("DownloadTask", e.toString());
				reInit = true;
				return false;
			}
			return true;
		}

		/*
		 * This method will run after the doInBackground
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// Clears the running task so the next button press starts a new one.
			mDownloading = false;
			mTask = null;
			// depending on result change text
			if (result) {
				onDownloadComplete();
			} else {
                            // A false result without cancellation is a failure: the text and
                            // button are reset and the failure dialog is shown.
                            if (isCancelled()) {
                                onDownloadNotComplete();
                            }
                            else {
                                mInfo.setText(getString(R.string.fail_download_file));
				mDownloadFrame.setEnabled(true);
				mActionBt.setText(R.string.start_download);
				mProgress.setVisibility(View.INVISIBLE);
				updateButtonImage();
				showDialog(DIALOG_FAIL_DOWNLOAD);
                            }
                        }
			// Hides the title-bar spinner on every outcome.
			setProgressBarIndeterminateVisibility(false);
		}

		// After cancel, AsyncTask calls onCancelled rather than onPostExecute, so every cancel,
		// whenever it comes, resets the screen here.
		@Override
		protected void onCancelled() {
			onDownloadNotComplete();
		}
	}

	/*
	 * AsyncTask that will check the download state of the tour.
	 */
	protected class InitTask extends AsyncTask<Void, Integer, Boolean> {

		/*
		 * Doing the checking of download state for the tour
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Same missing-file check as the start of DownloadTask; a null list leaves
			// mNumFilesCache at its default.
			try {
				mList = LayersTree.checkDownloadState(mLayer,
						DownloadCentreActivity.this);
				if (mList != null) {
					mNumFilesCache = mNumFilesTotal - mList.size();
				}
			} catch (Throwable e) {
				Log.e("InitTask", e.toString());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Depending on result code, execute subsequent code
			if (result) {
				mInfo.setVisibility(View.VISIBLE);
				updateButtonImage();
				// A null or empty missing list means every file is already cached.
				if ((mList == null) || (mList.size() <= 0)) {
					// Download is finished;
					onDownloadComplete();
				} else {
					onDownloadNotComplete();
				}
			} else {
				// Any exception in the check ends the screen through RootActivity's error dialog.
				RootActivity.showErrorAndExit(DownloadCentreActivity.this,
						getResources().getString(R.string.err_msg),
						getResources().getString(R.string.fatal_error));
			}
			// Runs after both outcomes, warning the user whenever no network is available.
			if (!RootActivity.isNetworkAvailable(getApplicationContext()))
				showDialog(DIALOG_NO_NETWORK);
		}
	}
	/**
     * Receives location updates and stores them into lastLocation.
     */
    public static class LocationListener implements android.location.LocationListener {
        /**
         * mValid tells whether mLastLocation holds a usable fix; it is cleared when the provider
         * is disabled or reports out of service or temporarily unavailable.
         */
        boolean mValid = false;
        String mProvider;
        Location mLastLocation;
        public LocationListener(String provider) {
            mProvider = provider;
            mLastLocation = new Location(mProvider);
        }
        public void onLocationChanged(Location newLocation) {
            // A fix at exactly 0,0 is ignored and keeps the previous location and validity.
            if (newLocation.getLatitude() != 0.0 || newLocation.getLongitude() != 0.0) {
                // Copies into the existing Location object instead of keeping the caller's object.
                mLastLocation.set(newLocation);
                mValid = true;
            }
        }
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) { mValid = false; }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch(status) {
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                mValid = false;
            }
        }
        /**
         * Returns null until a valid fix has arrived or after the provider has been lost.
         */
        public Location current() {
            return mValid ? mLastLocation : null;
        }
    }
    /**
     * Start listening for location updates.
     */
    private void startReceivingLocationUpdates() {
        if (mLocationManager != null) {
            try {
                // GPS only, at most one update every 60000 ms, with no minimum distance.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        60000, 0, mLocationListeners[0]);
            } catch (SecurityException ex) {
                Log.i(TAG, "fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "provider does not exist " + ex.getMessage());
            }
            // The flag is set whether or not the request succeeded, so readSettings does not
            // request again until a stop clears it.
            mGpsListening = true;
        }
    }

    /**
     * Stop listening for location updates.
     */
    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    // Each removal has its own try so a failure on one listener still lets the
                    // other be removed.
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
            mGpsListening = false;
        }
    }
    
    /**
     * Kept in a field so the registered listener stays referenced for as long as it is registered;
     * onCreate registers it and onDestroy unregisters it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(
                SharedPreferences prefs, String key) {
            // Either GPS key re-runs readSettings, which only reads "gps_preference".
            if (key.equals("gps_preference") ||
            		key.equals("bg_gps_preference")) readSettings();
        }
    };
}
