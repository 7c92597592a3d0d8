/*
 * Turns a list of tour layers into layer_row views. Each row shows the title, stop count and info
 * text, plus a thumbnail from ImageManager that falls back to a default drawable until the image
 * is cached. A row also gets a download-state icon and, when LayersTree reports paid tours, a
 * price button that starts RootActivity.buyTour for unowned paid tours. Items come from the
 * constructor list or from addItem. The static formatAmount overloads render prices.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Layer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter for a tour. It displays data from a Tour layer
 * 
 */
public class TourAdapter extends BaseAdapter {
	
	public static final String TAG="TourAdapter";
	
	/**
	 * Static, so a single list is shared by every instance and outlives any one adapter.
	 */
	public static List<Layer> mPathItems=new ArrayList<Layer>(0);
	// List of elements to be displayed
	private List<Layer> mElements=new ArrayList<Layer>(0);

	/**
	 * When non-null, addItem appends here under mLock instead of to mElements, so new items reach
	 * the original values and not the displayed ones.
	 */
	private ArrayList<Layer> mOriginalValues;//for filtering
	private final Object mLock = new Object();//for filtering
	private boolean mFiltered=false;

	// LayoutInflater to inflate rows
	private LayoutInflater mInflater;
	Context mContext;
	
	private DateFormat mDateFormat;

	public TourAdapter(Context context) {
		super();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = DateFormat.getDateTimeInstance();
		mContext = context;		
		// The constructors differ only in whether they copy an initial list; textViewResourceId is
		// not stored.
		init();
	}

	public TourAdapter(Context context, int textViewResourceId,
			List<Layer> objects) {
		super();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = DateFormat.getDateTimeInstance();
		mContext = context;
		mElements.addAll(objects);
		init();
	}

	private void init() {
	}

	public void clear() {
		mElements.clear();
	}

	public int getCount() {
		return mElements.size();
	}

	public Layer getItem(int position) {
		// A position past the end yields null rather than an exception, and getView then returns a
		// null view.
		return (position < mElements.size()) ? mElements.get(position) : null;
	}

	public long getItemId(int position) {
		// The row id is just the position, so ids change when items are added or cleared.
		return position;
	}

	public void addItem(Layer object) {
		if (mOriginalValues!=null) {//we are filtering
			synchronized (mLock) {
				mOriginalValues.add(object);
			}
		} else {
			mElements.add(object);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Layer detail = getItem(position);
		View view;

		if (detail == null) {
			view = null;
		} else {
			// Recycle view?
			if (convertView == null) {
				// Create view from layer_row.xml
				view = mInflater.inflate(R.layout.layer_row, parent, false);
			} else {
				// A recycled row keeps its old contents, so each field below must be set again for
				// the new layer.
				view = convertView;
			}

			// Name field
			TextView vName = (TextView) view.findViewById(R.id.name);
			vName.setText(detail.mTitle);
			
			//Stops length
			TextView vSize = (TextView)view.findViewById(R.id.stops);
			// R.string.stops_count is formatted with the layer's zone count as its argument.
			vSize.setText(mContext.getString(R.string.stops_count, detail.mZonesCount));
			//Info Field
			TextView vInfo = (TextView) view.findViewById(R.id.info);
			vInfo.setText(detail.mInfo);

			//Icon field	
			ImageView vIcon = (ImageView) view.findViewById(R.id.icon);
			String url = String.format(
				Config.layerThumbImageUrl, detail.image);
			// getImage is expected to return null while the bitmap is not cached yet, which
			// selects the default thumbnail below.
			Bitmap bm = ImageManager.getInstance((Activity)mContext).getImage(url);

			if (bm != null) {
				vIcon.setImageBitmap(bm);
			} else {
				// not loaded yet, show the default thumbnail
				vIcon.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.layer_thumb));
			}
			//It will be used to update the imageview again
			view.setTag(url);
			
			/** PRELOADED ICON **/
			vIcon = (ImageView) view.findViewById(R.id.icon_preloaded);
			// Any other mDownloadState keeps whatever icon the recycled row already had.
			if (detail.mDownloadState==Layer.HALF) {
				vIcon.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.icon_preloaded_half));				
			} else if (detail.mDownloadState==Layer.EMPTY) {
				vIcon.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.icon_preloaded_empty));				
			} else if (detail.mDownloadState==Layer.FULL){
				vIcon.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.icon_preloaded_full));				
			}
			/** END PRELOADED ICON **/
			
			/** PAYMENT **/
			if (LayersTree.havePayTours()) {
				
				// The listener is cleared on every bind, so a recycled row from a purchasable tour
				// cannot keep a buy action.
				Button vBt=(Button)view.findViewById(R.id.bt_buy);
				vBt.setVisibility(View.VISIBLE);
				vBt.setOnClickListener(null);
				if (!detail.mPay) {
					//free, no payment!		
					vBt.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.price_grey));
					vBt.setText(mContext.getResources().getString(R.string.free));
					vBt.setEnabled(false);					
				} else {
					//Purchasable
					if (detail.mOwned) {
						vBt.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.price_grey));
						vBt.setEnabled(false);
						vBt.setText(R.string.paid);
					} else {
						vBt.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.price_green));
						vBt.setEnabled(true);
						// Uses the formatAmount overload that matches mPrice's declared type.
						vBt.setText(TourAdapter.formatAmount(detail.mPrice, false));
						vBt.setOnClickListener(new View.OnClickListener(){
							public void onClick(View view) {
								RootActivity mContext = (RootActivity)TourAdapter.this.mContext;
								RootActivity.buyTour(TourAdapter.this.mContext, detail);
							}
						});
					}					
				}
					
			} else {
				//Make it invisible. DONT HIDE, it ensures same height for rows
				view.findViewById(R.id.bt_buy).setVisibility(View.INVISIBLE);
			}
			/** END PAYMENT **/
			
		}

		return view;
	}

	/**
	 * A String price is returned exactly as given; trunk has no effect in this overload.
	 */
	public static String formatAmount(String cost, boolean trunk) {
		return cost;
	}
	
	/**
	 * Formats a Double amount with two decimals, dropping ".00" when trunk is set
	 */
	public static String formatAmount(Double cost, boolean trunk) {
		String sout;
		// A null amount prints "0", whatever trunk is.
		if (cost==null) {
			sout="0";
		} else {
			// Rounds half up to cents; for example, 3.456 gives floor(345.6 + 0.5) = 346, which
			// becomes 3.46.
			Double d = Math.floor(cost*100 + 0.5d) / 100;
			DecimalFormat nFormat = (DecimalFormat)NumberFormat
					.getNumberInstance();
			DecimalFormatSymbols formatS = new DecimalFormatSymbols();
			// Forcing '.' as the separator lets the ".00" check below work in any locale; grouping
			// still follows the default locale.
			formatS.setDecimalSeparator('.');
			nFormat.setDecimalFormatSymbols(formatS);
	
			nFormat.setMaximumFractionDigits(2);
			// Always exactly two decimals: 3.5 prints "3.50", and with trunk 4.0 prints "4.00"
			// before being cut to "4".
			nFormat.setMinimumFractionDigits(2);
			sout = nFormat.format(d);	
			if (trunk && sout.endsWith(".00")) {
				sout=sout.substring(0,sout.length()-3);
			}
		}
		return sout;
	}	
}
