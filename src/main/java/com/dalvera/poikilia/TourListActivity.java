/*
 * Shows one tour's stops (zones) and points of interest in a tabbed pair of lists, looking the
 * tour up in LayersTree by the id passed in the starting intent. onCreate fills both adapters with
 * the items flagged for browsing, queues zone thumbnails with ImageManager and starts loading
 * them. Loaded images come back through onImageLoaded, are posted to mHandler and are drawn into
 * matching rows by updateImageView. onResume registers the image observer and a TOUR_OWNER
 * broadcast receiver, and onPause undoes both. Taps open dialogs that lead to playback, detail
 * screens or the parent TourTabActivity's map, and detail screens that return RESULT_OK send the
 * item to the map.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.widget.AutoBackgroundDrawable;

/**
 * Covers the deprecated setBackgroundDrawable, single-argument getDrawable and android.preference
 * calls used below.
 */
@SuppressWarnings("deprecation")
public class TourListActivity extends Activity implements AdapterView.OnItemClickListener, ImageObserver {

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to decide whether the
	 * returned ids name a zone or a POI.
	 */
	public static final int SHOW_ON_MAP_ZONE = 0;
	public static final int SHOW_ON_MAP_POI = 1;

	protected ListView mZoneList;
	protected ListView mPoiList;
	private Layer mLayer;
	protected StopsAdapter mZoneViewAdapter;
	protected PoisAdapter mPoiViewAdapter;
	private TabHost mTabHost;
	/**
	 * The only message code mHandler acts on; any other message is ignored.
	 */
	private final int MSG_REFRESH_ICON = 2;
	
