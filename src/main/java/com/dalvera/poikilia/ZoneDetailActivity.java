/*
 * Shows one tour zone, found from the TOUR_ID and ZONE_ID extras, with its name, subtitle,
 * description and a framed thumbnail. When the thumbnail isn't cached, a default image is shown
 * and the activity registers as an ImageObserver with ImageManager, queues the URL and starts
 * loading. onImageLoaded then swaps in the real image, and onDestroy unregisters. The map and play
 * buttons open other screens for the same zone.
 */
package com.dalvera.poikilia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Zone;

public class ZoneDetailActivity extends NoSearchActivity implements ImageObserver {

	private Zone mZone;

	private String mUrl;

	private String mTourId;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		if (i != null) {
			mTourId = i.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			String zoneId = i.getStringExtra("com.dalvera.poikilia.ZONE_ID");
			mZone = LayersTree.getZone(mTourId, zoneId);

			// For an unknown zone the activity finishes and returns before any layout is set.
			if (mZone == null) {
				finish();
				return;
			}

			setTitle(mZone.text);
		}

		setContentView(R.layout.zone_detail);

		if (mZone != null) {
			TextView tvName = (TextView) findViewById(R.id.name);
			tvName.setText(mZone.text);

			TextView tvSub = (TextView) findViewById(R.id.subtitle);
			// An empty or missing subtitle leaves the layout's own text in place.
			if (mZone.title2 != null && mZone.title2.length() > 0) {
				tvSub.setText(mZone.title2);
			}

			TextView tvDesc = (TextView) findViewById(R.id.levelDescr);
			tvDesc.setText(mZone.description);

			ImageView imgIcon = (ImageView) findViewById(R.id.icon);
			mUrl = String
					.format(Config.zoneThumbImageUrl,
							mZone.thumb);

			Bitmap bm = ImageManager.getInstance(this).getImage(mUrl);
			if (bm != null) { // yay, our data is ready
				imgIcon.setImageBitmap(overlay(bm));
			} else { // start loading and return default
				Bitmap bmDefZone = BitmapFactory.decodeResource(getResources(),
						R.drawable.stop_thumb);
				imgIcon.setImageBitmap(overlay(bmDefZone));
				
				// Registering before startLoading ensures the load callback for mUrl is not
				// missed.
				ImageManager.getInstance(this).register(this);
				ImageManager.getInstance(this).addItem(mUrl);
				
				// The offline mode preference, false by default, is passed to the loader.
				Boolean shouldOffline = PreferenceManager
						.getDefaultSharedPreferences(this)
						.getBoolean("offline_mode_preference", false);
				
				ImageManager.getInstance(this).startLoading(shouldOffline);
			}
		}
	}

	@Override
	protected void onDestroy() {
		ImageManager.getInstance(this).unregister(this);
		super.onDestroy();
	}

	@Override
	public void onImageLoaded(String imageId) {
		// Ignores ids other than this zone's thumbnail URL.
		if (mUrl.equals(imageId)) {
			// The image view is changed through runOnUiThread because views may only be touched on
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bitmap bm = ImageManager.getInstance(
							ZoneDetailActivity.this).getImage(mUrl);
					if (bm != null) { // it must be ok, but check just in case
						ImageView imgIcon = (ImageView) findViewById(R.id.icon);
						imgIcon.setImageBitmap(overlay(bm));
					}
				}
			});
		}
	}

	/**
	 * Returns a new RGB_565 bitmap the size of the frame drawable, with no alpha: the source is
	 * scaled to that size and drawn first, and the frame is drawn on top. For a 200x150 frame, a
	 * 640x480 image is squeezed to 200x150. Any exception, such as a frame that fails to decode,
	 * returns the source unframed.
	 */
	private Bitmap overlay(Bitmap srcBitmap) {
		Bitmap bmOverlay = srcBitmap;
		try {
			Bitmap bmFrame = BitmapFactory.decodeResource(getResources(),
					R.drawable.stop_details_image_frame);
			bmOverlay = Bitmap.createBitmap(bmFrame.getWidth(),
					bmFrame.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmOverlay);

			Bitmap bmpScaled = Bitmap.createScaledBitmap(srcBitmap,
					bmFrame.getWidth(), bmFrame.getHeight(), true);
			canvas.drawBitmap(bmpScaled, new Matrix(), null);
			canvas.drawBitmap(bmFrame, new Matrix(), null);

		} catch (Exception e) {
			bmOverlay = srcBitmap;
		}

		return bmOverlay;
	}

	public void onShowOnMap(android.view.View view) {
		try {
			Intent intent = SelectActionActivity.getPlayTourIntent(this);
			intent.putExtra("com.dalvera.poikilia.TOUR_ID", mTourId);
			intent.putExtra("com.dalvera.poikilia.ZONE_ID", mZone.id);
			intent.putExtra("ACTION", "TAB_MAP");

			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

		// This screen closes whether or not the map screen could be started.
		finish();
	}

	public void onPlay(android.view.View view) {
		Intent intent = new Intent(ZoneDetailActivity.this,
				ZonePlayActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mTourId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", mZone.id);
		// Unlike onShowOnMap, this screen stays open behind the player.
		startActivity(intent);
	}
}
