/*
 * Draws one marker per zone of a layer on the map, handles touches and taps on those markers, and
 * shows either a shared balloon or a dialog for the tapped zone. The constructor turns each zone
 * into a GeoPoint and a tinted Paint kept at the zone's list index, and sorts an index array by
 * latitude so drawing can run from north to south. Each touch handler first projects the touch
 * into mTouchScreenPoint, which getHitMapLocation then reads. A bounce animation is started
 * through a Handler, and each draw of the bouncing zone moves its icon and queues the next redraw.
 * The balloon view is static, so it is shared by every instance, and hideBalloon also hides
 * PoiLocationOverlay's balloon.
 */
package com.dalvera.poikilia.map.overlay.poi;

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

import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.TourOwnMapActivity;
import com.dalvera.poikilia.TourTabActivity;
import com.dalvera.poikilia.ZoneDetailActivity;
import com.dalvera.poikilia.ZonePlayActivity;
import com.dalvera.poikilia.map.MapView;
import com.dalvera.poikilia.map.overlay.google.BalloonOverlayView;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.widget.AutoBackgroundDrawable;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Every per-zone list and array here is indexed by the zone's position in mLayer.mZones, so index
 * i means the same zone in all of them.
 */
public class ZoneLocationOverlay extends Overlay {
	/**
	 * One point per zone in microdegrees, built once in the constructor in zone list order.
	 */
	public List<GeoPoint> mGeoPoints = new ArrayList<GeoPoint>();

	/**
	 * One Paint per zone at the same index, carrying that zone's colour tint, if it has one, for
	 * the bubble icon.
	 */
	public List<Paint> mPaints = new ArrayList<Paint>();

	/**
	 * Last touch in map pixels, written by fromMapPixels in the touch handlers just before
	 * getHitMapLocation reads it.
	 */
	private final Point mTouchScreenPoint = new Point();

	/*
	 * Display support
	 */
	private Bitmap mBubbleIcon;
	private Bitmap mShadowIcon;
	private Bitmap mLockedIcon;
	private Context mContext;
	private Layer mLayer;
	private MapView mMapView;
	private ImageView mTapView;
	/**
	 * Inner layout of the shared balloon, set only when the balloon is first built; it receives
	 * the touch listener that hides the balloon.
	 */
	private static View clickRegion;
    private static final int REFRESH = 1;
    private static final int START_ANIMATION = 2;
    /**
     * Index of the zone whose icon is bouncing now, or -1 when none is.
     */
    private int mAnimationIndex = -1;
    /**
     * Current drawn position of the bouncing icon; null means the next frame takes the marker's
     * screen position as its start.
     */
    private Point mAnimatedPos;
    /**
     * Zone waiting for the delayed START_ANIMATION message, or -1.
     */
    private int mStartAnimationIndex = -1;
    private final int mJumpCount = 3;
    private int mJumpCurrent = 0;
    private boolean mDirectionUp = false;
    /**
     * Icon width divided by 25, used to scale the prefix text: a 50 px wide icon gives 2, so the
     * text is 32 px tall and drawn 32 px above the icon centre.
     */
    private float scaleX;
    private Paint mTextPaint;
    private Paint mLockPaint;
    /**
     * Static and public, so one balloon is shared by every instance and hidden from other classes
     * through hideBalloon.
     */
    public static BalloonOverlayView mBalloonView;
    /**
     * Zone indexes sorted by ascending latitude, filled by the constructor.
     */
    public int[] mIndexes;
    /*
     * Construction
     */

