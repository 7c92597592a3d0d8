/*
 * Runs a search over one tour layer and lists the matching stops (zones) or points of interest.
 * onCreate reads the search type and tour id from the search's app-data bundle and resolves the
 * layer through LayersTree. It then builds the matching list, or shows the no_results view when
 * nothing matches. Tapping a zone opens an action dialog. Tapping a POI opens its detail screen,
 * and a detail screen that returns OK with ids gets that item shown on the map. While resumed, the
 * activity listens to ImageManager and to tour-ownership broadcasts, and invalidates the zone list
 * so rows redraw.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;

/**
 * Displays the matching stops in order to user chooses the one.
 *
 */
public class StopsSearchActivity extends NoSearchActivity implements AdapterView.OnItemClickListener, ImageObserver {
	
	/**
	 * Key in the SearchManager.APP_DATA bundle whose int value is STOPS or POIS.
	 */
	public static final String KEY="search_key";
	public static final  int STOPS=1;
	public static final int POIS=2;
	/**
	 * Stays STOPS when the search carries no app-data bundle; otherwise it is replaced by the
	 * bundle's value.
	 */
	private int mType;

	protected ListView mZoneList;
	protected ListView mPoiList;
	protected StopsAdapter mZoneViewAdapter;
	protected PoisAdapter mPoiViewAdapter;
	/**
	 * Resolved once in onCreate; every intent this activity starts copies its mId as TOUR_ID.
	 */
	private Layer mLayer=null;
	
	/**
	 * Created in onResume and set back to null in onPause, so each registration is unregistered
	 * exactly once.
	 */
	private BroadcastReceiver mReceiver=null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        mType=STOPS;

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	
        	Bundle bdl=intent.getBundleExtra(SearchManager.APP_DATA);
        	if (bdl!=null) {
            	// getInt gives 0 when KEY is absent, which matches neither STOPS nor POIS, so the
            	// activity finishes below.
            	mType=bdl.getInt(KEY);
        		String id=bdl.getString("com.dalvera.poikilia.TOUR_ID");
        		mLayer=LayersTree.getLayer(id);
        	}
        	
            String query = intent.getStringExtra(SearchManager.QUERY);
            setTitle(query);
            
            // The layout must be set before showStopsResults or showPoisResults look up their list
            // views.
            setContentView(R.layout.search_result);

