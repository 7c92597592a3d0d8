/*
 * Runs the screen for one tour: it looks up the tour by the id extra, builds a tab host with map
 * and list tabs plus optional pictures and share tabs, and follows GPS fixes to react when the
 * user walks into one of the tour's zones. Each accepted fix goes from the inner LocationListener
 * to checkLocation, which either starts playback directly or goes through notifyOnStartZone to a
 * dialog or a system notification. Fields such as mCurrentZoneId, mActive, wasScreenOn and
 * mGpsListening are shared by the lifecycle callbacks, the receivers and the location path.
 * onCreate registers the preference listener and screen receiver, and onDestroy releases them;
 * onResume starts listening and registers the owner receiver, and onPause undoes that.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.poikilia.billing.PurchaseDatabase;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.util.GeoTools;
import com.dalvera.poikilia.widget.AutoBackgroundDrawable;

import java.io.PrintWriter;

public class TourTabActivity extends TabActivity implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
    public static final String TAG = "TourTabActivity";
    /**
     * Base for notification ids. A zone's notification uses this plus the zone id parsed as an
     * integer (zone "7" gives base + 7), and hideNotifyOnStartZone computes the same sum to cancel
     * it.
     */
    public static int NOTIFICATION_ID = R.layout.main;

    /**
     * Request codes checked by onActivityResult; openZone uses SHOW_ON_MAP_ZONE.
     */
    public static final int SHOW_ON_MAP_ZONE = 0;
    public static final int SHOW_ON_MAP_POI = 1;

    /**
     * Tag of the first tab, the map tab. The tab click handler compares against it and showOnMap
     * switches to it.
     */
    private static final String TAB_MAP = "map";
	
	private LocationManager mLocationManager = null;
    /**
     * True while the GPS listener is registered with mLocationManager; start and stop are the only
     * places that change it.
     */
    private boolean mGpsListening = false;
    /**
     * Copied from preferences by readSettings. mGps turns tracking on or off, mGpsBackground keeps
     * it on while paused, and mGpsAutoPlay makes entering a zone start playback.
     */
    private boolean mGps = true;
    private boolean mGpsBackground = true;
    private boolean mGpsAutoPlay;
    
    /**
     * Id of the zone entered last; it starts empty so the first zone entered triggers. It is only
     * replaced when a different zone is entered, so leaving every zone and coming back to the same
     * one does not trigger again.
     */
    private String mCurrentZoneId = "";
    /**
     * True between onResume and onPause. notifyOnStartZone uses it to choose between an in-app
     * dialog and a notification only.
     */
    private boolean mActive = false;
    
    /**
     * Set by notifyOnStartZone to the intent and zone of the notification it builds.
     */
    Intent mContentIntent = null;
    Zone mZone2play = null;
    
    private Layer mLayer;    

    private PrintWriter debugOut;
    
    /**
     * Message code for mHandler, posted from onResume to check the current fix against the zones.
     */
    private static final int CHECK_STATE = 1;
       
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
         // Window features must be requested before any content is added, so these calls come
         // right after super.onCreate. Both progress bars start hidden.
         requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
         requestWindowFeature(Window.FEATURE_PROGRESS);
         setProgressBarVisibility(false);
         setProgressBarIndeterminateVisibility(false);
         
         mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);   
         
         Intent intent = getIntent();
         
         // Get the intent
         if (intent != null) {
         	// A missing or unknown tour id leaves mLayer null, and the activity finishes below.
         	String tourId =  intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
 			mLayer = LayersTree.getLayer(tourId);
 			if (mLayer != null) {
 				setTitle(mLayer.mTitle);
 			}
         }
         if (mLayer == null) {
        	 // When finish() is called from onCreate, the activity skips onStart and onResume and
        	 // goes straight to onDestroy. mScreenReceiver is still null there, so its unregister
        	 // is skipped.
        	 this.finish();
         } else {
	         TabHost tabHost = getTabHost();		     
	         tabHost.setOnTabChangedListener(this);
	         if ( mLayer!=null) {
		        // Tab for Map
		        Intent i = new Intent(this, TourOwnMapActivity.class);
		        // The map tab is added first, so it is tab index 0. The click handler below relies
		        // on that when it reads child 0 and calls setCurrentTab(0).
		        i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		        tabHost.addTab(tabHost.newTabSpec(TAB_MAP).setIndicator(getString(R.string.tab_map),
		        		getResources().getDrawable(R.drawable.ic_tab_map)).setContent(i));
			
		        i = new Intent(this, TourListActivity.class);
		        i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		        tabHost.addTab(tabHost.newTabSpec("list").setIndicator(getString(R.string.tab_list),
		        		getResources().getDrawable(R.drawable.ic_tab_stops)).setContent(i));
		        
		        // The pictures tab only exists for tours with a flickrname.
		        if (mLayer.flickrname != null) {
			        i = new Intent(this, TourPicturesActivity.class);
			        i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
			        tabHost.addTab(tabHost.newTabSpec("pictures").setIndicator(getString(R.string.tab_pictures),
			        		getResources().getDrawable(R.drawable.ic_tab_pictures)).setContent(i));
		        }
		        
		        
		        Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_mode_preference", false);
		        boolean shareVisible = getResources().getBoolean(R.bool.share_tab_visible);
				// The share tab needs three things: the resource flag, offline mode off, and at
				// least one share text (email, Facebook or Twitter) set on the tour.
				if (shareVisible && !shouldOffline && (mLayer.shareemailtext != null || mLayer.sharefacebooktext != null || mLayer.sharetwittertext != null)) {
			        i = new Intent(this, TourShareActivity.class);
			        i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
			        tabHost.addTab(tabHost.newTabSpec("share").setIndicator(getString(R.string.tab_share),
			        		getResources().getDrawable(R.drawable.ic_tab_share)).setContent(i));
				}
				
		        final TabWidget tw = getTabWidget();
				// This replaces the map tab indicator's default click behaviour, so it has to
				// switch tabs itself. A click while the map is already showing recentres it with
				// navigateToBegin; from any other tab it switches back to tab 0.
				tw.getChildAt(0).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String curTag = TourTabActivity.this.getTabHost().getCurrentTabTag();
						if (curTag.equals(TAB_MAP)) {
							
							Activity act = TourTabActivity.this.getCurrentActivity();
							if (act instanceof TourOwnMapActivity) {
								((TourOwnMapActivity)act).navigateToBegin();
							}
						} else {
							TourTabActivity.this.getTabHost().setCurrentTab(0);
						}
					}
				});
	         }
	        // Stays registered until onDestroy, including while paused. That way changes made in
	        // TourPreferences, which opens on top of this activity, are applied at once.
	        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
			
			// A tour that is not fully downloaded shows a warning when there is no network. The
			// tabs are still built.
			if (mLayer != null && mLayer.mDownloadState != Layer.FULL && !RootActivity.isNetworkAvailable(getApplicationContext())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.no_internet_title).
						setMessage(R.string.no_internet_message).
						setIcon(android.R.drawable.ic_dialog_alert).
						setNeutralButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
				       });
				builder.show();
			}
	        // Screen on/off broadcasts keep wasScreenOn current, and checkLocation reads it when
	        // deciding how to react to a zone while the activity is not in front.
	        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		    filter.addAction(Intent.ACTION_SCREEN_OFF);
		    filter.addAction(Intent.ACTION_USER_PRESENT);
		    mScreenReceiver = new ScreenReceiver();
		    registerReceiver(mScreenReceiver, filter);
		    
		    String open_with_list = getString(R.string.kStartTourWithList);
		    // The resource string kStartTourWithList set to "1" opens the list tab first; any
		    // other value opens the map.
		    if ("1".equals(open_with_list)) {
		    	tabHost.setCurrentTabByTag("list");
		    } else {
		    	tabHost.setCurrentTabByTag("map");
		    }
        } 
	}
	
	@Override
	public void onTabChanged(String tabId) {
	}
	
	/**
	 * Called from onResume and from the preference listener. Updates start only when GPS is
	 * enabled and not already listening, and stop when GPS is disabled while listening. A short
	 * toast warns if the GPS provider is off.
	 */
	private void readSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		mGps = sp.getBoolean("gps_preference", true);
		mGpsBackground = sp.getBoolean("bg_gps_preference", true);
		mGpsAutoPlay = sp.getBoolean("autoplay_preference", false);
				
		// Background tracking needs GPS, so turning GPS off forces it off too.
		if (!mGps) mGpsBackground = false;
		
		if (mGps) {
			if (!mGpsListening) {
				startReceivingLocationUpdates();
		        boolean isGPSFix = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		        if (!isGPSFix) {
		            Toast.makeText(this, getString(R.string.alertmsg_no_location), Toast.LENGTH_LONG).show();
		        }
			}
		} else if (mGpsListening) {
			stopReceivingLocationUpdates();
		}
	}
	
    /**
     * Reacts only to the three GPS keys. Because readSettings may just have started updates while
     * the activity is paused, the check after it stops them again if background tracking is off.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = 
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {  
                // Re-read the GPS settings when one of them changes
                if (   key.equals("gps_preference")
                	|| key.equals("bg_gps_preference")
                	|| key.equals("autoplay_preference")) {
                	readSettings();
                	if (!mGpsBackground && mGpsListening) {
                		stopReceivingLocationUpdates();
                	}
                }
            }
    };
	
	/**
	 * A single GPS listener. The array form lets stopReceivingLocationUpdates and
	 * getCurrentLocation loop over every listener.
	 */
	LocationListener[] mLocationListeners = new LocationListener[] {
	    new LocationListener(LocationManager.GPS_PROVIDER)
		};
	
	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
		// Updates may still be running here when background tracking kept them alive through
		// onPause.
		if (mGpsListening) {
           stopReceivingLocationUpdates();
		}
		if (mScreenReceiver != null) {
			this.unregisterReceiver(mScreenReceiver);
			mScreenReceiver = null;
		}
	    super.onDestroy();
	}

	@Override
	protected void onResume() {
	  super.onResume();
	  readSettings();
	  
	  if (mGpsListening) {
		// Checks the last known fix against the zones 2000 ms later, so a zone is detected even if
		// no new fix comes in. mActive is set before the message is handled.
		mHandler.sendEmptyMessageDelayed(CHECK_STATE, 2000);
	  }
	  mActive = true;
	  IntentFilter intentFilter = new IntentFilter("com.dalvera.poikilia.TOUR_OWNER");
      // Registered here and unregistered in onPause, so ownership broadcasts only redraw the map
      // while this activity is in front.
      mReceiver = new MyBroadcastReceiver();
      registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// With background tracking on, updates keep running while paused, and zone entries then go
		// to notifications because mActive is false.
		if (!mGpsBackground && mGpsListening) {
			stopReceivingLocationUpdates();
		}
		mActive = false;
		if (mReceiver != null) {
		    unregisterReceiver(mReceiver);
		    mReceiver = null;
		}
	}
	
	/**
	 * Created on the main thread, so CHECK_STATE is handled there, the same thread that shows
	 * dialogs and starts activities in checkLocation.
	 */
	private Handler mHandler = new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
		      switch (msg.what) 
		      {
			      case CHECK_STATE:
			    	  Location curLocation = getCurrentLocation();
			    	  if (curLocation!=null) {
			    		  checkLocation(curLocation);
			    	  }
			         break;
		      }
		      
		   }
		};
	
		/**
		 * Scans mLayer.mZones in order and acts only on the first zone containing the fix, using
		 * its polygon and bounding box. When a zone already showing its playback screen, when
		 * autoplay is off, or when autoplay is on but the activity is in the background with the
		 * screen on, the user is notified. Otherwise playback starts directly. For example, with
		 * autoplay on, the activity paused and the screen off, playback starts without a
		 * notification.
		 */
		private void checkLocation(Location l) {
			if (mLayer!=null) {
				for(Zone zone : mLayer.mZones) {
					if  ( GeoTools.isLocationInZone(l, zone.mPolygon,
						    zone.maxLatitude, zone.minLatitude, zone.maxLongitude, zone.minLongitude) ) {
						if (zone.id.equals(mCurrentZoneId)) {
							// Repeated fixes inside the same zone end here, so each entry is
							// handled once.
							return; // Already checked
						}
						mCurrentZoneId = zone.id;
						if (!ZonePlayActivity.active) {
							if (mGpsAutoPlay) {
								if ( !mActive && wasScreenOn ) {
									notifyOnStartZone(zone);
									return;
								} 
								
								Intent data = new Intent(this, ZonePlayActivity.class);
								data.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
								data.putExtra("com.dalvera.poikilia.ZONE_ID", zone.id);
								startActivity(data);
								
								Boolean vibrate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vibration_preference", true);
								if (vibrate) {
									Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								    long[] pattern = new long[]{100, 250, 100, 500};
								    // Pattern in milliseconds: wait 100, vibrate 250, pause 100,
								    // vibrate 500. Index -1 plays it once without repeating.
								    v.vibrate(pattern, -1);
								}
							} else {
								notifyOnStartZone(zone);
							}
						} else {
							notifyOnStartZone(zone);
						}
						return;
					}
				}
			}
		}
	
		/**
		 * Builds a dialog around the inflated dlg_header view with play, details and show-on-map
		 * buttons. Each button cancels that zone's notification, runs its action, then dismisses
		 * the dialog. The dialog is created before the listeners are attached so they can capture
		 * it as a final reference.
		 */
		protected void showSelectDlg(final Zone stop) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(stop.text);
			builder.setIcon(R.drawable.tab_stops_grey);
            
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View vHead = inflater.inflate(R.layout.dlg_header, null);
			builder.setView(vHead);
			TextView subtitleView = (TextView)vHead.findViewById(R.id.subtitle);
			TextView whatToDoView = (TextView)vHead.findViewById(R.id.what_to_do);
			
			String text = getString(R.string.question_enter_zone);
			subtitleView.setText(text);
			// With kShowZoneSubtitlesPopup set to "1", the subtitle becomes the zone's title2, or
			// a default text if title2 is empty, and what_to_do stays unset. Otherwise the
			// subtitle keeps the enter-zone question and what_to_do gets its prompt.
			boolean showSubtitlePopup = "1".equals(getString(R.string.kShowZoneSubtitlesPopup));
			if (showSubtitlePopup) {
				if (stop.title2 != null && stop.title2.length() > 0) {
					subtitleView.setText(stop.title2);
				} else {
					subtitleView.setText(getString(R.string.stops_default_subtitle));
				}
			} else {
				text = getString(R.string.what_todo);			
				whatToDoView.setText(text);
			}
			builder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		    final AlertDialog dialog = builder.create();
		    
			Button bt = (Button)vHead.findViewById(R.id.action_play);
			bt.setBackgroundDrawable( new AutoBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
			bt.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					hideNotifyOnStartZone(stop);
					playZone(stop);
					dialog.dismiss();
				}
			});
			
			bt = (Button)vHead.findViewById(R.id.action_show_info);
			bt.setBackgroundDrawable( new AutoBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
			// The details button is hidden for zones with showDetails false; its listener is
			// attached anyway.
			if ( !stop.showDetails ) {
				bt.setVisibility(View.GONE);
			}
			bt.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideNotifyOnStartZone(stop);
					openZone(stop);
					dialog.dismiss();
				}
			});
			
			bt = (Button)vHead.findViewById(R.id.action_show_on_map);
			bt.setBackgroundDrawable( new AutoBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
			bt.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideNotifyOnStartZone(stop);
					showOnMap(stop);
					dialog.dismiss();
				}
			});
			dialog.show();
		}

	private void hideNotifyOnStartZone(Zone stop) {
		try {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is computed as in notifyOnStartZone. A zone id that is not a decimal integer
			// makes new Integer throw, and the empty catch then leaves any notification in place.
			notificationManager.cancel(NOTIFICATION_ID + new Integer(stop.id));
		} catch (Exception e) {
		}
	}
		
	/**
	 * In the foreground, a notification is posted only when vibration or sound is enabled, and the
	 * user then gets the action dialog, or the locked dialog for an unpurchased paid zone. In the
	 * background, a notification is always posted and tapping it opens SelectActionActivity for
	 * this zone.
	 */
	private void notifyOnStartZone(Zone stop) {
		try {			
			if (mLayer!=null) {
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				Boolean vibrate = settings.getBoolean("vibration_preference", true);
				Boolean ringtone = settings.getBoolean("sound_preference", false);
				if (mActive) {
					if (vibrate || ringtone) {
						 Intent data = new Intent(this, SelectActionActivity.class);
						 data.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
						 data.putExtra("com.dalvera.poikilia.ZONE_ID", stop.id);
						
					     mContentIntent = data;
					     mZone2play = stop;
					     
					     // Set the icon, scrolling text and timestamp
					     Notification notification = new Notification(R.drawable.icon_notify, getString(R.string.app_name),
					             System.currentTimeMillis());
			
					     // The PendingIntent to launch our activity if the user selects this notification
					     PendingIntent contentIntent = PendingIntent.getActivity(this, new Integer(stop.id),
					             data, 0);
					     
					     notification.setLatestEventInfo(this, mLayer.mTitle,
					             stop.text, contentIntent);
					     notification.defaults = Notification.DEFAULT_LIGHTS;
					     if (vibrate) {
					          long[] vibrationPattern  = new long[]{100, 250, 100, 500};
					          notification.vibrate = vibrationPattern;
					     }
				
					     if (ringtone) {
					          notification.defaults |= Notification.DEFAULT_SOUND;
					     }
			
					     // Auto-cancel removes the notification when it is tapped. The LED blinks
					     // green, 1000 ms on and 500 ms off.
					     notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
					     notification.ledARGB =  Color.GREEN;
					     notification.ledOnMS =  1000;
					     notification.ledOffMS =  500;
			
					     // Send the notification.
					     // The id is the layout id plus the zone id, so it can be cancelled later.
					     NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					     notificationManager.notify(NOTIFICATION_ID + new Integer(stop.id), notification);
					}
					
					// A paid zone in an unowned paid tour is checked against the local purchase
					// database. Not owned shows the locked dialog and returns; owned records the
					// owner through LayersTree and continues. Any exception in this block is
					// swallowed, and the normal dialog is shown.
					if (mLayer.mPay && stop.pay && !mLayer.mOwned) {
						try {
							PurchaseDatabase mDb = new PurchaseDatabase(this);
							if (!mDb.isOwned(mLayer.mMarketId)) {
								showLockedSelectDlg(stop);
								return;
							} else {
								LayersTree.setOwnerForTour(mLayer.mMarketId);
							}
							mDb.close();
						} catch (Exception e) {
						}
					}
					showSelectDlg(stop);
				} else {
					Log.i(TAG, "Send Notification");
					Intent data = new Intent(this, SelectActionActivity.class);
					data.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
					data.putExtra("com.dalvera.poikilia.ZONE_ID", stop.id);
					
				    mContentIntent = data;
				    mZone2play = stop;
				     
				    // Set the icon, scrolling text and timestamp
				    Notification notification = new Notification(R.drawable.icon_notify, getString(R.string.app_name),
				            System.currentTimeMillis());
		
				     // The PendingIntent to launch our activity if the user selects this notification
				    PendingIntent contentIntent = PendingIntent.getActivity(this, new Integer(stop.id),
				            data, 0);

				    notification.setLatestEventInfo(this, mLayer.mTitle,
				             stop.text, contentIntent);
				    
				    notification.defaults = Notification.DEFAULT_LIGHTS;
				    if (vibrate) {
				          long[] vibrationPattern  = new long[]{100, 250, 100, 500};
				          notification.vibrate = vibrationPattern;
				    }
			
				    if (ringtone) {
				        notification.defaults |= Notification.DEFAULT_SOUND;
				    }
		
				    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

				    notification.ledARGB =  Color.GREEN;
				    notification.ledOnMS =  1000;
				    notification.ledOffMS =  500;
				     
				    // Send the notification.
				     // The id is the layout id plus the zone id, so it can be cancelled later.
				     NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				     notificationManager.notify(NOTIFICATION_ID + new Integer(stop.id), notification);
				}
			}
		} catch (Exception e) {
			// Any exception, including a NumberFormatException from a non-numeric zone id, ends
			// the method here with a printed stack trace.
			e.printStackTrace();
		}
	}
	
	private void startReceivingLocationUpdates() {
		if(mLocationManager != null) {
	        try {
	            // Asks for GPS fixes at most every 1000 ms and only after the device moves at
	            // least 5 metres.
	            mLocationManager.requestLocationUpdates(
	                    LocationManager.GPS_PROVIDER,
	                    1000,
	                    5,
	                    mLocationListeners[0]);
	        } catch (SecurityException ex) {
	            Log.i(TAG, "fail to request location update, ignore", ex);
	        } catch (IllegalArgumentException ex) {
	            Log.d(TAG, "provider does not exist " + ex.getMessage());
	        }
	        // The flag is set even when the request threw. readSettings will not request again
	        // until stopReceivingLocationUpdates clears it.
	        mGpsListening = true;
	    }
	}
	
	private void stopReceivingLocationUpdates() {
	    if (mLocationManager != null) {
	        // Each listener is removed separately so that one failure does not keep the others
	        // registered.
	        for (int i = 0; i < mLocationListeners.length; i++) {
	            try {
	                mLocationManager.removeUpdates(mLocationListeners[i]);
	            } catch (Exception ex) {
	                Log.i(TAG, "fail to remove location listners, ignore", ex);
	            }
	        }
	        mGpsListening = false;
	    }
	}
	
	/**
	 * Returns the last valid fix of the first listener that has one, or null when none is valid.
	 * mHandler then skips the zone check.
	 */
	public Location getCurrentLocation(){ 
	    Location location = null;
	    for(int i = 0 ; i < mLocationListeners.length ; i++){
	        location = mLocationListeners[i].current();
	        if(location != null) break;
	    }
	    return location;
	}
	

	/** Keeps the last valid fix of a provider and checks new fixes against the tour zones */
	class LocationListener implements android.location.LocationListener {

	    /**
	     * Set by an accepted fix; cleared when the provider is disabled or reports out of service
	     * or temporarily unavailable.
	     */
	    boolean mValid = false;
	    String mProvider;
	    /**
	     * One Location object, overwritten in place by set(). The reference that current() returns
	     * therefore changes as later fixes arrive.
	     */
	    Location mLastLocation;
	    
	    public LocationListener(String provider)
	    {
	        mProvider = provider;
	        mLastLocation = new Location(mProvider);
	    }
	    
	    public void onLocationChanged(final Location newLocation) {
	    	
   			// Only a fix at exactly 0,0 is rejected. A fix with one zero coordinate, such as
   			// latitude 0 and longitude 12.5, is accepted.
   			if (   newLocation.getLatitude()   != 0
   				|| newLocation.getLongitude() != 0) {
	            mLastLocation.set(newLocation);
	            mValid = true;
	            
	            // Every accepted fix is checked against the zones; mCurrentZoneId keeps a zone
	            // from being handled again.
	            checkLocation(newLocation);
	        }
	    }
	
	    public void onProviderDisabled(String provider) {
	        mValid = false;
	    }
	
	    public void onProviderEnabled(String provider) {
	    }
	
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	        switch(status) {
	            case LocationProvider.OUT_OF_SERVICE:
	            case LocationProvider.TEMPORARILY_UNAVAILABLE:
	                // AVAILABLE does not restore mValid; only the next accepted fix does.
	                mValid = false;
	                break;
	        }
	    }
	    
	    public Location current() {
	        return mValid ? mLastLocation : null;
	    }
	}
	
	@Override
	public View createTabContent(String tag) {
		final TextView tv = new TextView(this);
	    tv.setText("Content for tab with tag " + tag);
	    return tv;
	}
	
	/**
	 * Static so other activities can use it. The dialog cannot be dismissed with back; OK finishes
	 * the given activity and Cancel just closes the dialog.
	 */
	public static void endTour(final Activity ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.confirm_exit)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                ctx.finish();
		           }
		       })
		       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back asks for confirmation through endTour instead of leaving at once. Search is
		// consumed, and every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			endTour(this);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	        // consume the search key
	    } else {		
			handled = super.onKeyDown(keyCode, event);	
		}
		return handled;
	}
	

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_tour, menu);
        boolean downloadCentreVisible = getResources().getBoolean(R.bool.download_centre_visible);
	    if (!downloadCentreVisible) {
	    	// Hides the item by its position in menu_tour, so reordering that menu changes which
	    	// item is hidden.
	    	menu.getItem(2).setVisible(false);
		}
        return super.onCreateOptionsMenu(menu);
    }
	
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
     	boolean handled = true;
     	int itemId = item.getItemId();
     	if (itemId == R.id.menu_end_tour) {
 			// Unlike the back key, this menu item finishes the tour without asking.
 			finish();
     	} else if (itemId == R.id.menu_preload_tour && mLayer != null) {
             Intent intent = new Intent();
             intent.setClass(this, DownloadCentreActivity.class);
             intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
             this.startActivity(intent);
     	}  else if (itemId == R.id.menu_maps) {
 			showMapDialog();
        } else if (itemId == R.id.menu_options && mLayer != null) {
            Intent intent = new Intent();
            intent.setClass(this, TourPreferences.class);
        	intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
            this.startActivity(intent);
        } else {
     		handled = false;
     	}
         return handled;
     }

	/**
	 * Tours with their own maps use the full list of map types, others the light list. The entries
	 * array and the values array must line up index for index. The saved choice, "map" by default,
	 * is preselected, and index 0 is used when it is not in the list.
	 */
	protected void showMapDialog() {
		if (mLayer != null) {
			final String layersId[] = this.getResources().getStringArray(
					mLayer.mMaps.size() > 0 ? R.array.entryvalues_map_preference
							: R.array.entryvalues_map_preference_light);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_maps);

			final SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String selectedLayer = settings.getString(
					"map_preference", "map");
			int selItem = 0;
			for (int i = 0; i < layersId.length; i++) {
				if (layersId[i].equals(selectedLayer)) {
					selItem = i;
					break;
				}
			}
			builder.setSingleChoiceItems(
					mLayer.mMaps.size() > 0 ? R.array.entries_map_preference
							: R.array.entries_map_preference_light, selItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("map_preference",
									layersId[item]);
							editor.commit();
							dialog.dismiss();

							// The map is refreshed only when the current tab's activity is the
							// map; otherwise the saved preference takes effect later.
							Activity act = TourTabActivity.this
									.getCurrentActivity();
							if (act instanceof TourOwnMapActivity) {
								((TourOwnMapActivity) act)
										.refreshMapType(layersId[item]);
							}
						}
					});
			builder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			Dialog dialog = builder.create();
			dialog.show();
		}

	}
	
	public void openZone(Zone item) {
		if (mLayer != null) {
			Intent data = new Intent(this, ZoneDetailActivity.class);
			data.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
			data.putExtra("com.dalvera.poikilia.ZONE_ID", item.id);
			
			// ZoneDetailActivity can return the tour and zone ids with RESULT_OK, and
			// onActivityResult then shows that zone on the map.
			startActivityForResult(data, SHOW_ON_MAP_ZONE);
		}
	}
	
	protected void playZone(Zone item) {
		if (mLayer != null) {
			Intent data = new Intent(this, ZonePlayActivity.class);
			data.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
			data.putExtra("com.dalvera.poikilia.ZONE_ID", item.id);
			
			startActivity(data);
		}
	}
	
	public void showOnMap(Zone item) {
		// The tab switches first so getCurrentActivity returns the map activity when it is asked
		// to navigate.
		getTabHost().setCurrentTabByTag(TAB_MAP);
		Activity act = TourTabActivity.this.getCurrentActivity();
		if (act instanceof TourOwnMapActivity) {
			((TourOwnMapActivity)act).navigateToZone(item.id);
		}
	}
	
	public void showOnMap(Poi item) {
		getTabHost().setCurrentTabByTag(TAB_MAP);
		Activity act = TourTabActivity.this.getCurrentActivity();
		if (act instanceof TourOwnMapActivity) {
			((TourOwnMapActivity)act).navigateToPoi(item.id);
		}
	}
	
	@Override
	protected void  onActivityResult (int requestCode, int resultCode, Intent intent) {
		// Both branches expect the tour id extra, plus the zone or POI id, in the result intent.
		if (requestCode == SHOW_ON_MAP_ZONE && resultCode == Activity.RESULT_OK) {
			if (intent != null) {
            	String tourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
                String zoneId = intent.getStringExtra("com.dalvera.poikilia.ZONE_ID");
                Zone zone =  LayersTree.getZone(tourId, zoneId);
                showOnMap(zone);
            }
		}
		if (requestCode == SHOW_ON_MAP_POI && resultCode == Activity.RESULT_OK) {
			if (intent != null) {
            	String tourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
                String poiId = intent.getStringExtra("com.dalvera.poikilia.POI_ID");
                Poi poi =  LayersTree.getLayer(tourId).getPoi(poiId);
                showOnMap(poi);
            }
			
		}
	}
	
	 /**
	  * Shown instead of the action dialog for a paid zone the user has not bought. Both buttons
	  * cancel the zone notification; Purchase then starts buying the whole tour through
	  * RootActivity.
	  */
	 protected void showLockedSelectDlg(final Zone stop) {
		 if (mLayer != null) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(stop.text);
		    builder.setIcon(R.drawable.tab_stops_grey);
		    builder.setMessage(R.string.play_locked);  
		    builder.setNegativeButton(getString(R.string.purchase),
		            new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	    hideNotifyOnStartZone(stop);
							dialog.cancel();
							RootActivity.buyTour(TourTabActivity.this, mLayer);
		               }
		           });
		    builder.setPositiveButton(getString(R.string.alert_dialog_cancel),
		            new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	    hideNotifyOnStartZone(stop);
		                    dialog.cancel();
		               }
		           }
		    );
		    
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	 }
	 
	 @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// The ACTION extra picks the behaviour. TAB_MAP shows the zone when a non-empty zone
			// id is given, and the POI otherwise. BUY reloads mLayer from the intent's tour id and
			// starts the purchase.
			String action = intent.getStringExtra("ACTION");
			if ("TAB_MAP".equals(action)) {
				String tourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
                String zoneId = intent.getStringExtra("com.dalvera.poikilia.ZONE_ID");
                if (zoneId != null && zoneId.length() > 0) {
	                Zone zone =  LayersTree.getZone(tourId, zoneId);
	                showOnMap(zone);
                } else {
                	String poiId = intent.getStringExtra("com.dalvera.poikilia.POI_ID");
	                Poi poi =  LayersTree.getLayer(tourId).getPoi(poiId);
	                showOnMap(poi);
                }
			} else if ("BUY".equals(action)) {
				if (mLayer!=null) {
					String tourId = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
					mLayer = LayersTree.getLayer(tourId);
					RootActivity.buyTour(this, mLayer);
				}
			}
		}
	}

    /**
     * Registered in onResume and released in onPause. It redraws the map when the tour owner
     * broadcast arrives.
     */
    private MyBroadcastReceiver mReceiver = null; 
    private class MyBroadcastReceiver extends BroadcastReceiver
    {                             

        @Override 
        public void onReceive(Context ctx, Intent intent) {

        	if (intent.getAction().equals("com.dalvera.poikilia.TOUR_OWNER")) {
        		// The redraw is posted to the UI thread because it touches the map activity's
        		// views.
        		runOnUiThread(new Runnable() {
		            public void run() {
		            	Activity act = TourTabActivity.this.getCurrentActivity();
						if (act instanceof TourOwnMapActivity) {
							((TourOwnMapActivity)act).redrawMap();
						}
		            }
		        });
        	}
        }
    } 

    private BroadcastReceiver mScreenReceiver = null; 
    
    /**
     * Starts true and only changes on screen-off and screen-on broadcasts; ACTION_USER_PRESENT is
     * received but leaves it as it is.
     */
    public boolean wasScreenOn = true;
     private class ScreenReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                     wasScreenOn = false;
                 } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                     wasScreenOn = true;
                 }
            }
      }
     
}
