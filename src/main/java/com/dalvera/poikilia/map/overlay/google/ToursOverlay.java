/*
 * Draws one bubble marker per tour layer of a parent id on a Google map, lets a tap open a balloon
 * or the tour screen, and can make a chosen marker bounce. The constructor loads the icons and
 * builds mIndexes, a latitude-sorted array that drawing, hit tests, balloons and animation all
 * index by sorted position. A Handler turns delayed START_ANIMATION and REFRESH messages into
 * animation state and map redraws, and each draw pass advances the bounce one frame. The balloon
 * view is static, so hideBalloon works without an overlay instance.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.LayersTree;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.TourDetailActivity;
import com.dalvera.poikilia.model.Layer;

import java.util.List;

public class ToursOverlay extends Overlay {
        /**
         * Static so hideBalloon can reach it; the constructor resets it to null, so each new
         * overlay builds and adds its own balloon on first use.
         */
        public static BalloonOverlayView mBalloonView;
        
        private static final int REFRESH = 1;
        private static final int START_ANIMATION = 2;

        private Context mContext;
        private MapView mMapView;

        private Bitmap mBubbleIcon, mShadowIcon;

        /**
         * Inner layout of the shared balloon, holding the touch listener that gives press feedback
         * and closes it.
         */
        private static View clickRegion;
        private ImageView mTapView;

        /**
         * Tour entries in ascending latitude; stays null until sortStops gets a non-null layer
         * list.
         */
        public Entry[] mIndexes;

        /**
         * index is the layer's position in the LayersTree list, y its latitude used as sort key,
         * and geoPoint the layer centre where marker, hit box, tap highlight and balloon are
         * anchored.
         */
        private class Entry {
    		double y;
    		int index;
    		Layer layer;
    		GeoPoint geoPoint;
    	}
        

        /**
         * mAnimationIndex is the sorted position currently bouncing, -1 for none;
         * mStartAnimationIndex holds the position waiting for the delayed START_ANIMATION; a
         * bounce ends after mJumpCount returns to the rest point.
         */
        private int mAnimationIndex = -1, mStartAnimationIndex = -1, mJumpCount = 3, mJumpCurrent = 0;
        private Point mAnimatedPos;
        private boolean mDirectionUp = false;
        

        /**
         * REFRESH asks the map to redraw from any thread; START_ANIMATION promotes the pending
         * index to the active one and schedules the first frame 30 ms later.
         */
        private Handler mHandler = new Handler() {
           @Override
           public void handleMessage(Message msg) {
             switch (msg.what) {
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

        
        
        public ToursOverlay(Context ctx, MapView mapView, String pid) {
        	mContext = ctx;
            mMapView = mapView;
            
            // Drops any balloon left by an earlier overlay so the first balloon request creates a
            // fresh view for this map.
            mBalloonView = null;
            mBubbleIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tour_drop);
            mShadowIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_shadow);
            
            sortStops(pid);

        }
        
        /**
         * Rebuilds mIndexes from the layers of pid; if the list is null, the previous array stays.
         * Each pass swaps from the back and bubbles the smallest remaining latitude forward, so
         * latitudes 40, 38, 41 end as 38, 40, 41, and equal latitudes keep their list order
         * because only a strictly greater one is swapped.
         */
        public void sortStops(String pid) {
        	List<Layer> list = LayersTree.getLayers(pid);
        	if (list != null)
        	{
        		mIndexes = new Entry[list.size()];
        		int i = 0, x = 0;
        		for (Layer layer : list) {
        			mIndexes[i] = new Entry();
        			mIndexes[i].index = x;
        			mIndexes[i].layer = layer;
        			mIndexes[i].y = layer.lat;
        			
        			mIndexes[i].geoPoint = layer.getCenterLayer();
        			
        			i++;
        			x++;
        		}
        		
        			// bubble sort by latitude
        			int n = mIndexes.length;
        	        for (i = 1; i < n; i++) {
        	            for (int j = n - 1; j >= i; j--) {
        	                if ((mIndexes[j] == null) || ((mIndexes[j - 1].y) > (mIndexes[j].y))) {
        	                    Entry t = mIndexes[j - 1];
        	                    mIndexes[j - 1] = mIndexes[j];
        	                    mIndexes[j] = t;
        	                }
        	            }
        	        }
        	}
        }
        
        /**
         * Finds the entry whose layer id matches and shows its balloon or queues its bounce using
         * the sorted position i; the loop breaks after the first match, an unknown id does
         * nothing, and mIndexes must already be built.
         */
        public void startAnimation(String layerId) {
        	
        	for(int i = 0; i < mIndexes.length; i++)
        	{
        		if (mIndexes[i].layer.mId.equals(layerId))
        		{
            		Layer layer = mIndexes[i].layer;
            		if (Config.SHOW_MAP_BALLOON) {
            			createAndDisplayBalloonOverlay(layer, i);
            		} else {
            			startAnimation(i);
            		}
        		}
        		else
        		{
        			continue;
        		}
        		
        		break;
        	}
        	
        }

        /**
         * On finger down over a marker this shows the tap highlight there, and finger up hides it
         * again; the event always goes on to the base overlay, so the gesture is not consumed and
         * onTap still runs.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e, MapView mapView) {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
            {
            	Projection pj = mMapView.getProjection();
            	int x = (int) e.getX();
                int y = (int) e.getY();
                GeoPoint tapPoint = pj.fromPixels(x, y);
                int pos = getHitMapLocation(mapView, tapPoint);
                if (pos != -1) {
					createAndDisplayTapOverlay(pos);
				}
            }
            if (e.getAction() == MotionEvent.ACTION_UP)
            {
            	hideTapView();
            }
            
            return super.onTouchEvent(e, mapView); 
        }
        
        /**
         * A hit hands the sorted position to onTap(int) and returns true so the map stops offering
         * the tap to other overlays; a miss hides any open balloon and returns false.
         */
        public boolean onTap(GeoPoint p, MapView mapView) {
            int pos = getHitMapLocation(mapView, p);
            if (pos != -1) {
                onTap(pos);
                return true;
            } else {
            	hideBalloon();
			}
            return false;
        }   
        
        /**
         * The bounce restarts from the marker's rest point going up and begins one second later
         * through START_ANIMATION; a second call before then replaces the pending index.
         */
        public void startAnimation(int index) {
        	mJumpCurrent = 0;
        	mDirectionUp = true;
        	mAnimatedPos = null;
        	mStartAnimationIndex = index;
        	mHandler.sendEmptyMessageDelayed(START_ANIMATION, 1000);
        }
        
        /**
         * Clearing both indices also cancels a pending start, since START_ANIMATION would then
         * copy -1; the refresh redraws the marker at rest.
         */
        public void stopAnimation() {
        	mAnimationIndex = -1;
        	mStartAnimationIndex = -1;
        	mHandler.sendEmptyMessageDelayed(REFRESH, 30);
        }
        
        /**
         * Returning true while a bounce is active asks the map to draw again right away, which is
         * what drives the animation frames.
         */
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
	        drawMapLocations(canvas, mapView, shadow);
            return (mAnimationIndex != -1);
        }
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            drawMapLocations(canvas, mapView, shadow);
        }

        /**
         * Drawing runs from the highest latitude down, so markers further south are painted last
         * and lie over northern ones; the map calls this once for the shadow pass and once for
         * icons, each centred on the projected point.
         */
        private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {
        	
        	if (mIndexes == null)
        		return;
        	
            Point screenCoords = new Point();
            Projection projection = mapView.getProjection();            
            for(int i=mIndexes.length-1;i>=0;i--) {
            	GeoPoint pt = mIndexes[i].geoPoint;
                projection.toPixels(pt, screenCoords);

                if (shadow) {
                    canvas.drawBitmap(mShadowIcon, 
                            screenCoords.x - mShadowIcon.getWidth() / 2, 
                            screenCoords.y - mShadowIcon.getHeight() / 2, null);
                } else {
                	if (mAnimationIndex == i)
                	{
                    	// The first frame after a start pins the animated position to the marker's
                    	// screen point; later frames move it.
                    	if(mAnimatedPos == null)
                    	{
                    		mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
                    	}
                    	else
                    	{
                    		//move current
                        	if (mDirectionUp)
                        	{
                        		// Each frame moves a quarter of the shadow height. With a 20 px
                        		// shadow the step is 5: up to offsets 5 and 10, where 10 > 5 turns
                        		// it down, then back to 5 and 0, where reaching the rest point
                        		// counts one jump; after three jumps stopAnimation ends it.
                        		mAnimatedPos.y -= (mShadowIcon.getHeight() / 2) / 2;
                        		if ((screenCoords.y - mAnimatedPos.y) > ((mShadowIcon.getHeight() / 2) / 2))
                        			mDirectionUp = false;
                        	}
                        	else
                        	{
                        		mAnimatedPos.y += (mShadowIcon.getHeight() / 2) / 2;
                        		if ((screenCoords.y - mAnimatedPos.y) <= 0)
                        		{
                        			mDirectionUp = true;
                        			mJumpCurrent++;
                        		}
                        	}
                        	if (mJumpCurrent >= mJumpCount)
                        	{
                        		stopAnimation();
                        	}
                    	}
                    	// Only x is resynced each frame, so the bouncing icon follows horizontal
                    	// panning.
                    	mAnimatedPos.x = screenCoords.x;
                    	
                    	try {
                            canvas.drawBitmap(mBubbleIcon, 
                                    mAnimatedPos.x - mBubbleIcon.getWidth() / 2, 
                                    mAnimatedPos.y - mBubbleIcon.getHeight() / 2, null);
                    	} catch (Exception e) {}
                    	
                	}
                	else
                	{
                    	try {
                            canvas.drawBitmap(mBubbleIcon, 
                                    screenCoords.x - mBubbleIcon.getWidth() / 2, 
                                    screenCoords.y - mBubbleIcon.getHeight() / 2, null);
	                    } catch (Exception e) {}
                	}
                }
            }
        }
        
        /**
         * Builds a rectangle the size of the bubble icon centred on each marker's screen point and
         * returns the first sorted position whose rectangle holds the tap, or -1 when none does or
         * there are no entries.
         */
        private int getHitMapLocation(MapView mapView, GeoPoint tapPoint) {
        	RectF hitTestRect = new RectF();
            int hitMapLocation = -1; 
            Point screenCoords = new Point();
            
            for (int i = 0; mIndexes != null && i < mIndexes.length; i++) {
                GeoPoint testLocation = mIndexes[i].geoPoint;
                mapView.getProjection().toPixels(testLocation, screenCoords);
                // Hit box is the icon as drawn, centred on the point.
                hitTestRect.set(-mBubbleIcon.getWidth()/2, -mBubbleIcon.getHeight()/2,
                                 mBubbleIcon.getWidth()/2, mBubbleIcon.getHeight()/2);
                hitTestRect.offset(screenCoords.x, screenCoords.y);

                // screenCoords is reused for the tap, which is safe only because the marker
                // rectangle is already fixed.
                mapView.getProjection().toPixels(tapPoint, screenCoords);
                if (hitTestRect.contains(screenCoords.x, screenCoords.y)) {
                    hitMapLocation = i;
                    break;
                }
            }

            return hitMapLocation;   
        }

        /**
         * With balloons enabled the tap only opens the balloon and the tour opens later from its
         * action button; otherwise the tour opens at once.
         */
        protected boolean onTap(int index) {
        	Layer layer = mIndexes[index].layer;
            
            if (Config.SHOW_MAP_BALLOON) {
            	createAndDisplayBalloonOverlay(layer, index);
                return true;
            } else {
            	return onBalloonTap(index);
    		}
        }
        
        protected boolean onBalloonTap(int index){
        	Layer layer = mIndexes[index].layer;
        	openTour(layer);
        	return true;
        }
        
        
        public void openTour(Layer item)
        {
        	Intent intent = new Intent(mContext, TourDetailActivity.class);
        	// The layer id travels to the tour screen as an extra under this key.
        	intent.putExtra("com.dalvera.poikilia.TOUR_ID",item.mId);
        	mContext.startActivity(intent);
        }

        
        public void hideTapView()
        {
        	if (mTapView != null)
        		mTapView.setVisibility(View.GONE);
        }
        
        /**
         * Creates the tap highlight once and adds it to the map; later calls only move it with new
         * layout params. MODE_MAP ties it to the marker's GeoPoint so it pans with the map.
         * Returns true when an existing view was reused.
         */
        private boolean createAndDisplayTapOverlay(int i) {
            boolean isRecycled;
            if(mTapView == null) {
                mTapView = new ImageView(mContext);
                mTapView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_map_tap));
                isRecycled = false;
            } else {
                isRecycled = true;
            }
            
            MapView.LayoutParams params = new MapView.LayoutParams(
            		MapView.LayoutParams.WRAP_CONTENT,
            		MapView.LayoutParams.WRAP_CONTENT,  
                    mIndexes[i].geoPoint,
                    android.view.Gravity.CENTER);
            
            params.mode = MapView.LayoutParams.MODE_MAP;
            mTapView.setVisibility(View.VISIBLE);
            
            if (isRecycled) {
            	mTapView.setLayoutParams(params);
            } else {
            	mMapView.addView(mTapView, params);
            }
            
        	return isRecycled;
        	
        }
        

        protected BalloonOverlayView createBalloonOverlayView() {
            return new BalloonOverlayView(mContext, mBubbleIcon.getHeight() / 2);
        }
        
        public static void hideBalloon() {
        	try{
            	if (mBalloonView != null)
                	mBalloonView.setVisibility(View.GONE);
            	if (mBalloonView != null)
                	mBalloonView.setVisibility(View.GONE);
        	}
        	
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }

        /**
         * Shows the balloon background as pressed on finger down and clears that state on finger
         * up before hiding the balloon; both events are consumed, other actions are left to the
         * view.
         */
        private View.OnTouchListener createBalloonTouchListener() {
            return new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {            	
                    View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
                    Drawable d = l.getBackground();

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
            }};
        }
        
        /**
         * Builds the balloon and its touch listener only once and reuses them later. The action
         * button listener is replaced on every call because it captures the sorted position i of
         * the current marker.
         */
        public boolean createAndDisplayBalloonOverlay(Layer layer, final int i) {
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
					onBalloonTap(i);
					hideBalloon();
				}
			});

            mBalloonView.setVisibility(View.GONE);
            hideBalloon();
            
            
            mBalloonView.setData(layer.mTitle, layer.mInfo);
            
        	// The content just changed, so the inner layout is measured again and the balloon
        	// redrawn before it is shown.
        	clickRegion.requestLayout();
            mBalloonView.invalidate();

            // Bottom-centre gravity puts the balloon's lower edge on the marker point, so it sits
            // above the marker and, in MODE_MAP, moves with the map.
            MapView.LayoutParams params = new MapView.LayoutParams(
       			 MapView.LayoutParams.WRAP_CONTENT,
                 MapView.LayoutParams.WRAP_CONTENT,  
                 mIndexes[i].geoPoint,
                 android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
            
            params.mode = MapView.LayoutParams.MODE_MAP;
            mBalloonView.setVisibility(View.VISIBLE);

            if (isRecycled) {
                mBalloonView.setLayoutParams(params);
            } else {
                mMapView.addView(mBalloonView, params);
            }

        	return isRecycled;
        }
        
    }