    public ZoneLocationOverlay(Context ctx, MapView mapView, Layer layer) {
    	// The layer's zones must already be loaded, since all per-zone lists and the sort order
    	// are built here once and never rebuilt.
    	super(ctx);
    	
        mContext = ctx;
        mLayer = layer;
        mMapView = mapView;
        // Dropping the shared static balloon makes the next balloon request build a fresh view and
        // add it to this overlay's map.
        mBalloonView = null;
        mBubbleIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_stop_icon);
        mShadowIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_stop_shadow);
        mLockedIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_stop_locked);
        
        // scaleX must be set before getTextPaint first runs, because the text size is fixed when
        // that paint is created.
        scaleX = mBubbleIcon.getWidth()/25.f;
        mLockPaint = new Paint();
        
        int i = 0;
        int size = mLayer.mZones.size();
        float[] lats = new float[size];
        mIndexes = new int[size];
        for (Zone zone : mLayer.mZones) {
            // Degrees become integer microdegrees, e.g. lat 37.975 gives 37975000.
            mGeoPoints.add(new GeoPoint((int) (zone.lat * 1E6), (int) (zone.lng * 1E6)));
            Paint paint = new Paint();
            if (zone.colour != null) {
            	// MULTIPLY tints the icon's pixels with the zone colour; Color.parseColor throws
            	// IllegalArgumentException for a string it cannot parse.
            	paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(zone.colour), PorterDuff.Mode.MULTIPLY));
            }
            mPaints.add(paint);
            lats[i] = zone.lat;
            mIndexes[i] = i;
            i++;
        }

        //sorting according to lat ASC
        int temp_ind;
        float temp_lat;
        // Bubble sort of lats with mIndexes swapped in step: each pass carries the smallest
        // remaining latitude down to slot i-1. For lats [3, 1, 2], mIndexes ends as [1, 2, 0]. The
        // strict > keeps zones of equal latitude in list order.
        for (i = 1; i < size; i++) {
			for (int j = size - 1; j >= i; j--) {
				if (lats[j - 1] > lats[j]) {
					temp_lat = lats[j - 1];
					temp_ind = mIndexes[j - 1];
					lats[j - 1] = lats[j];
					mIndexes[j - 1] = mIndexes[j];
					lats[j] = temp_lat;
					mIndexes[j] = temp_ind;
				}
			}
		}        
        
    }

    /**
     * Finds the first zone whose id matches and either opens its balloon or bounces its icon; if
     * no id matches, nothing happens.
     */
    public void startAnimation(String zoneid) {
        for(int i=0; i< mLayer.mZones.size(); i++) {
        	if (!mLayer.mZones.get(i).id.equals(zoneid)) continue;
        	Zone zone = mLayer.mZones.get(i);
        	if (Config.SHOW_MAP_BALLOON) {
        		createAndDisplayBalloonOverlay(zone, i);
        	} else {
        		startAnimation(i);
        	}
        	break;
        }
    }
    
    /**
     * On press, shows the tap marker only when the touch hits a zone whose browse flag is "1"; on
     * release the marker is hidden. Returning the super result lets other gesture handling still
     * see the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        
        // Intercept touch screen events
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            final MapView.Projection pj = mapView.getProjection();

            int eventX = (int)event.getX();
            int eventY = (int)event.getY();

            pj.fromMapPixels(eventX, eventY, mTouchScreenPoint);
            
            int pos = getHitMapLocation(mapView);
            
            if (pos != -1 && "1".equals(mLayer.mZones.get(pos).browse)) {

                createAndDisplayTapOverlay(pos);

            }
        } 
        if(event.getAction() == MotionEvent.ACTION_UP) {
        	hideTapView();
        } 
    	return super.onTouchEvent(event, mapView);
    }

    /**
     * A tap on a marker is passed to onTap; a tap on empty map hides any open balloon and returns
     * false so the map handles it.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
        
        final MapView.Projection pj = mapView.getProjection();

        int eventX = (int)event.getX();
        int eventY = (int)event.getY();

        pj.fromMapPixels(eventX, eventY, mTouchScreenPoint);

        int pos = getHitMapLocation(mapView);

        // A hit on a zone that is not browsable leaves the tap to other overlays.
        if (pos != -1) {
        	return onTap(pos);
        }

        hideBalloon();

        return false;
    }

    
    /**
     * Resets the jump counter and the start position, then promotes the index to mAnimationIndex
     * one second later through the START_ANIMATION message.
     */
    public void startAnimation(int index) {
    	
    	mJumpCurrent = 0;
    	mDirectionUp = true;
    	mAnimatedPos = null;
    	mStartAnimationIndex = index;
    	mHandler.sendEmptyMessageDelayed( START_ANIMATION, 1000 );
    	
    }
    
    /**
     * Clearing both indexes makes the next draw put the icon back at rest; the REFRESH 30 ms later
     * requests that draw.
     */
    public void stopAnimation( ) {
        mAnimationIndex = -1;
        mStartAnimationIndex = -1;
        mHandler.sendEmptyMessageDelayed( REFRESH, 30 );
    }
	/**
	 * REFRESH redraws the map through postInvalidate; START_ANIMATION makes the pending zone the
	 * animated one and asks for a redraw 1 ms later, whose draw then records the start position.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH: {
                	mMapView.postInvalidate();
                    break;
                }
                case START_ANIMATION : {
                	
                	mAnimationIndex = mStartAnimationIndex;
                	mStartAnimationIndex = -1;
                	
                	mHandler.sendEmptyMessageDelayed( REFRESH, 1 );
                	
                }
            }
        }
    };
	/**
	 * Removing any queued REFRESH first leaves at most one pending redraw, so draws that each
	 * queue a frame do not stack up.
	 */
	private void queueNextRefresh(long delay) {
		Message msg = mHandler.obtainMessage(REFRESH);
		mHandler.removeMessages(REFRESH);
	        mHandler.sendMessageDelayed(msg, delay);
	}	
    
    /**
     * Both the shadow and the normal pass come through here, but drawMapLocations draws only when
     * shadow is false, so each marker is drawn once.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        drawMapLocations(canvas, mapView, shadow);
    }
    
    /**
     * Draws one zone by index with the same shadow, bubble, bounce, prefix and lock logic as the
     * loop in drawMapLocations.
     */
    public void drawItem(int index, Canvas canvas, MapView mapView, boolean shadow){
        
        if(!shadow) {
            
            Point screenCoords = new Point() ;

            MapView.Projection projection = mapView.getProjection(); 

            GeoPoint pt = mGeoPoints.get(index);
            Zone zone = mLayer.mZones.get(index);
            projection.toPixels(pt, screenCoords);

                canvas.drawBitmap(
                        mShadowIcon, 
                        screenCoords.x - mShadowIcon.getWidth() / 2, 
                        screenCoords.y - mShadowIcon.getHeight() / 2, 
                        null); 
                
                // Each step moves the icon by a quarter of the shadow height. With a 40 px shadow
                // the step is 10: the icon goes up 10, then 20, and since 20 exceeds 10 it turns;
                // it comes down to 10, then to 0, which counts one jump. That is four 200 ms
                // frames per jump, and after three jumps stopAnimation ends it.
                if (mAnimationIndex == index) {
                	// The first frame records the start position and queues the next one.
                	if (mAnimatedPos == null) {
                		mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
                		queueNextRefresh(200);
                	} else {
                        if (mDirectionUp) {
                        	mAnimatedPos.y -= mShadowIcon.getHeight() / 2 / 2;
                        	if ((screenCoords.y - mAnimatedPos.y) > mShadowIcon.getHeight() / 2 / 2) mDirectionUp = false;
                        } else {
                        	mAnimatedPos.y += mShadowIcon.getHeight() / 2 / 2;
                        	if ((screenCoords.y - mAnimatedPos.y) <= 0) {
                        		mDirectionUp = true;
                        		mJumpCurrent++;
                        	}
                        }
                        if (mJumpCurrent >= mJumpCount ) stopAnimation();
                        else queueNextRefresh(200);	
                	}
                	// Only y is animated; x follows the projected point so the icon stays over its
                	// zone if the map pans sideways.
                	mAnimatedPos.x = screenCoords.x;
                	canvas.drawBitmap(mBubbleIcon, 
                        mAnimatedPos.x - mBubbleIcon.getWidth() / 2, 
                        mAnimatedPos.y - mBubbleIcon.getHeight() / 2, 
                        mPaints.get(index));
                    
                    // The prefix text is centred horizontally by the text paint and placed above
                    // the icon centre by an offset that grows with the icon size.
                    if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
                    	canvas.drawText(zone.mPrefix, 
                    			mAnimatedPos.x, 
                    			mAnimatedPos.y - 16.f * scaleX, 
                    			getTextPaint());
                    }
                    
                    // Paid zones get the lock icon drawn over the bubble, centred on the same
                    // point.
                    if (mLayer.mZones.get(index).pay) {
                    	canvas.drawBitmap(mLockedIcon, 
                                mAnimatedPos.x - mLockedIcon.getWidth() / 2, 
                                mAnimatedPos.y - mLockedIcon.getHeight() / 2,
                                mLockPaint);
                    }
                	
                } else {
                	
                    canvas.drawBitmap(mBubbleIcon, 
                            screenCoords.x - mBubbleIcon.getWidth() / 2, 
                            screenCoords.y - mBubbleIcon.getHeight() / 2, 
                            mPaints.get(index));
                    if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
                    	canvas.drawText(zone.mPrefix, 
                    			screenCoords.x, 
                    			screenCoords.y - 16.f * scaleX, 
                    			getTextPaint());
                    }
                    
                    if (mLayer.mZones.get(index).pay) {
                    	canvas.drawBitmap(mLockedIcon, 
                                screenCoords.x - mLockedIcon.getWidth() / 2, 
                                screenCoords.y - mLockedIcon.getHeight() / 2,
                                mLockPaint);
                    }
                
                }

            }
    }
    /*
     * Display
     */
    private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {

        if(!shadow) {
            
            Point screenCoords = new Point() ;

            MapView.Projection projection = mapView.getProjection(); 

            // Walking mIndexes from its end draws the highest latitude first, so markers of zones
            // further south are painted over those further north.
            for(int p=mIndexes.length-1; p >= 0; p--)
            {
            	int i = mIndexes[p];
                GeoPoint pt = mGeoPoints.get(i);
                Zone zone = mLayer.mZones.get(i);
                projection.toPixels(pt, screenCoords);

                    canvas.drawBitmap(
                            mShadowIcon, 
                            screenCoords.x - mShadowIcon.getWidth() / 2, 
                            screenCoords.y - mShadowIcon.getHeight() / 2, 
                            null); 
                    
                    if (mAnimationIndex == i) {
                    	if (mAnimatedPos == null) {
                    		mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
                    		queueNextRefresh(200);
                    	} else {
                            if (mDirectionUp) {
                            	mAnimatedPos.y -= mShadowIcon.getHeight() / 2 / 2;
                            	if ((screenCoords.y - mAnimatedPos.y) > mShadowIcon.getHeight() / 2 / 2) mDirectionUp = false;
                            } else {
                            	mAnimatedPos.y += mShadowIcon.getHeight() / 2 / 2;
                            	if ((screenCoords.y - mAnimatedPos.y) <= 0) {
                            		mDirectionUp = true;
                            		mJumpCurrent++;
                            	}
                            }
                            if (mJumpCurrent >= mJumpCount ) stopAnimation();
                            else queueNextRefresh(200);	
                    	}
                    	mAnimatedPos.x = screenCoords.x;
                    	canvas.drawBitmap(mBubbleIcon, 
                                mAnimatedPos.x - mBubbleIcon.getWidth() / 2, 
                                mAnimatedPos.y - mBubbleIcon.getHeight() / 2, 
                                mPaints.get(i));
                        
                        if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
                        	canvas.drawText(zone.mPrefix, 
                            		mAnimatedPos.x, 
                            		mAnimatedPos.y - 16.f * scaleX, 
                            		getTextPaint());
                        }
                        
                        if (mLayer.mZones.get(i).pay) {
                        	canvas.drawBitmap(mLockedIcon, 
                                    mAnimatedPos.x - mLockedIcon.getWidth() / 2, 
                                    mAnimatedPos.y - mLockedIcon.getHeight() / 2,
                                    mLockPaint);
                        }
                    	
                    } else {
                    	
                        canvas.drawBitmap(mBubbleIcon, 
                                screenCoords.x - mBubbleIcon.getWidth() / 2, 
                                screenCoords.y - mBubbleIcon.getHeight() / 2, 
                                mPaints.get(i));
                        if (zone.mPrefix != null && zone.mPrefix.length() > 0) {
                        	canvas.drawText(zone.mPrefix, 
                                	screenCoords.x, 
                                	screenCoords.y - 16.f * scaleX, 
                                	getTextPaint());
                        }
                        
                        if (mLayer.mZones.get(i).pay) {
                        	canvas.drawBitmap(mLockedIcon, 
                                    screenCoords.x - mLockedIcon.getWidth() / 2, 
                                    screenCoords.y - mLockedIcon.getHeight() / 2,
                                    mLockPaint);
                        }
                    
                    }

                }
        }
    }
    
    /**
     * Built lazily on first use and then reused; its size comes from scaleX, fixed in the
     * constructor.
     */
    public Paint getTextPaint() {
    	if (mTextPaint == null) {
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setTextSize(16.f * scaleX);
            mTextPaint.setAntiAlias(true);
    	}
    	return mTextPaint;
    }
    
    /**
     * Tests each zone's bubble-sized box centred on its projected point and returns the first
     * zone, in list order, that contains mTouchScreenPoint, or -1 if none does. List order can
     * differ from the order in which markers are drawn.
     */
    private int getHitMapLocation(MapView mapView) {
        int index = -1;
        RectF hitTestRect = new RectF();
        Point screenCoords = new Point();
        
        boolean hitTest = false;
        
        for (int i =0; i < mGeoPoints.size(); ++i) {

            GeoPoint testLocation = mGeoPoints.get(i);
            mapView.getProjection().toPixels(testLocation, screenCoords);
            
            // The box is the icon as drawn, centred on the point.
            hitTestRect.set(-mBubbleIcon.getWidth()/2, -mBubbleIcon.getHeight()/2, mBubbleIcon.getWidth()/2, mBubbleIcon.getHeight()/2);
            hitTestRect.offset(screenCoords.x, screenCoords.y);
            hitTest = hitTestRect.contains(mTouchScreenPoint.x, mTouchScreenPoint.y);
            if (hitTest) {
                // Save hit marker index.
                index = i;
                
                break;
            }
        }
        return index;
    }

    /**
     * The purchase button hands the whole layer to RootActivity.buyTour; the other button only
     * closes the dialog.
     */
    protected void showLockedSelectDlg(final Zone zone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(zone.text);
		builder.setIcon(R.drawable.tab_stops_grey);
		builder.setMessage(R.string.play_locked);
		builder.setNegativeButton(mContext.getString(R.string.purchase),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						RootActivity.buyTour(mContext, mLayer);
					}
				});

		builder.setPositiveButton(
				mContext.getString(R.string.alert_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
     * Zones whose browse flag is not exactly "1" report the tap as not handled; otherwise the
     * balloon is shown, or the zone dialog directly when balloons are turned off.
     */
    protected boolean onTap(int i) {
        
		Zone zone = mLayer.mZones.get(i);
        
        if(!"1".equals(zone.browse)) {
            return false;
        }

		if (Config.SHOW_MAP_BALLOON) {
			createAndDisplayBalloonOverlay(zone, i);
			return true;
		} else
			return onBalloonTap( i);
    }
    
    /**
     * Paid zones get the purchase dialog; free zones get a dialog with play and info buttons.
     * Returns true either way.
     */
    protected boolean onBalloonTap(final int index) {
		final Zone zone = mLayer.mZones.get(index);
		if (zone.pay) {
			showLockedSelectDlg(zone);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(zone.text);
			builder.setIcon(R.drawable.tab_stops_grey);

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View vHead = inflater.inflate(R.layout.dlg_header, null);
			builder.setView(vHead);

			TextView subtitleView = (TextView) vHead.findViewById(R.id.subtitle);
			TextView whatToDoView = (TextView) vHead.findViewById(R.id.what_to_do);
			whatToDoView.setVisibility(View.GONE);

			// A string resource of "1" turns on zone subtitles, with a default subtitle when the
			// zone has none; otherwise a fixed prompt is shown.
			if ("1".equals(mContext
					.getString(R.string.kShowZoneSubtitlesPopup))) {
				if (zone.title2 != null && zone.title2.length() > 0) {
					subtitleView.setText(zone.title2);
				} else {
					subtitleView.setText(mContext
							.getString(R.string.stops_default_subtitle));
				}
			} else {
				subtitleView.setText(mContext.getString(R.string.what_todo));
			}

			builder.setNegativeButton(mContext.getString(R.string.dismiss),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			// The dialog is created before the button listeners are set so that each listener can
			// dismiss it after acting.
			final AlertDialog dialog = builder.create();

			Button buttonPlay = (Button) vHead.findViewById(R.id.action_play);
			buttonPlay.setBackgroundDrawable(new AutoBackgroundDrawable(mContext
					.getResources().getDrawable(
							R.drawable.ab_solid_shadow_holo)));
			buttonPlay.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
							playZone(zone.id);
							dialog.dismiss();
				}
			});

			Button buttonInfo = (Button) vHead.findViewById(R.id.action_show_info);
			buttonInfo.setBackgroundDrawable(new AutoBackgroundDrawable(mContext
					.getResources().getDrawable(
							R.drawable.ab_solid_shadow_holo)));
			// The info button is hidden for zones that do not show details, but its listener is
			// still attached.
			if (!zone.showDetails)
				buttonInfo.setVisibility(View.GONE);
			buttonInfo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
							openZone(zone.id);
							dialog.dismiss();
				}
			});

			Button buttonMap = (Button) vHead.findViewById(R.id.action_show_on_map);
			buttonMap.setBackgroundDrawable(new AutoBackgroundDrawable(mContext
					.getResources().getDrawable(
							R.drawable.ab_solid_shadow_holo)));
			// The map button is always hidden in this dialog.
			buttonMap.setVisibility(View.GONE);
			dialog.show();
		}
		return true;
	}
    
    /**
     * The detail screen is started for a result from the parent of the context, so mContext must
     * be a TourOwnMapActivity; any other context makes the cast throw ClassCastException.
     */
    public void openZone(String zoneId) {
		Intent intent = new Intent(mContext, ZoneDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", zoneId);
		((TourOwnMapActivity) mContext).getParent().startActivityForResult(intent, TourTabActivity.SHOW_ON_MAP_ZONE);
	}

    /**
     * Playback is started straight from the context with the tour and zone ids, with no result
     * expected.
     */
    protected void playZone(String zoneId) {
	Intent intent = new Intent(mContext, ZonePlayActivity.class);
	intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
	intent.putExtra("com.dalvera.poikilia.ZONE_ID", zoneId);
	mContext.startActivity(intent);
}
    
    /**
     * Only hides the marker; the view stays attached to the map for reuse.
     */
    protected void hideTapView(){
        if(mTapView != null){
        	mTapView.setVisibility(View.GONE);
        }
    }
    
    /**
     * A single tap marker is built once and added to the map; later calls only move it by
     * replacing its layout params. Returns true when the existing view was reused.
     */
    private boolean createAndDisplayTapOverlay(int index){
        boolean isRecycled;
    	if(mTapView == null) {
    		mTapView = new ImageView(mContext);
    		mTapView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_map_tap));

            isRecycled = false;
        } else {
            isRecycled = true;
        }

        // alignment 5: centered on the point
        MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                mGeoPoints.get(index),                
                5, 
                0, 
                0);

    	mTapView.setVisibility(View.VISIBLE);

        if (isRecycled) {
        	mTapView.setLayoutParams(params);
        } else {
        	mMapView.addView(mTapView, params);
        }	

        return isRecycled;
    }
	
    /**
     * Passes half the bubble icon's height to the balloon view constructor.
     */
    protected BalloonOverlayView createBalloonOverlayView() {
        return new BalloonOverlayView(mContext, mBubbleIcon.getHeight() / 2);
    }
    
    /**
     * Hides the balloon overlay.
     */
    public static void hideBalloon() {
    	// Hides this class's balloon and PoiLocationOverlay's, so at most one balloon remains on
    	// screen; any exception while hiding is ignored.
    	try {
    		if (mBalloonView != null) {
    			mBalloonView.setVisibility(View.GONE);
    		}
    		if (PoiLocationOverlay.mBalloonView != null) {
    			PoiLocationOverlay.mBalloonView.setVisibility(View.GONE);
    		}
            
    	} catch (Exception e) {
    		
    	}
    }

    /**
     * Create a touch listener to handle a balloon overlay touched events.
     * 
     * @return An implementation of OnTouchListener interface.
     */
    private View.OnTouchListener createBalloonTouchListener() {
        // Looks up the balloon's main layout through the parent of the touched view. Press puts
        // its background in the pressed state; release clears the state and hides the balloon;
        // other actions are not consumed.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
                Drawable d = l.getBackground();

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] states = {android.R.attr.state_pressed};
                    if(d.setState(states))  
                        d.invalidateSelf();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    int newStates[] = {};
                    if (d.setState(newStates)) {
                    	d.invalidateSelf();
                    }
                    hideBalloon();
                    return true;
                } else
                    return false;
            }      	
        };
    }
    /**
     * The first call builds the shared balloon and attaches the hide-on-touch listener; later
     * calls reuse it. The action button listener is replaced on every call so it always opens the
     * zone just tapped. Returns true when the view was reused.
     */
    public boolean createAndDisplayBalloonOverlay(final Zone zone, final int index) {
        boolean isRecycled; 
        if(mBalloonView == null) {
        	mBalloonView = createBalloonOverlayView();
            clickRegion = mBalloonView.findViewById(R.id.balloon_inner_layout);
            clickRegion.setOnTouchListener(createBalloonTouchListener());
            isRecycled = false;
        } else {
            isRecycled = true;
        }
        mBalloonView.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap( index);
				hideBalloon();
			}
		});
        
        // The balloon is hidden while its text is replaced, and hideBalloon also closes
        // PoiLocationOverlay's balloon so only this one opens.
        mBalloonView.setVisibility(View.GONE);
        hideBalloon();
        if (zone.title2 != null && zone.title2.length() > 0) {
        	mBalloonView.setData(zone.text, zone.title2);
        } else {
        	mBalloonView.setData(zone.text,  mContext.getString(R.string.stops_default_subtitle)); 
        }
        // Asks the inner layout to measure again, since the new title and subtitle can change the
        // balloon's size.
        clickRegion.requestLayout();
        mBalloonView.invalidate();


        // alignment 8: anchored at the bottom center
        MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                mGeoPoints.get(index),                
                8, 
                0, 
                0);

        // A reused balloon is already a child of the map, so only its params change; adding it
        // again would put the same view into the map twice.
        mBalloonView.setVisibility(View.VISIBLE);
        
        if (isRecycled) {
            mBalloonView.setLayoutParams(params);
        } else {
            mMapView.addView(mBalloonView, params);
        }
        return isRecycled;
    }
}