            if (mLayer!=null) {
	            if(mType==STOPS) {
	            	findViewById(R.id.pois_list).setVisibility(View.GONE);
	            	findViewById(R.id.zones_list).setVisibility(View.VISIBLE);
		            // The count check below has to follow this call, because the adapter is
		            // created inside it.
		            showStopsResults(query);
		            if (mZoneViewAdapter.getCount()==0) {
		            	findViewById(R.id.zones_list).setVisibility(View.GONE);
		            	findViewById(R.id.no_results).setVisibility(View.VISIBLE);
		            }	
	            } else if(mType==POIS) {
	            	// The adapter's count is only valid after this call has built and filled it.
	            	showPoisResults(query);
	            	findViewById(R.id.zones_list).setVisibility(View.GONE);
	            	findViewById(R.id.pois_list).setVisibility(View.VISIBLE);
	            	if (mPoiViewAdapter.getCount()==0) {
	            		findViewById(R.id.pois_list).setVisibility(View.GONE);
		            	findViewById(R.id.no_results).setVisibility(View.VISIBLE);
	            	}
	            } else {//it shouldn't happen!
	            	finish();
	            }
            } else {//it shouldn't happen!
            	// Reached when the search came with no bundle or the lookup produced no layer, so
            	// there is nothing to search.
            	finish();
            }
        }
    }
    
    /**
     * Keeps a POI when its title, subtitle or description contains the query, ignoring case; for
     * example, "bar" matches the title "Old Harbour Bar". A tapped row opens PoiDetailActivity
     * directly, with no dialog.
     */
    private void showPoisResults(String text) {
    	mPoiList=(ListView)findViewById(R.id.pois_list);
    	mPoiList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Poi item=mPoiViewAdapter.getItem(position);
				openPoi(item);
			}
		});
    	
    	// A new adapter is created per search, so results never accumulate across calls.
    	mPoiViewAdapter=new PoisAdapter(this);

    	// fields are compared in lower case, so the query must be too
    	if (text!=null) {
    		text=text.toLowerCase();
    	}
        for (int i=0; i<mLayer.mPois.size();i++) {
        	Poi poi=mLayer.mPois.get(i);
        	if ((poi.title!=null && poi.title.toLowerCase().contains(text))
        		||(poi.subtitle!=null&&poi.subtitle.toLowerCase().contains(text))
        		||(poi.description!=null&&poi.description.toLowerCase().contains(text))) {
        		// Matches are added in the layer's own order.
        		mPoiViewAdapter.addItem(mLayer.mPois.get(i));
        	}
        }

    	mPoiList.setAdapter(mPoiViewAdapter);
    	mPoiViewAdapter.notifyDataSetChanged();
    }
    
    /**
     * Same filter over zones, on text and description. Each match's thumbnail URL is also queued
     * with ImageManager, so onImageLoaded can later refresh the rows.
     */
    private void showStopsResults(String text) {
    	mZoneList=(ListView)findViewById(R.id.zones_list);
    	mZoneList.setOnItemClickListener(this);
    	
    	mZoneViewAdapter=new StopsAdapter(this);

    	mZoneList.setVisibility(View.VISIBLE);

    	text=text.toLowerCase();
        for (int i=0; i<mLayer.mZones.size();i++) {
        	Zone zone=mLayer.mZones.get(i);
        	if ((zone.text!=null && zone.text.toLowerCase().contains(text))||(zone.description!=null && zone.description.toLowerCase().contains(text))) {
        		mZoneViewAdapter.addItem(mLayer.mZones.get(i));
				// The URL is built by substituting the zone's thumb value into the
				// Config.zoneThumbImageUrl format string.
				String thumbUrl=String.format(Config.zoneThumbImageUrl, mLayer.mZones.get(i).thumb);
				ImageManager.getInstance(this).addItem(thumbUrl);
        	}
        }
        
        mZoneList.setAdapter(mZoneViewAdapter);
    	mZoneViewAdapter.notifyDataSetChanged();
    }

	/**
	 * Zones whose pay flag is set get the purchase dialog; all others get the play/detail/map
	 * dialog.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Zone item = mZoneViewAdapter.getItem(position);
		if (item.pay) {
			showLockedSelectDlg(item);
		} else {
			showSelectDlg(item);
		}
	}	

	protected void playZone(Zone item) {
		//Go to play tour in a zone
		Intent i = new Intent(this, ZonePlayActivity.class);
		i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		i.putExtra("com.dalvera.poikilia.ZONE_ID", item.id);
		startActivity(i);
	}

	public void openZone(Zone item) {
		Intent i = new Intent(this, ZoneDetailActivity.class);
		i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		i.putExtra("com.dalvera.poikilia.ZONE_ID", item.id);
		// Request code 0 tells onActivityResult to read a ZONE_ID from the returned data.
		startActivityForResult(i, 0);
	}

	public void openPoi(Poi item) {
		Intent i = new Intent(this, PoiDetailActivity.class);
		i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		i.putExtra("com.dalvera.poikilia.POI_ID", item.id);
		// Request code 1 tells onActivityResult to read a POI_ID from the returned data.
		startActivityForResult(i, 1);
	}
	
	/**
	 * Inside a TourTabActivity the parent moves its own map. With no parent, the play-tour screen
	 * is started with ACTION TAB_MAP and the zone id. A parent of any other type leads to no
	 * action.
	 */
	protected void showOnMap(Zone zone) {
		Activity tabActivity = getParent();
		if (tabActivity!=null && tabActivity instanceof TourTabActivity) {
			((TourTabActivity)tabActivity).showOnMap(zone);
		} else if (tabActivity==null) {
			//not a tab activity, reopen the map and show the zone.
			Intent intent = SelectActionActivity.getPlayTourIntent(this);
			intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
			intent.putExtra("com.dalvera.poikilia.ZONE_ID", zone.id);
			intent.putExtra("ACTION", "TAB_MAP");
			startActivity(intent);
		}
	}

	/**
	 * Same routing as the zone version, passing POI_ID instead of ZONE_ID.
	 */
	protected void showOnMap(Poi poi) {
		Activity tabActivity = getParent();
		if (tabActivity!=null && tabActivity instanceof TourTabActivity) {
			((TourTabActivity)tabActivity).showOnMap(poi);
		} else if (tabActivity==null) {
			//not a tab activity, reopen the map and show the poi.
			Intent intent = SelectActionActivity.getPlayTourIntent(this);
			intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
			intent.putExtra("com.dalvera.poikilia.POI_ID", poi.id);
			intent.putExtra("ACTION", "TAB_MAP");
			startActivity(intent);
		}
	}
	
	/**
	 * The purchase button passes the whole layer, not just this zone, to RootActivity.buyTour.
	 */
	protected void showLockedSelectDlg(final Zone zone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		builder.setMessage(R.string.play_locked);
		builder.setPositiveButton(getString(R.string.purchase),
	             new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	         			 RootActivity.buyTour(StopsSearchActivity.this, mLayer);	                     
	                 }
	             });						
		builder.setNeutralButton(getString(R.string.show_on_map),
	             new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                     showOnMap(zone);
	                 }
	             });						
		builder.setNegativeButton(getString(R.string.dismiss),
	             new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                 }
	             });		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void showSelectDlg(final Zone zone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		// The index follows the order of R.array.zone_actions (0 play, 1 detail, 2 map), so
		// reordering that array changes which action runs.
		builder.setItems(R.array.zone_actions, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item==0) {
		    		//Play tour in this zone
		    		playZone(zone);
		    	} else if (item==1) {
		    		//show detail
		    		openZone(zone);
		    	} else if (item==2) {
		    		//Show on map
		    		showOnMap(zone);
		    	}
		    }
		});
		builder.setNegativeButton(getString(R.string.dismiss),
	             new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                 }
	             });		
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void showPoiSelectDlg(final Poi poi) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(poi.title);
		builder.setIcon(R.drawable.tab_pois_grey);
		// Indexes follow R.array.poi_actions: 0 opens the detail, 1 shows the POI on the map.
		builder.setItems(R.array.poi_actions, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item==0) {
		    		//show detail
		    		openPoi(poi);		    		
		    	} else if (item==1) {
		    		//Show on map
		    		showOnMap(poi);
		    	}
		    }
		});		
		builder.setNegativeButton(getString(R.string.dismiss),
	             new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                 }
	             });		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result from openZone: on OK with data, the returned tour and zone ids are resolved and
		// that zone is shown on the map.
		if (requestCode==0) {
			if (resultCode==Activity.RESULT_OK) {
				if (data!=null) {
					String tourid=data.getStringExtra("com.dalvera.poikilia.TOUR_ID");
					String zoneid=data.getStringExtra("com.dalvera.poikilia.ZONE_ID");
					Zone zone=LayersTree.getZone(tourid, zoneid);
					showOnMap(zone);
				}				
			}
		}
		// Result from openPoi: the returned POI is looked up inside the returned tour and shown on
		// the map.
		if (requestCode==1) {
			if (resultCode==Activity.RESULT_OK) {
				if (data!=null) {
					String tourid=data.getStringExtra("com.dalvera.poikilia.TOUR_ID");
					String poiid=data.getStringExtra("com.dalvera.poikilia.POI_ID");
					Poi poi=LayersTree.getLayer(tourid).getPoi(poiid);
					showOnMap(poi);
				}				
			}
		}
	}
	
	/**
	 * Invalidating makes the list redraw every row, picking up newly cached thumbnails and changed
	 * ownership. It does nothing until a zone search has built the adapter.
	 */
	private void updateList() {
		if (mZoneViewAdapter!=null) {
			mZoneViewAdapter.notifyDataSetInvalidated();
		}
	}

	//ImageManager callback
	public void onImageLoaded(String url) {
		//On a new thumb, we update the view
		try {
			// Adapter notifications belong on the UI thread; runOnUiThread runs the Runnable at
			// once if the caller is already on that thread.
			this.runOnUiThread(new Runnable() {
 				public void run() {
					updateList();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mZoneViewAdapter!=null) {
			mZoneViewAdapter.notifyDataSetInvalidated();
			// Registration happens only when a zone adapter exists, so POI searches are never
			// registered; onPause unregisters in every case.
			ImageManager.getInstance(this).register(this);		
		}
		
        IntentFilter intentFilter = new IntentFilter("com.dalvera.poikilia.TOUR_OWNER");
    	mReceiver = new MyBroadcastReceiver();
		// Registering here and unregistering in onPause means ownership broadcasts refresh the
		// list only while the activity is in the foreground.
		this.registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageManager.getInstance(this).unregister(this);
	    if (mReceiver!=null) {
	    	this.unregisterReceiver(mReceiver);
	    	mReceiver=null;
	    }
	}
	
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only the TOUR_OWNER action triggers a refresh; the list update is posted to the UI
        	// thread.
        	if (intent.getAction().equals("com.dalvera.poikilia.TOUR_OWNER")) {
	        	//Tour ownership changed, refresh the list
	            StopsSearchActivity.this.runOnUiThread(new Runnable() {
	     				public void run() {
	     					updateList();
	     				}
	         		});
        	}
        }
    }
}
