/*
 * Draws each zone of a layer as a tinted bubble icon on a Google MapView, with an optional prefix
 * label and a lock badge, and turns taps on those icons into a floating balloon or a dialog that
 * plays, describes or offers to buy the zone. The constructor builds lists of GeoPoints and paints
 * in zone order, plus a latitude-sorted index that sets the drawing order. A Handler drives a
 * bounce animation: startAnimation schedules the start, each redraw moves the icon one step, and
 * draw keeps asking for frames until the jump count is reached. A press on a browsable zone shows
 * a tap marker until release, and hideBalloon also hides PoiLocationOverlay's static balloon.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.TourOwnMapActivity;
import com.dalvera.poikilia.TourTabActivity;
import com.dalvera.poikilia.ZoneDetailActivity;
import com.dalvera.poikilia.ZonePlayActivity;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.widget.AutoBackgroundDrawable;

import java.util.ArrayList;
import java.util.List;

public class ZoneLocationOverlay extends Overlay {
	/**
	 * Parallel to mLayer.mZones: entry i is zone i's position in microdegrees, so a zone index
	 * also indexes this list and mPaints.
	 */
	public List<GeoPoint> mGeoPoints = new ArrayList<GeoPoint>();
	public List<Paint> mPaints = new ArrayList<Paint>();
	/**
	 * Zone indices ordered by ascending latitude; drawMapLocations walks it backwards, so the
	 * southernmost zone is painted last, on top.
	 */
	public int [] mIndexes;
	
	private static final int REFRESH = 1; 
	private static final int START_ANIMATION = 2; 
	/**
	 * Zone index currently bouncing, or -1; draw returns true while it is set, so the map keeps
	 * redrawing.
	 */
	private int mAnimationIndex = -1;
	/**
	 * Index waiting for the delayed START_ANIMATION message; -1 when none is pending.
	 */
	private int mStartAnimationIndex = -1;
	private final int mJumpCount = 3;
	private int mJumpCurrent = 0;
	/**
	 * Icon position during the bounce; null makes the next frame start it at the zone's projected
	 * point.
	 */
	private Point mAnimatedPos;
	private boolean mDirectionUp = false;
	
	private Context mContext;
	private Layer mLayer;
	private MapView mMapView;
	private Bitmap mBubbleIcon;
	private Bitmap mShadowIcon;
	private Bitmap mLockedIcon;
	private Paint mLockPaint; 

	/**
	 * Bubble width divided by 25, which scales label size and offset with the icon; a 50 px wide
	 * bubble gives 2.0, so 32 px text drawn 32 px above the centre.
	 */
	private float scaleX;
	private Paint mTextPaint;
	
	/**
	 * Static, so one balloon serves every instance; the constructor clears it, so a new overlay
	 * builds and adds its own view on first use.
	 */
	public static BalloonOverlayView mBalloonView;
	private static View clickRegion;
	
	private ImageView mTapView;  
	/**
	 * Runs on the looper of the thread that creates the overlay. START_ANIMATION makes the pending
	 * index the active one and schedules a REFRESH, which invalidates the map so draw begins the
	 * bounce.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case REFRESH:
					mMapView.postInvalidate();
					break;
				case START_ANIMATION:
					mAnimationIndex = mStartAnimationIndex;
					mStartAnimationIndex = -1;
					mHandler.sendEmptyMessageDelayed(REFRESH, 30);
					break;
			}
		}
	};
	
	public ZoneLocationOverlay(Context ctx, MapView mapView, Layer layer) {
		mContext = ctx;
		mLayer = layer;
		mMapView = mapView;
		mBalloonView = null;
		
		// Bitmaps are decoded once here; their sizes drive drawing, hit testing, the bounce step
		// and the text scale.
		mBubbleIcon = BitmapFactory.decodeResource(mContext.getResources(), 
	    		R.drawable.ico_stop_icon);
		mShadowIcon = BitmapFactory.decodeResource(mContext.getResources(), 
	    		R.drawable.ico_stop_shadow);
		
	    mLockedIcon = BitmapFactory.decodeResource(mContext.getResources(), 
	    		R.drawable.ico_stop_locked);
	    
	    scaleX = mBubbleIcon.getWidth()/25.0f;
	    
	    mLockPaint = new Paint();
	    int count = mLayer.mZones.size();
	    int indx = 0;
	    float [] lats = new float[count];
	    mIndexes = new int[count];
	    for (Zone zone : mLayer.mZones) {
	    	// Degrees become integer microdegrees, e.g. lat 37.9838 gives 37983800.
	    	mGeoPoints.add(new GeoPoint((int) (zone.lat * 1E6), (int) (zone.lng * 1E6)));
	    	Paint paint = new Paint();
	    	if (zone.colour!=null) {
	    		// MULTIPLY tints the bubble's pixels by the zone colour; zones without a colour
	    		// draw the icon unchanged, and a string Color.parseColor cannot read makes it
	    		// throw, failing the constructor.
	    		paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(zone.colour), PorterDuff.Mode.MULTIPLY));
	    	}
	    	mPaints.add(paint);
	    	
	    	/* Sorting */
	    	lats[indx] = zone.lat;
	    	mIndexes[indx] = indx;
	    	indx++;
	    }
	    /* Simple Sorting */
	    for (int i=1; i<count;i++) {
	    	for (int j=count-1;j>=i;j--){
	    		if (lats[j-1] > lats[j]) {
	    			float tmp = lats[j-1];
	    			int index = mIndexes[j-1];
	    			lats[j-1] = lats[j]; 
	    			mIndexes[j-1] = mIndexes[j];
	    			lats[j] = tmp;	
	    			mIndexes[j] = index;
	    		}
	    	}
	    }
	}
	
	/**
	 * Looks up the first zone with this id; when balloons are configured it opens the balloon
	 * instead of bouncing. An unknown id does nothing.
	 */
	public void startAnimation(String zoneid) {
		for (int i=0;i<mLayer.mZones.size(); i++) {
			if (mLayer.mZones.get(i).id.equals(zoneid)) {
				final Zone zone = mLayer.mZones.get(i);
				
				if (Config.SHOW_MAP_BALLOON) {
					createAndDisplayBalloonOverlay(zone, i);
				} else {
					startAnimation(i);
				}
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev, MapView mapView) {
		// On press, a browsable zone (browse equal to "1") under the finger gets the tap marker,
		// and release hides it. The event is always passed on to the superclass, so map gestures
		// and onTap still run.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Projection pj = mMapView.getProjection();
			int ex = (int) ev.getX();
			int ey = (int) ev.getY();
			
			int hitIndx = getHitMapLocation(mapView, pj.fromPixels(ex, ey));
			if (hitIndx != -1) {
				Zone zone = mLayer.mZones.get(hitIndx);
				if ("1".equals(zone.browse))
					createAndDisplayTapOverlay(hitIndx);	
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			hideTapView();
		}
		return super.onTouchEvent(ev, mapView);
	}
	    
	/**
	 * Returns true only when a browsable zone handled the tap; tapping empty map closes any open
	 * balloon.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean isHit = false;
		final int hitIndx = getHitMapLocation(mapView, p);
		if (hitIndx != -1) {
			isHit = onTap(hitIndx);
		} else {
			hideBalloon();
		}
		return isHit;
	}
	
	/**
	 * Resets the bounce state and delays the start by one second; any balloon is hidden so it does
	 * not cover the icon.
	 */
	public void startAnimation(int index) {
		mJumpCurrent = 0;
		mDirectionUp = true;
		mAnimatedPos = null;
		mStartAnimationIndex = index;
		mHandler.sendEmptyMessageDelayed(START_ANIMATION, 1000);
		hideBalloon();
	}
	
	/**
	 * Clearing both indices cancels a running or pending bounce; the REFRESH redraws the icon at
	 * rest.
	 */
	public void stopAnimation() {
		mAnimationIndex = -1;
		mStartAnimationIndex = -1;
		mHandler.sendEmptyMessageDelayed(REFRESH, 30);
	}
	
    /**
     * Returning true while an index is animating asks the map to call draw again at once, and each
     * call moves the bounce one step.
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
    	drawMapLocations(canvas, mapView, shadow);
    	return (mAnimationIndex != -1);
    }
    
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		drawMapLocations(canvas, mapView, shadow);
	}
	
	/**
	 * Draws one zone by the same rules as drawMapLocations, including moving the bounce a step
	 * when indx is the animated zone.
	 */
	public void drawItem(int indx, Canvas canvas, MapView mapView, boolean shadow) {
		Point drawPoint = new Point();
		Projection projection = mapView.getProjection();
		GeoPoint p = mGeoPoints.get(indx);
		Zone zone = mLayer.mZones.get(indx);
		projection.toPixels(p, drawPoint);
		if (shadow) {
            canvas.drawBitmap(mShadowIcon, drawPoint.x - mShadowIcon.getWidth() / 2, 
                    drawPoint.y - mShadowIcon.getHeight() / 2, null);
		} else {
			/* Let's show animation here */
			if (mAnimationIndex == indx) {
				// Same quarter-shadow-height stepping as in drawMapLocations; the first frame only
				// records the resting position.
				if (mAnimatedPos == null) {
					mAnimatedPos = new Point(drawPoint.x, drawPoint.y);
				} else {
					if (mDirectionUp) {
						mAnimatedPos.y -= mShadowIcon.getHeight() / 2 / 2;
						if (drawPoint.y - mAnimatedPos.y > mShadowIcon.getHeight() / 2 / 2 ) {
							mDirectionUp = false;
						}
					} else {
						mAnimatedPos.y += mShadowIcon.getHeight() / 2 / 2;
						if (drawPoint.y - mAnimatedPos.y <= 0) {
							mDirectionUp = true;
							mJumpCurrent++;
						}
					}
					if (mJumpCurrent >= mJumpCount) {
						stopAnimation();
					}
				}
				mAnimatedPos.x = drawPoint.x;
	            canvas.drawBitmap(mBubbleIcon, 
	            		mAnimatedPos.x - mBubbleIcon.getWidth() / 2, 
	            		mAnimatedPos.y - mBubbleIcon.getHeight() / 2, mPaints.get(indx));
	            if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
			    	canvas.drawText(zone.mPrefix, mAnimatedPos.x, 
			    			mAnimatedPos.y - 16*scaleX, getTextPaint());
			    }
	            if (zone.pay) {
	            	canvas.drawBitmap(mLockedIcon, mAnimatedPos.x - mLockedIcon.getWidth() / 2, 
		            		mAnimatedPos.y - mLockedIcon.getHeight() / 2, mLockPaint);
	            }
			} else {
	            canvas.drawBitmap(mBubbleIcon, drawPoint.x - mBubbleIcon.getWidth() / 2, 
	            		drawPoint.y - mBubbleIcon.getHeight() / 2, mPaints.get(indx));

	            if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
			    	canvas.drawText(zone.mPrefix, drawPoint.x, 
			    			drawPoint.y - 16*scaleX, getTextPaint());
			    }
	            
	            if (mLayer.mZones.get(indx).pay) {
	            	canvas.drawBitmap(mLockedIcon, drawPoint.x - mLockedIcon.getWidth() / 2, 
		            		drawPoint.y - mLockedIcon.getHeight() / 2, mLockPaint);
	            }
			}
		}	
	}
    
	/**
	 * The shadow pass and the icon pass both walk mIndexes from highest to lowest latitude,
	 * reusing one Point for every projection.
	 */
	private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {
		Point drawPoint = new Point();
		Projection projection = mapView.getProjection();
		for (int i=mIndexes.length - 1; i>=0; i--) {
			int indx = mIndexes[i];
			GeoPoint p = mGeoPoints.get(indx);
			Zone zone = mLayer.mZones.get(indx);
			projection.toPixels(p, drawPoint);
		
			// The shadow pass draws only the shadow bitmap, centred on the point, with no tint.
			if (shadow) {
	            canvas.drawBitmap(mShadowIcon, drawPoint.x - mShadowIcon.getWidth() / 2, 
	                    drawPoint.y - mShadowIcon.getHeight() / 2, null);
			} else {
				/* Let's show animation here */
				if (mAnimationIndex == indx) {
					if (mAnimatedPos == null) {
						mAnimatedPos = new Point(drawPoint.x, drawPoint.y);
					} else {
						// Each step is a quarter of the shadow height in integer pixels. With a 20
						// px shadow the step is 5: up to offset 5, up to 10 (over 5, so it turns),
						// down to 5, down to 0, which counts one jump. After mJumpCount jumps
						// stopAnimation ends it, though this frame still draws at the current
						// offset.
						if (mDirectionUp) {
							mAnimatedPos.y -= mShadowIcon.getHeight() / 2 / 2;
							if (drawPoint.y - mAnimatedPos.y > mShadowIcon.getHeight() / 2 / 2 ) {
								mDirectionUp = false;
							}
						} else {
							mAnimatedPos.y += mShadowIcon.getHeight() / 2 / 2;
							if (drawPoint.y - mAnimatedPos.y <= 0) {
								mDirectionUp = true;
								mJumpCurrent++;
							}
						}
						if (mJumpCurrent >= mJumpCount) {
							stopAnimation();
						}
					}
					// Only y is animated; x follows the projected point, so the bounce tracks map
					// panning.
					mAnimatedPos.x = drawPoint.x;
		            canvas.drawBitmap(mBubbleIcon, 
		            		mAnimatedPos.x - mBubbleIcon.getWidth() / 2, 
		            		mAnimatedPos.y - mBubbleIcon.getHeight() / 2, mPaints.get(indx));
		            // The label baseline sits 16*scaleX above the icon centre and is centred
		            // horizontally by the text paint's alignment.
		            if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
				    	canvas.drawText(zone.mPrefix, mAnimatedPos.x, 
				    			mAnimatedPos.y - 16*scaleX, getTextPaint());
				    }
		            // Paid zones get the lock badge centred over the bubble with an unfiltered
		            // paint, so the badge is not tinted.
		            if (zone.pay) {
		            	canvas.drawBitmap(mLockedIcon, mAnimatedPos.x - mLockedIcon.getWidth() / 2, 
			            		mAnimatedPos.y - mLockedIcon.getHeight() / 2, mLockPaint);
		            }
				} else {
		            canvas.drawBitmap(mBubbleIcon, drawPoint.x - mBubbleIcon.getWidth() / 2, 
		            		drawPoint.y - mBubbleIcon.getHeight() / 2, mPaints.get(indx));

		            if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
				    	canvas.drawText(zone.mPrefix, drawPoint.x, 
				    			drawPoint.y - 16*scaleX, getTextPaint());
				    }
		            
		            if (mLayer.mZones.get(indx).pay) {
		            	canvas.drawBitmap(mLockedIcon, drawPoint.x - mLockedIcon.getWidth() / 2, 
			            		drawPoint.y - mLockedIcon.getHeight() / 2, mLockPaint);
		            }
				}
			}
		}	
	}
	
	/**
	 * Created lazily and reused; its size depends on scaleX, which the constructor sets before any
	 * draw.
	 */
	public Paint getTextPaint() {
		if (mTextPaint == null) {
			mTextPaint = new Paint();
			mTextPaint.setColor(Color.BLACK);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setFakeBoldText(true);
			mTextPaint.setTextSize(16*scaleX);
			mTextPaint.setAntiAlias(true);
		}
		return mTextPaint;
	}

	/**
	 * Returns the lowest zone index whose hit box contains the tap, or -1 if there is none. The
	 * box is the icon as drawn, centred on the point.
	 */
	private int getHitMapLocation(MapView mapView, GeoPoint tapPoint) {
		int hitIndex = -1;
		RectF hitTestRect = new RectF();
		Point screenCoords = new Point();
		
		// Zones are checked in list order, not in the latitude drawing order.
		for (int i=0; i<mGeoPoints.size(); i++) {
			GeoPoint testLocation = mGeoPoints.get(i);
			// ---translate the GeoPoint to screen pixels---
			mapView.getProjection().toPixels(testLocation, screenCoords);
			// ---create a rect of the size of the image at the
			// GeoPoint's location---
			hitTestRect.set(-mBubbleIcon.getWidth() / 2, -mBubbleIcon.getHeight() / 2, mBubbleIcon.getWidth() / 2, mBubbleIcon.getHeight() / 2);
			hitTestRect.offset(screenCoords.x, screenCoords.y);
			// screenCoords is reused: after the zone's rectangle is placed, it is overwritten with
			// the tap's pixels for the containment test.
			mapView.getProjection().toPixels(tapPoint, screenCoords);
			if (hitTestRect.contains(screenCoords.x, screenCoords.y)) {
				hitIndex = i;
				break;
			}
		}
		
		return hitIndex;
	}
    
	/**
	 * Prompt for a paid zone: the negative button, labelled purchase, starts buying the whole
	 * layer's tour; the positive button only closes the dialog.
	 */
	protected void showLockedSelectDlg(final Zone zone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		builder.setMessage(R.string.play_locked);
		builder.setNegativeButton(mContext.getString(R.string.purchase), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		        RootActivity.buyTour(mContext, mLayer);
		    }
		});		
		builder.setPositiveButton(mContext.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				}
		}); 
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Paid zones get the purchase prompt; other zones get a dialog built from dlg_header whose
	 * buttons play the zone or open its details and then dismiss it. Always returns true, so the
	 * tap counts as handled.
	 */
	protected boolean onBalloonTap(int hitIndx) {
		final Zone zone = mLayer.mZones.get(hitIndx);
		if (zone.pay) {
			showLockedSelectDlg(zone);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(zone.text);
			builder.setIcon(R.drawable.tab_stops_grey);
			
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View vHead = inflater.inflate(R.layout.dlg_header, null);
			builder.setView(vHead);
			TextView subtitle = (TextView)vHead.findViewById(R.id.subtitle);
			TextView whatToDo = (TextView)vHead.findViewById(R.id.what_to_do);
			whatToDo.setVisibility(View.GONE);
			// A string resource flag picks either the zone's second title (or the default subtitle
			// when it is empty) or a generic what-to-do prompt.
			if ("1".equals(mContext.getString(R.string.kShowZoneSubtitlesPopup))) {
				if (zone.title2 != null && zone.title2.length() > 0)
					subtitle.setText(zone.title2);
				else
					subtitle.setText(mContext.getString(R.string.stops_default_subtitle));
			} else {
				subtitle.setText(mContext.getString(R.string.what_todo));
			} 
			
			builder.setNegativeButton(mContext.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			    }
			});
	
			// The dialog is created before the button listeners are set so they can dismiss it.
			final AlertDialog dialog = builder.create();

			Button action_play = (Button)vHead.findViewById(R.id.action_play);
			action_play.setBackgroundDrawable(new AutoBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
        	action_play.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View view) {
        			playZone(zone.id);
        			dialog.dismiss();
				}
			});
        	
			Button action_info = (Button)vHead.findViewById(R.id.action_show_info);
			action_info.setBackgroundDrawable(new AutoBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
			// The info button is hidden unless the zone allows details; the show-on-map button is
			// always hidden here.
			if (!zone.showDetails) {
				action_info.setVisibility(View.GONE);
			}
        	action_info.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View view) {
        			openZone(zone.id);
        			dialog.dismiss();
				}
			});
			Button action_show_map = (Button)vHead.findViewById(R.id.action_show_on_map);
			action_show_map.setBackgroundDrawable(new AutoBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ab_solid_shadow_holo)));
			action_show_map.setVisibility(View.GONE);
			
			dialog.show();
		}
		return true;
	}
	
	/**
	 * Non-browsable zones return false, leaving the tap unhandled; otherwise a balloon or a dialog
	 * is shown.
	 */
	protected boolean onTap(int hitIndx) {
		final Zone zone = mLayer.mZones.get(hitIndx);
		if (!"1".equals(zone.browse)) {
			return false;
		} else if (Config.SHOW_MAP_BALLOON) {
			createAndDisplayBalloonOverlay(zone, hitIndx);
		} else {
			return onBalloonTap(hitIndx);
		}
		return true;
	}
	
	protected BalloonOverlayView createBalloonOverlayView() {
		return new BalloonOverlayView(mContext, mBubbleIcon.getHeight()/2);
	}

	/**
	 * Static, so any caller can close both this class's and PoiLocationOverlay's balloons; any
	 * exception thrown while hiding is swallowed.
	 */
	public static void hideBalloon() {
		try {
		if (mBalloonView != null) {
			mBalloonView.setVisibility(View.GONE);
		}
		if (PoiLocationOverlay.mBalloonView != null) {
			PoiLocationOverlay.mBalloonView.setVisibility(View.GONE);
		}
		} catch (Exception err) {
			
		}
	}
	
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The parent of the touched region holds the balloon background, which shows the
				// pressed state.
				View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
				Drawable d = l.getBackground();
	
				// Press sets the pressed state; release clears it and hides the balloon. Both
				// consume the event, and other actions pass through.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					if (d.setState(states)) {
						d.invalidateSelf();
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int newStates[] = {};
					if (d.setState(newStates)) {
						d.invalidateSelf();
					}
					hideBalloon();
					return true;
				} else {
					return false;
				}
				}
			};
	   }
	
	/**
	 * Builds the balloon once and then reuses it. The action button's listener is replaced on each
	 * call so it acts on this index. Returns true when an existing view was reused.
	 */
	public boolean createAndDisplayBalloonOverlay(Zone zone, final int indx) { 
		boolean isRecycled; 
	    if (mBalloonView == null) {             
	    	mBalloonView = createBalloonOverlayView(); 
	        clickRegion = mBalloonView.findViewById(R.id.balloon_inner_layout);
	        clickRegion.setOnTouchListener(createBalloonTouchListener());
	        
	        isRecycled = false; 
	    }
	    else 
	    { 
	    	isRecycled = true; 
	    }
	        
	    mBalloonView.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        		onBalloonTap(indx);
        		hideBalloon();
			}
		});
	    // Hidden before the new text is set; hideBalloon also closes the POI overlay's balloon, so
	    // only one balloon shows.
	    mBalloonView.setVisibility(View.GONE); 
	    hideBalloon();

	    if (zone.title2 != null && zone.title2.length() > 0)
	    	mBalloonView.setData(zone.text, zone.title2);
	    else
	    	mBalloonView.setData(zone.text, mContext.getString(R.string.stops_default_subtitle));
        
        clickRegion.requestLayout();
        mBalloonView.invalidate();
        
	    // Anchored by its bottom centre at the zone's GeoPoint; MODE_MAP keeps it fixed to that
	    // spot as the map moves.
	    MapView.LayoutParams params = new MapView.LayoutParams(
	    		MapView.LayoutParams.WRAP_CONTENT, 
	    		MapView.LayoutParams.WRAP_CONTENT, 
	    		mGeoPoints.get(indx), 
	    		MapView.LayoutParams.BOTTOM_CENTER); 
	    params.mode = MapView.LayoutParams.MODE_MAP; 
	    
	    mBalloonView.setVisibility(View.VISIBLE); 
	    // The view is added to the map only once; later calls just move it by setting new layout
	    // params.
	    if (isRecycled) { 
	    	mBalloonView.setLayoutParams(params); 
	    } else { 
	    	mMapView.addView(mBalloonView, params); 
	    } 
	    
	    return isRecycled; 
	} 
	
	/**
	 * Requires mContext to be a TourOwnMapActivity; its parent starts the detail screen, so the
	 * result with request code SHOW_ON_MAP_ZONE returns to the parent.
	 */
	public void openZone(String zoneid) {
		Intent intent = new Intent(mContext, ZoneDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zoneid);
		((TourOwnMapActivity)mContext).getParent().startActivityForResult(intent, TourTabActivity.SHOW_ON_MAP_ZONE);
	}
	
	/**
	 * Passes the layer id as the tour id, together with the zone id, to the play screen.
	 */
	protected void playZone(String zoneid) {
		Intent intent = new Intent(mContext, ZonePlayActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zoneid);
		mContext.startActivity(intent);
	}
	
	protected void hideTapView() {
		if (mTapView != null)
			mTapView.setVisibility(View.GONE);
	}
	
	/**
	 * Lazily creates the tap marker image, centred on the zone's point and fixed to the map; the
	 * first call adds it to the MapView and later ones move it. Returns whether the view was
	 * reused.
	 */
	private boolean createAndDisplayTapOverlay(int hitIndx) { 
	    boolean isRecycled; 
	    if (mTapView == null) {             
	    	mTapView = new ImageView(mContext);
	    	mTapView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_map_tap));
	        isRecycled = false; 
	    }
	    else { 
	    	isRecycled = true; 
	    }
	        
	    MapView.LayoutParams params = new MapView.LayoutParams(
	    		MapView.LayoutParams.WRAP_CONTENT, 
	    		MapView.LayoutParams.WRAP_CONTENT, 
	    		mGeoPoints.get(hitIndx), 
	    		MapView.LayoutParams.CENTER); 
	    
	    params.mode = MapView.LayoutParams.MODE_MAP; 
	    mTapView.setVisibility(View.VISIBLE); 
	    if (isRecycled) { 
	    	mTapView.setLayoutParams(params); 
	    } else { 
	    	mMapView.addView(mTapView, params); 
	    } 
	    
	    return isRecycled; 
	} 
	    
}
