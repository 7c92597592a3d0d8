/*
 * Shows a tour's sponsor image with a continue button that opens TourTabActivity for that tour.
 * The image comes from the public cache when present. Otherwise the GetFile task downloads it, but
 * only when offline mode is off and the network is available. onRedirect opens the sponsor's
 * action URI, and onDestroy cancels any running download.
 */
package com.dalvera.poikilia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalvera.poikilia.model.Layer;

public class SponsorsActivity extends NoSearchActivity {
	static final String LOG_TAG = "SponsorsActivity";
	private GetFile mTask;
	private Layer mLayer;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sponsors);
		Intent intent = getIntent();
		if(intent != null) {
			final String tourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			mLayer = LayersTree.getLayer(tourId);
			if (mLayer != null) {
				try {
					// Any exception while loading or starting the download is ignored, leaving the
					// image hidden.
					if(FileManager.isPublicCached(this, mLayer.mAdUrl)) {
						ImageView v = (ImageView)findViewById(R.id.ad_img_view);
						v.setImageBitmap(FileManager.getCachedPublicImage(this, mLayer.mAdUrl));
						v.setVisibility(View.VISIBLE);
					}
					else {
						// Offline mode defaults to false when the preference has never been set.
						final Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_mode_preference", false);
						if(!shouldOffline && RootActivity.isNetworkAvailable(getApplicationContext())){		
							mTask = new GetFile();
							mTask.execute();		
						}
					}
				
				} catch (Exception e) {
				}
			}
			else {
				finish();
			}
		}
		// This runs even after finish() for an unknown tour, so the layout must always contain
		// continue_cmd.
		Button button = (Button)findViewById(R.id.continue_cmd);
		// Multiplies the button background by opaque green to tint it.
		button.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption makes AsyncTask skip onPostExecute, so the task does not
		// update views of a destroyed activity.
		if(mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
			mTask = null;
		}
	}	
	
	public void onContinue(View v) {
		if(mLayer != null) {
      		Intent intent = new Intent();
        	intent.setClass(this, TourTabActivity.class);
        	intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
        	startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Without an ad action this behaves like continue. If no app handles the URI, nothing happens
	 * and the screen stays open.
	 */
	public void onRedirect(View v) {
		if(mLayer == null || mLayer.mAdAction == null) {
			onContinue(v);
			return;
		}
		
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(mLayer.mAdAction));
		    startActivity(i);
		} catch (ActivityNotFoundException anf) {
		}
	}

	/**
	 * Downloads the sponsor image: onPreExecute shows the progress bar, doInBackground caches and
	 * decodes the image, and onPostExecute hides the bar and shows the result.
	 */
	protected class GetFile extends AsyncTask<Void, Integer, Bitmap> {
		@Override
		protected void onPreExecute() {
			try {
				if(!FileManager.isPublicCached(SponsorsActivity.this, mLayer.mAdUrl)) {
					findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {	}
			findViewById(R.id.ad_img_view).setVisibility(View.GONE);
		}
	
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			
			try {
				// The bitmap is read back only when caching reports success; otherwise null is
				// returned and the image view ends up visible but empty.
				if(FileManager.cachePublicImage(SponsorsActivity.this, mLayer.mAdUrl))
					bm = FileManager.getCachedPublicImage(SponsorsActivity.this, mLayer.mAdUrl);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "GetFile error: " + t.toString());
			}

			return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			ImageView v = (ImageView)findViewById(R.id.ad_img_view);
			v.setImageBitmap(result);
			v.setVisibility(View.VISIBLE);
		}
	
	}
}
