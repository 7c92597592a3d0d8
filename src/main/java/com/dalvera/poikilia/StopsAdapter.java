/*
 * Feeds a list with zone rows appended through addItem and inflated from zone_row. Paid zones show
 * grey text and a lock icon. The details icon opens the zone through whichever of TourListActivity
 * or StopsSearchActivity is the context. Thumbnails come from ImageManager by a formatted URL,
 * falling back to a placeholder. The context is cast to Activity when fetching images, so it must
 * be one.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Stops adapter implementation
 */
public class StopsAdapter extends BaseAdapter {
	public static final String TAG = "StopsAdapter";
	private List<Zone> mElements = new ArrayList<Zone>(0);
	private LayoutInflater mInflater;
	Context mContext;
	/**
	 * Read once from a string resource in the constructor; "1" shows subtitles on every row,
	 * anything else hides them.
	 */
	private boolean kShowZoneSubtitlesList = false;

	public StopsAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		kShowZoneSubtitlesList = context.getString(R.string.kShowZoneSubtitlesList).equals("1");
	}

	/**
	 * The number of items in the list is determined by the number of zones
	 * added to the adapter.
	 *
	 */
	public int getCount() {
		return mElements.size();
	}

	/**
	 * Returns the zone at the given position, or null if out of range.
	 *
	 */
	public Zone getItem(int position) {
		// Positions at or past the end return null: with 3 zones, position 3 gives null.
		return position < mElements.size() ? mElements.get(position) : null;
	}

	/**
	 * Use the array index as a unique id.
	 *
	 */
	public long getItemId(int position) {
		return position;
	}

	public void addItem(final Zone object) {
		mElements.add(object);
	}

	/**
	 * Make a view to hold each row.
	 *
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final Zone detail = getItem(position);
		View view;

		// A position with no zone yields a null view rather than a row.
		if (detail == null) {
			view = null;
		}
		else {
			// Recycled rows are reused, so every field below is reset for each zone instead of
			// relying on defaults.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.zone_row, parent, false);
			}
			else {
				view = convertView;
			}

			TextView vName = (TextView)view.findViewById(R.id.name);
			vName.setText(detail.text);
			if(detail.pay) {
				vName.setTextColor(mContext.getResources().getColor(R.color.grayColor));
			}
			else { 
				vName.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			
			TextView vSubtitle = (TextView)view.findViewById(R.id.subtitle);
			if (kShowZoneSubtitlesList) {
				vSubtitle.setVisibility(View.VISIBLE);
				if (detail.title2 != null && detail.title2.length() > 0) {
					vSubtitle.setText(detail.title2);
				}
				else {
					vSubtitle.setText(mContext.getString(R.string.stops_default_subtitle));
				}
			} else {
				vSubtitle.setVisibility(View.GONE);
			}
				

			ImageView vCmd = (ImageView)view.findViewById(R.id.cmd_open);
			if(vCmd != null) {
				if(detail.showDetails) {
					vCmd.setVisibility(View.VISIBLE);
					// The listener is set on every bind because a recycled row would otherwise
					// still point at its previous zone.
					vCmd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clicks on paid zones do nothing even though the lock icon is shown,
							// and contexts other than the two listed activities are ignored.
							if (!detail.pay) {
								if (mContext instanceof TourListActivity){
									((TourListActivity)mContext).openZone(detail);
								}
								else if (mContext instanceof StopsSearchActivity){
									((StopsSearchActivity)mContext).openZone(detail);
								}
							}
						}
					});
					if(detail.pay) {
						vCmd.setImageDrawable(mContext.getResources().getDrawable(R.drawable.lock));
					}
					else {
						vCmd.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bt_list_details));
					}
				}
				else {
					vCmd.setVisibility(View.GONE);
				}
			}

			ImageView vIcon = (ImageView)view.findViewById(R.id.icon);

			// The thumb name is formatted into Config.zoneThumbImageUrl, and that URL serves as
			// the image key.
			final String url = String.format(Config.zoneThumbImageUrl, detail.thumb);
			final Bitmap bm = ImageManager.getInstance((Activity)mContext).getImage(url);
			if (bm != null) {
						vIcon.setImageBitmap(bm);
			}
			else {
			vIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.stop_thumb));
			}

			// Records on the row view which thumbnail URL it was bound to.
			view.setTag(url);
		}

		return view;
	}


}
