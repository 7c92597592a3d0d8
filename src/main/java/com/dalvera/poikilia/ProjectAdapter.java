/*
 * Supplies project rows for a list view, each showing the title, a pluralized layer count, info
 * text and a thumbnail. Thumbnails come from ImageManager by a url built from
 * Config.layerThumbImageUrl and the project's image, with a bundled placeholder when none is
 * returned. Items are appended with addItem and removed together with clear.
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

import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Project;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ProjectAdapter extends BaseAdapter {
	
	public static final String TAG = "ProjectAdapter";

	private List<Project> mElements = new ArrayList<Project>(0);
	private ArrayList<Project> mOriginalValues;
	private final Object mLock = new Object();
	private boolean mFiltered = false;
	private LayoutInflater mInflater;
	private DateFormat mDateFormat;
	Context mContext;

	public ProjectAdapter(Context context) {
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = DateFormat.getDateTimeInstance();
		mContext = context;
		init();
	}

	public ProjectAdapter(Context context, int textViewResourceId, List<Layer> objects) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = DateFormat.getDateTimeInstance();
		mContext = context;
		init();
	}

	private void init() {

	}

	public void clear() {
		// Empties only the displayed list and notifies no observers itself.
		mElements.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCount() {
		return mElements.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Project getItem(int position) {
		return position < mElements.size() ? mElements.get(position) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getItemId(int position) {
		return position;
	}

	public void addItem(final Project object) {

		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.add(object);
			}
		} else {
			mElements.add(object);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		final Project detail = getItem(position);

		if (detail == null) return null;

		View view;

		if (convertView == null) {
			view = mInflater.inflate(R.layout.project_row, parent, false);
		} else {
			view = convertView;
		}

		TextView vName = (TextView) view.findViewById(R.id.name);
		vName.setText(detail.title);

		TextView vSize = (TextView) view.findViewById(R.id.stops);
		// The layer count both picks the plural form and fills in the number, so 1 and 5 may use
		// different wording.
		vSize.setText(mContext.getResources().getQuantityString(R.plurals.project_count, detail.layers, detail.layers));

		TextView vInfo = (TextView) view.findViewById(R.id.info);
		vInfo.setText(detail.info);

		ImageView vIcon = (ImageView) view.findViewById(R.id.icon);
		
		final String url = String.format(Config.layerThumbImageUrl, detail.image);
		
		
		// The context is cast to Activity, so this adapter needs an Activity context.
		Bitmap bm = ImageManager.getInstance((Activity) mContext).getImage(url);
		
		// When getImage returns null, the bundled layer_thumb placeholder is shown instead of
		// leaving the old image of a recycled row.
		if (bm!=null) {
			vIcon.setImageBitmap(bm);
		} else {
			vIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.layer_thumb));
		}
		
		// The row is tagged with the thumbnail url it asked for, which replaces any tag from a
		// recycled row's earlier item.
		view.setTag(url);

		return view;
	}


}
