/*
 * Shows the details of one point of interest, found by the tour and POI ids in the launching
 * intent, and offers to show it on the map or get directions to it. onCreate fills the layout and
 * uses setInfo to hide each optional info row whose value is null. formatDistance is shared with
 * the list adapter's rows. Show on map returns the same ids as the activity result and closes.
 */
package com.dalvera.poikilia;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class PoiDetailActivity extends NoSearchActivity {

	private String mTourId;
	private Poi mPoi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;

		if ((intent = getIntent()) != null) {
			mTourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			String poiId = intent.getStringExtra("com.dalvera.poikilia.POI_ID");

			Layer ly = LayersTree.getLayer(mTourId);

			// If the POI id is not in the layer, the activity closes before any layout is set.
			mPoi = ly.getPoi(poiId);

			if (mPoi == null) {
				finish();
				return;
			}

			// * set title
			setTitle(mPoi.title);
		}

		setContentView(R.layout.poi_details);

		if (mPoi != null) {
			TextView vName = (TextView) findViewById(R.id.name);
			vName.setText(mPoi.title);

			TextView vSubtitle = (TextView) findViewById(R.id.subtitle);
			vSubtitle.setText(mPoi.subtitle);
			

			// Each call pairs a row container with the text view inside it, so a missing field
			// hides the whole row, not just its value.
			setInfo(R.id.poi_address_1, R.id.poi_address, mPoi.address);
			setInfo(R.id.poi_phone_1, R.id.poi_phone, mPoi.phone);
			setInfo(R.id.poi_opening_times_1, R.id.poi_opening_times, mPoi.openingtimes);
			setInfo(R.id.poi_transport_1, R.id.poi_transport, mPoi.transport);
			setInfo(R.id.poi_email_1, R.id.poi_email, mPoi.email);
			setInfo(R.id.poi_url_1, R.id.poi_url, mPoi.url);

			TextView vDescription = (TextView) findViewById(R.id.levelDescr);
			vDescription.setText(mPoi.description);

			TextView vDist = (TextView) findViewById(R.id.dist);
			vDist.setText(getString(R.string.poi_detail_distance, formatDistance(mPoi.distance, false)));

			ImageView vIcon = (ImageView) findViewById(R.id.icon);
			vIcon.setImageDrawable(getResources().getDrawable(PoisAdapter.getPoiIcon(mPoi)));

		}

	}

	/**
	 * Formats the distance with two decimals, rounded half up.
	 * @param dist distance, may be null
	 * @param trunk whether a trailing ".00" is dropped
	 * @return formatted distance string.
	 */
	public static String formatDistance(final Double dist, final boolean trunk) {
		String sout;

		// A null distance gives "0" with no decimals, whatever trunk is.
		if (dist == null) {
			sout = "0";
		} else {
			// Rounds half up to hundredths before formatting: 1.236 gives floor(123.6 + 0.5) / 100
			// = 1.24.
			Double d1 = Math.floor(dist * 100. + 0.5) / 100.;
			// Grouping follows the default locale and the decimal separator is forced to '.', so a
			// locale that groups with '.' groups with ',' instead. For example, 1234.5 gives
			// "1,234.50" under a US or a German locale.
			DecimalFormat nFormat = (DecimalFormat) NumberFormat.getNumberInstance();
			DecimalFormatSymbols formatS = new DecimalFormatSymbols();
			if (formatS.getGroupingSeparator() == '.') formatS.setGroupingSeparator(',');
			formatS.setDecimalSeparator('.');
			nFormat.setDecimalFormatSymbols(formatS);
			nFormat.setMaximumFractionDigits(2);
			nFormat.setMinimumFractionDigits(2);
			sout = nFormat.format(d1);
			// With trunk set, 3.0 formats as "3.00" and is cut to "3"; 3.5 stays "3.50".
			if (trunk && sout.endsWith(".00")) {
				sout = sout.substring(0, sout.length() - 3);
			}
		}
		return sout;
	}

	private void setInfo(int rowId, int id, String text) {
		final View row = findViewById(rowId);
		final TextView vTextView = (TextView) findViewById(id);
		// Only a null text hides the row; an empty string still shows the row with nothing in it.
		if (text != null) {
			vTextView.setText(text);
			vTextView.setVisibility(View.VISIBLE);
			row.setVisibility(View.VISIBLE);
		} else {
			row.setVisibility(View.GONE);
		}
	}

	public void onShowOnMap(View v) {
		// * goto poi
		Intent intent = getIntent();
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mTourId);
		intent.putExtra("com.dalvera.poikilia.POI_ID", mPoi.id);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onDirections(View v) {
		try {
			// coordinates always use '.' as decimal separator
			String url = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", mPoi.lat, mPoi.lng);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The explicit component sends the request only to the Maps app; if that app is
			// absent, the ActivityNotFoundException below is swallowed and the tap does nothing.
			intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}

	}
}
