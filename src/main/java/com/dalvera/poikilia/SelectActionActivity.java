/*
 * Shows a dialog of actions for one zone of a tour, choosing between an unlocked and a locked
 * version. onCreate reads the tour and zone ids from the launching intent and looks both up in
 * LayersTree. For a paid zone of a layer not yet marked owned, it asks PurchaseDatabase before
 * choosing a dialog. Every dialog action first clears that zone's start notification. Actions then
 * launch ZonePlayActivity, ZoneDetailActivity or TourTabActivity, passing the same TOUR_ID and
 * ZONE_ID extras. All launchers read mLayer, so they rely on onCreate having found a layer.
 */
package com.dalvera.poikilia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvera.poikilia.billing.PurchaseDatabase;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.widget.AutoBackgroundDrawable;

public class SelectActionActivity extends NoSearchActivity {
	private Layer mLayer;
	private Zone mZone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null) {
			final String tourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			mLayer = LayersTree.getLayer(tourId);
			if(mLayer == null) {
				finish();
			}
			else {
				final String zoneId = intent.getStringExtra("com.dalvera.poikilia.ZONE_ID");
				mZone = LayersTree.getZone(tourId, zoneId);
				
				// The purchase check runs only when the layer and the zone are both marked paid
				// and the layer is not already flagged owned; every other case goes straight to
				// the normal dialog.
				if(mLayer.mPay && mZone.pay && !mLayer.mOwned) {
					try {
						PurchaseDatabase mDb = new PurchaseDatabase(this);
						if(!mDb.isOwned(mLayer.mMarketId)) {
							// Returning here skips showSelectDlg, so the locked dialog alone
							// decides how the activity ends.
							showLockedSelectDlg(mZone);
							return;
						}
						else {
							// Once the database confirms the purchase, the market id is passed to
							// LayersTree.setOwnerForTour before the normal dialog opens.
							LayersTree.setOwnerForTour(mLayer.mMarketId);
							mDb.close();
						}
					} catch(Exception ex) {
						// Any failure during the check falls back to the locked dialog, so an
						// error never opens a paid zone.
						Log.e("SelectActionActivity", "purchase check failed: " + ex.toString());
						showLockedSelectDlg(mZone);
						return;
					}
				}
				showSelectDlg(mZone);
			}
		}
		else {
			Log.e("SelectActionActivity", "intent does not exist");
		}
	}

	/**
	 * Builds a dialog around the inflated dlg_header view, which holds a subtitle, an instruction
	 * line and three action buttons.
	 */
	protected void showSelectDlg(final Zone zone) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		
		final LayoutInflater inflater =
		    (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View vHead = inflater.inflate(R.layout.dlg_header, null);
		builder.setView(vHead);
		final TextView subtitleView = (TextView)vHead.findViewById(R.id.subtitle);
		final TextView whatToDoView = (TextView)vHead.findViewById(R.id.what_to_do);
		subtitleView.setText(getString(R.string.question_enter_zone));

		// When the resource flag is "1", the zone's title2 replaces the question set just above,
		// or the default subtitle does when title2 is null or empty. Otherwise the question stays
		// and the instruction text is filled in.
		if ("1".equals(getString(R.string.kShowZoneSubtitlesPopup))) {
			if (zone.title2 != null && zone.title2.length() > 0) {
				subtitleView.setText(zone.title2);
			} else {
				subtitleView.setText(getString(R.string.stops_default_subtitle));
			}
		} else {
			whatToDoView.setText(getString(R.string.what_todo));
		}
			
		builder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// The dialog is created before the buttons are wired because each click listener captures
		// this instance to dismiss it.
		final AlertDialog dialog = builder.create();

		Button buttonPlay = (Button)vHead.findViewById(R.id.action_play);
		buttonPlay.setBackgroundDrawable(new AutoBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideNotifyOnStartZone(zone);
				playZone(zone);
				dialog.dismiss();
			}
		});

		Button buttonInfo = (Button)vHead.findViewById(R.id.action_show_info);
		buttonInfo.setBackgroundDrawable(new AutoBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
		// The details button is hidden for zones with showDetails false; its listener is still
		// attached but cannot be reached.
		if(!zone.showDetails)
			buttonInfo.setVisibility(View.GONE);
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideNotifyOnStartZone(zone);
				openZone(zone);
				dialog.dismiss();
			}
		});		
		Button buttonMap = (Button)vHead.findViewById(R.id.action_show_on_map);
		buttonMap.setBackgroundDrawable(new AutoBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
		buttonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideNotifyOnStartZone(zone);
				showOnMap(zone);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Builds the locked dialog with a message instead of the action view. The negative button
	 * carries the purchase label and opens TourTabActivity with ACTION "BUY". The positive button
	 * carries the cancel label. Both buttons finish this activity.
	 */
	protected void showLockedSelectDlg(final Zone zone) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		String smsg = getString(R.string.play_locked);
		
		builder.setMessage(smsg);
			
		builder.setNegativeButton(getString(R.string.purchase), new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int id) {
			hideNotifyOnStartZone(zone);

			dialog.cancel();
			Intent intent = getPlayTourIntent (SelectActionActivity.this);
			intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);	
			intent.putExtra("com.dalvera.poikilia.ZONE_ID", zone.id);
			intent.putExtra("ACTION", "BUY");
			SelectActionActivity.this.startActivity(intent);
			SelectActionActivity.this.finish();
			}
		});
			
		builder.setPositiveButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				hideNotifyOnStartZone(zone);

				dialog.cancel();
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Notification ids are offset per zone: for a zone id of 7 this cancels NOTIFICATION_ID + 7.
	 * Any exception, such as an id that does not convert to an integer, is swallowed so the chosen
	 * action still runs.
	 */
	private void hideNotifyOnStartZone(Zone zone2play) {
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
			notificationManager.cancel(TourTabActivity.NOTIFICATION_ID + new Integer(zone2play.id).intValue());
		} catch (Exception ex) {};
	}
	
	protected void playZone(final Zone item) {
		final Intent intent = new Intent(this, ZonePlayActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);	
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", item.id);
		startActivity(intent);
	}

	public void openZone(final Zone item) {
		final Intent intent = new Intent(this, ZoneDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);	
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", item.id);
		startActivity(intent);
	}
	
	/**
	 * Sends TourTabActivity the zone along with ACTION "TAB_MAP", asking for its map view.
	 */
	public void showOnMap(Zone zone) {
		final Intent intent = getPlayTourIntent (this);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);	
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zone.id);
		intent.putExtra("ACTION", "TAB_MAP");
		startActivity(intent);
	}
	
	/**
	 * Returns a bare TourTabActivity intent; callers add the tour, zone and action extras
	 * themselves.
	 */
	public static Intent getPlayTourIntent (Context ctx) {
		Intent intent = null;
		try {
			intent = new Intent(ctx, TourTabActivity.class);
		}catch(Exception ex) {}
		
		return intent;
	}

}