	/**
	 * A Handler made without a Looper binds to the thread that builds the activity, so
	 * updateImageView runs on the UI thread where list rows may be touched.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == MSG_REFRESH_ICON) {
				// an image has finished loading
				String url = (String)msg.obj;
				updateImageView(url);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Everything after this reads mLayer, so the tour id extra must name a layer
			// LayersTree knows.
			String tourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			mLayer = LayersTree.getLayer(tourId);
		}
		
		setContentView(R.layout.zones);

		setupTabHost();

		if ((mLayer.mZonesCount.intValue() != 0) && (mLayer.mZones.size() != 0)) {
			TabHost.TabSpec spec = mTabHost.newTabSpec("stops");
			spec.setIndicator(createIndicatorView(getResources().getString(R.string.stops)));
			spec.setContent(R.id.zones_list);
			mTabHost.addTab(spec);
		} else {
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
		}

		if ((mLayer.mPoisCount.intValue() != 0) && (mLayer.mPois.size() != 0)) {
			TabHost.TabSpec spec = mTabHost.newTabSpec("pois");
			spec.setIndicator(createIndicatorView(getResources().getString(R.string.pois)));
			spec.setContent(R.id.pois_list);
			mTabHost.addTab(spec);
		} else {
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
		}

		// Index 0 is whichever tab was added first. onSearchRequested goes by the shown tab's tag.
		mTabHost.setCurrentTab(0);

		// Stops
		mZoneList = (ListView)findViewById(R.id.zones_list);
		mZoneList.setOnItemClickListener(this);
		mZoneViewAdapter = new StopsAdapter(this);
		mZoneList.setVisibility(View.VISIBLE);

		// POIS
		mPoiList = (ListView)findViewById(R.id.pois_list);
		mPoiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        Poi poi = mPoiViewAdapter.getItem(position);
		        openPoi(poi);
		    }
		});

		// Only zones whose browse flag is exactly "1" are listed. Each listed zone's thumbnail URL
		// is built by formatting Config.zoneThumbImageUrl with zone.thumb, and updateImageView
		// later compares that same string with the row tags.
		for (int i = 0; i < mLayer.mZones.size(); i++) {
			if ("1".equals(mLayer.mZones.get(i).browse)) {
				mZoneViewAdapter.addItem(mLayer.mZones.get(i));
				// Queue zone image to load from web
				ImageManager.getInstance(this).addItem(String.format(Config.zoneThumbImageUrl, mLayer.mZones.get(i).thumb));
			}
		}
		mZoneList.setAdapter(mZoneViewAdapter);
		mZoneViewAdapter.notifyDataSetChanged();

		mPoiViewAdapter = new PoisAdapter(this);
		// POIs use the same "1" browse filter, but no thumbnails are queued for them.
		for (int i = 0; i < mLayer.mPois.size(); i++) {
			if ("1".equals(mLayer.mPois.get(i).browse)) {
				mPoiViewAdapter.addItem(mLayer.mPois.get(i));
			}
		}
		mPoiList.setAdapter(mPoiViewAdapter);
		mPoiViewAdapter.notifyDataSetChanged();

		mZoneList.setVisibility(View.VISIBLE);
		
        registerForContextMenu(mZoneList);
        registerForContextMenu(mPoiList);
        
        Boolean offline = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_mode_preference", false);
        // Loading starts only after every zone thumbnail has been queued, and the offline
        // preference defaults to false when it is unset.
        ImageManager.getInstance(this).startLoading(offline);
	}
	
	private void setupTabHost() {
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
	}

	private View createIndicatorView(String label) {
		// Inflated with no parent, so the tab widget supplies the layout parameters when the tab
		// is added.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView text = (TextView)tabIndicator.findViewById(R.id.tabsText);
		text.setText(label);
		return tabIndicator;
	}
	
	@Override
	public void onImageLoaded(String url) {
		// Any failure while obtaining or sending the message is swallowed, so a late image
		// callback cannot throw back into the loader.
		try {
			Message msg = Message.obtain(mHandler, MSG_REFRESH_ICON, url);
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * Only rows currently attached to the list (its children) are checked. A row is updated when
	 * its tag equals the URL and the cache returns a bitmap; a null bitmap leaves the row as it
	 * is.
	 */
	public void updateImageView(String url) {
		
		int cc = mZoneList.getChildCount();
		for (int i=0; i<cc; i++) {
			View child = mZoneList.getChildAt(i);
			if (url.equals(child.getTag())) {
				Bitmap bitmap = ImageManager.getInstance(this).getImage(url);
				if (bitmap != null) {
					ImageView vIcon = (ImageView)child.findViewById(R.id.icon);
					vIcon.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Invalidating forces every row to rebind when the activity returns, which picks up images
		// and state that changed while it was paused.
		mZoneViewAdapter.notifyDataSetInvalidated();
		
		ImageManager.getInstance(this).register(this);
		
		// A new receiver is made on each resume; onPause unregisters it and clears the field, so
		// registrations never stack up.
		IntentFilter intentFilter = new IntentFilter("com.dalvera.poikilia.TOUR_OWNER");
		mReceiver = new MyBroadcastReceiver();
		this.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageManager.getInstance(this).unregister(this);
		
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The refresh is posted through runOnUiThread, which runs it at once when already on
			// the UI thread.
			if (intent.getAction().equals("com.dalvera.poikilia.TOUR_OWNER")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateList();
					}
				});
			}
		}
	};
	private BroadcastReceiver mReceiver=null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_search) {
			// initiate search
			onSearchRequested();
			return true;
		} else {
			// Every item other than search is handed to the hosting activity, so this relies on
			// being embedded in a parent.
			return getParent().onOptionsItemSelected(item);		
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back ends the whole tour through TourTabActivity instead of only finishing this list,
		// and the key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TourTabActivity.endTour(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Zone zone = mZoneViewAdapter.getItem(position);
		// Paid zones get the locked dialog, which offers purchase and map but no playback.
		if (zone.pay) {
			showLockedSelectDlg(zone);
		} else {
			showSelectDlg(zone);
		}
	}
	
	protected void playZone(final Zone zone) {
		Intent intent = new Intent(this, ZonePlayActivity.class);
		// The target screen gets ids, not objects, and resolves them itself.
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zone.id);

		startActivity(intent);
	}

	public void openZone(Zone zone)
	{
		Intent intent = new Intent(this, ZoneDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zone.id);

		// The request code tells onActivityResult to resolve the returned ids as a zone.
		startActivityForResult(intent, SHOW_ON_MAP_ZONE);
	}

	public void openPoi(Poi poi)
	{
		Intent intent = new Intent(this, PoiDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.POI_ID", poi.id);

		startActivityForResult(intent, SHOW_ON_MAP_POI);
	}

	protected void showOnMap(Zone zone)
	{
		Activity parent = getParent();
		// The map lives in the parent tab activity; outside a TourTabActivity the request silently
		// does nothing.
		if (parent != null && parent instanceof TourTabActivity) {
			((TourTabActivity)parent).showOnMap(zone);
		}
	}

	protected void showOnMap(Poi poi)
	{
		Activity parent = getParent();
		if (parent != null && parent instanceof TourTabActivity) {
			((TourTabActivity)parent).showOnMap(poi);
		}
	}

	protected void showLockedSelectDlg(final Zone zone)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		builder.setMessage(R.string.play_locked);

		builder.setPositiveButton(getString(R.string.purchase), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// The dialog is cancelled before the purchase flow starts, so it is not left
				// showing behind it.
				RootActivity.buyTour(TourListActivity.this, mLayer);
			}
		});
		
		builder.setNeutralButton(getString(R.string.show_on_map), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showOnMap(zone);
			}
		});

		builder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void showSelectDlg(final Zone zone)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View vHead = inflater.inflate(R.layout.dlg_header, null);
		builder.setView(vHead);
		
		final TextView subtitleView = (TextView)vHead.findViewById(R.id.subtitle);
		final TextView whatToDoView = (TextView)vHead.findViewById(R.id.what_to_do);
		whatToDoView.setVisibility(View.GONE);
		
		// The string resource works as a switch: "1" shows the zone's second title, or a default
		// subtitle when that title is null or empty; any other value shows the generic what-to-do
		// text.
		if ("1".equals(getString(R.string.kShowZoneSubtitlesPopup))) {
			if (zone.title2 != null && zone.title2.length() > 0) {
				subtitleView.setText(zone.title2);
			} else {
				subtitleView.setText(getString(R.string.stops_default_subtitle));
			}
		} else {
			subtitleView.setText(getString(R.string.what_todo));
		}

		builder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// The dialog is created before the buttons are wired because they sit in the custom view,
		// not in the builder's button bar, and each listener must dismiss it explicitly.
		final AlertDialog dialog = builder.create();

		Button buttonPlay = (Button)vHead.findViewById(R.id.action_play);
		buttonPlay.setBackgroundDrawable(new AutoBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playZone(zone);
				dialog.dismiss();
			}
		});
		Button buttonInfo = (Button)vHead.findViewById(R.id.action_show_info);
		buttonInfo.setBackgroundDrawable(new AutoBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
		// The info button is hidden for zones without details but still gets its listener.
		if (!zone.showDetails) {
			buttonInfo.setVisibility(View.GONE);
		}
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openZone(zone);
				dialog.dismiss();
			}
		});
		Button buttonMap = (Button)vHead.findViewById(R.id.action_show_on_map);
		buttonMap.setBackgroundDrawable(new AutoBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
		buttonMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnMap(zone);
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	
	protected void showPoiSelectDlg(final Poi poi)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(poi.title);
		builder.setIcon(R.drawable.tab_pois_grey);

		// The item index maps to the order of R.array.poi_actions: 0 opens the detail screen, 1
		// shows the POI on the map, and any other index does nothing.
		builder.setItems(R.array.poi_actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				  /** Action */
				if (item == 0) {
					openPoi(poi);
				} else 
				if (item == 1) {
					showOnMap(poi);
				}
			}
		});

		builder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two checks are independent. For example, requestCode 1 with RESULT_OK fails the zone
		// test and passes the POI test, which reads the tour and POI ids from the returned data,
		// resolves the POI through its layer and sends it to the map.
		if (requestCode == SHOW_ON_MAP_ZONE && resultCode == RESULT_OK && data != null) {
			String tourId = data.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			String zoneId = data.getStringExtra("com.dalvera.poikilia.ZONE_ID");

			Zone zone = LayersTree.getZone(tourId, zoneId);
			showOnMap(zone);
		}
		if (requestCode == SHOW_ON_MAP_POI && resultCode == RESULT_OK && data != null) {
			String tourId = data.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			String poiId = data.getStringExtra("com.dalvera.poikilia.POI_ID");

			Poi poi = LayersTree.getLayer(tourId).getPoi(poiId);
			showOnMap(poi);
		}
	}

	/**
	 * Called from the broadcast receiver; the null check avoids touching an adapter that has not
	 * been built yet.
	 */
	private void updateList() {
		if (mZoneViewAdapter != null) {
			mZoneViewAdapter.notifyDataSetInvalidated();
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Stays true unless no SearchManager is available.
		boolean result = true;
		final Bundle appDataBundle = new Bundle();
		// The search key is STOPS when the stops tab is showing and POIS otherwise. The same test
		// picks the search activity below.
		appDataBundle.putInt(StopsSearchActivity.KEY, "stops".equals(mTabHost.getCurrentTabTag()) ? StopsSearchActivity.STOPS : StopsSearchActivity.POIS);
		appDataBundle.putString("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			// The current tab's tag picks both the key above and the search activity. When only
			// the POI tab exists, its tag is "pois", so POI search is used.
			if ("stops".equals(mTabHost.getCurrentTabTag())) {
				searchManager.startSearch(null, false, new ComponentName(this, StopsSearchActivity.class), appDataBundle, false);
			} else {
				searchManager.startSearch(null, false, new ComponentName(this, PoiSearchActivity.class), appDataBundle, false);
			}
			
		} else {
			result = false;
		}
		
		return result;
	}
}
