/*
 * Supplies point-of-interest rows for a list view. Each row shows a title, subtitle, formatted
 * distance and category icon, and its open button passes the Poi to the hosting activity's
 * openPoi. Items are appended with addItem and read by position. getPoiIcon maps a category number
 * to a drawable and is also used by the detail screen.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Poi;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class PoisAdapter extends BaseAdapter {
	
	public static final String TAG = "PoisAdapter";

	private List<Poi> mElements = new ArrayList<Poi>(0);

	public static List<Poi> mPathItems = new ArrayList<Poi>(0);

	private ArrayList<Poi> mOriginalValues;
	private final Object mLock = new Object();
	private boolean mFiltered = false;
	private LayoutInflater mInflater;
	private DateFormat mDateFormat;
	Context mContext;

	public PoisAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = DateFormat.getDateTimeInstance();
		mContext = context;
	}

	public int getCount() {
		return mElements.size();
	}

	public Poi getItem(int position) {
		// Positions past the end give null, which makes getView return null for them.
		return position < mElements.size() ? mElements.get(position) : null;
	}

	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item if the list changes.
		return position;
	}

	public void addItem(final Poi object) {

		// While a separate original list exists, new items go to it under mLock instead of to the
		// displayed list.
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.add(object);
			}
		} else {
			mElements.add(object);
		}

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final Poi detail = getItem(position);

		if (detail == null) return null;

		View view;

		// Recycled rows are reused as they are; every field is set again below, so no value from a
		// previous item remains.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.poi_row, parent, false);
		} else {
			view = convertView;
		}

		TextView vName = (TextView) view.findViewById(R.id.title);
		vName.setText(detail.title);

		TextView vSubtitle = (TextView) view.findViewById(R.id.subtitle);
		vSubtitle.setText(detail.subtitle);
		
		TextView vDist = (TextView) view.findViewById(R.id.dist);
		vDist.setText(mContext.getString(R.string.poi_distance, PoiDetailActivity.formatDistance(detail.distance, false)));

		final View vCmd = view.findViewById(R.id.cmd_open);
		// A new listener is set on every bind so that it captures the Poi of this position, not
		// the one the recycled row last showed.
		vCmd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only these two activity types receive the tap; in any other context it does
				// nothing.
				if (mContext instanceof TourListActivity) {
					((TourListActivity) mContext).openPoi(detail);
				} else 
				if (mContext instanceof StopsSearchActivity) {
					((StopsSearchActivity) mContext).openPoi(detail);
				} 
				
			}
		});

		ImageView vIcon = (ImageView) view.findViewById(R.id.icon);
		vIcon.setImageDrawable(mContext.getResources().getDrawable(getPoiIcon(detail)));

		return view;
	}

	public static int getPoiIcon(Poi detail) {
		int iconRes;
		// Categories 0 to 15 each have their own drawable; any other value, such as 16 or -1,
		// falls to the generic icon.
		switch (detail.category) {
			
			default:
				iconRes = R.drawable.poi_category_generic;
				break;
			
			case 0:
				iconRes = R.drawable.poi_category_000;
				break;
				
			case 1:
				iconRes = R.drawable.poi_category_001;
				break;
				
			case 2:
				iconRes = R.drawable.poi_category_002;
				break;
				
			case 3:
				iconRes = R.drawable.poi_category_003;
				break;
				
			case 4:
				iconRes = R.drawable.poi_category_004;
				break;

			case 5:
				iconRes = R.drawable.poi_category_005;
				break;
				
			case 6:
				iconRes = R.drawable.poi_category_006;
				break;
				
			case 7:
				iconRes = R.drawable.poi_category_007;
				break;
				
			case 8:
				iconRes = R.drawable.poi_category_008;
				break;
				
			case 9:
				iconRes = R.drawable.poi_category_009;
				break;
				
			case 10:
				iconRes = R.drawable.poi_category_010;
				break;
				
			case 11:
				iconRes = R.drawable.poi_category_011;
				break;
				
			case 12:
				iconRes = R.drawable.poi_category_012;
				break;
				
			case 13:
				iconRes = R.drawable.poi_category_013;
				break;
				
			case 14:
				iconRes = R.drawable.poi_category_014;
				break;

			case 15:
				iconRes = R.drawable.poi_category_015;
				break;
		}
		return iconRes;
	}

}
