/*
 * Draws a marker bubble at the start and end of a route's first leg on a Google Maps MapView and
 * reacts to touches on those markers. sortStops builds mIndexes once, ordered by latitude, and
 * drawing, hit testing and balloons all address entries by their position in that array. A
 * touch-down on a marker shows a tap indicator until the finger lifts. A tap either shows a
 * balloon with the entry's address or, when Config.SHOW_MAP_BALLOON is off, calls openPoi.
 * startAnimation makes one marker bounce: a Handler message starts it after a second, and draw
 * keeps returning true until three bounces are done.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.RouteJourney;

public class JourneyOverlay extends Overlay
 {

    public RouteJourney mRouteJourney;

    private Context mContext;
    private MapView mMapView;
    private ImageView mTapView;
    /**
     * Static like mBalloonView: the part of the shared balloon that takes touches, wired once when
     * the balloon is created.
     */
    private static View clickRegion;
    /**
     * Static, so one balloon is shared by all instances; the constructor clears it so the next tap
     * builds a new balloon on this overlay's map view.
     */
    public static BalloonOverlayView mBalloonView;

    private Bitmap mShadowIcon;
    private Bitmap mBubbleIcon;

    /**
     * Position in mIndexes of the marker that is bouncing now, or -1 when none is.
     */
    private int mAnimationIndex = -1;
    /**
     * Position waiting for the delayed START_ANIMATION message, or -1 when nothing is pending.
     */
    private int mStartAnimationIndex = -1;
    private int mJumpCount = 3;
    private int mJumpCurrent = 0;
    private boolean mDirectionUp = false;
    /**
     * Pixel position of the bouncing bubble; null until the first animated frame sets it to the
     * marker's own position.
     */
    private Point mAnimatedPos;

    private static final int REFRESH = 1;
    private static final int START_ANIMATION = 2;

    public Entry[] mIndexes;

    /**
     * One stop: y holds its latitude for sorting, and index holds its leg order (0 start, 1 end),
     * which stays with the entry after sorting.
     */
    private class Entry {
        GeoPoint geoPoint;
        double y;
        int index;
        String address;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the overlay, so
     * its messages run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    mMapView.postInvalidate();
                    break;
                case START_ANIMATION:
                    // Moves the pending index into place and asks for a redraw 30 ms later; from
                    // then on, draw returning true keeps frames coming.
                    mAnimationIndex = mStartAnimationIndex;
                    mStartAnimationIndex = -1;
                    mHandler.sendEmptyMessageDelayed(REFRESH, 30);
                    break;
            }
        }
    };

    /**
     * Constructor
     */
    public JourneyOverlay(Context ctx, MapView mapView, RouteJourney routeJourney) {
        this.mContext = ctx;
        this.mMapView = mapView;
        this.mBalloonView = null;
        mRouteJourney = routeJourney;

        mBubbleIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tour_drop);
        mShadowIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_shadow);

        sortStops();
    }

    public void sortStops() {
        // Only the first leg is read, so the overlay always holds exactly two stops.
        LegJourney leg = mRouteJourney.legs.get(0);
        
        mIndexes = new Entry[2];
        mIndexes[0] = new Entry();
        mIndexes[0].index = 0;
        mIndexes[0].address = leg.startAddress;
        mIndexes[0].y = leg.startLocation.lat;
        // Degrees become microdegrees truncated to int; for example, latitude 48.8566 gives
        // 48856600.
        mIndexes[0].geoPoint = new GeoPoint((int) (leg.startLocation.lat  * 1E6), (int) (leg.startLocation.lng  * 1E6));

        mIndexes[1] = new Entry();
        mIndexes[1].index = 1;
        mIndexes[1].address = leg.endAddress;
        mIndexes[1].y = leg.endLocation.lat;
        mIndexes[1].geoPoint = new GeoPoint((int) (leg.endLocation.lat  * 1E6), (int) (leg.endLocation.lng  * 1E6));

        int count = mIndexes.length;
        Entry temp;

        // A bubble sort into ascending latitude. With two entries it makes one comparison and
        // swaps only when the end lies south of the start, so mIndexes[0] is the southernmost
        // stop.
        for(int i = 1; i < count; i++) {
            for(int j = count - 1 ; j >= i ; j--) {
                if(mIndexes[j]==null || mIndexes[j-1].y>mIndexes[j].y) {
                    temp = mIndexes[j-1];
                    mIndexes[j-1]=mIndexes[j];
                    mIndexes[j]=temp;

                }

            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Projection pj = mMapView.getProjection();
            final int eventX = (int) event.getX();
            final int eventY = (int) event.getY();
            // The touch is converted to a GeoPoint because getHitMapLocation takes map coordinates
            // and projects them back to pixels.
            GeoPoint geoPoint = pj.fromPixels(eventX, eventY);
            int pos = getHitMapLocation(mapView, geoPoint);
            if (pos != -1) {
                createAndDisplayTapOverlay(pos);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Any touch-up hides the indicator, whether or not the touch-down hit a marker.
            hideTapView();
        }
        // Passing the event on lets the map keep handling the gesture, such as panning.
        return super.onTouchEvent(event, mapView);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        int pos = getHitMapLocation(mapView, p);
        if (pos != -1) {
            onTap(pos);
            // A hit consumes the tap, while a miss closes any open balloon and returns false.
            return true;
        }
        else {
            hideBalloon();
        }
        return false;
    }

    public void startAnimation(int aPosition) {
        mJumpCurrent = 0;
        mDirectionUp = true;
        mAnimatedPos = null;
        mStartAnimationIndex = aPosition;
        // The bounce starts after one second. If stopAnimation runs before then, it clears the
        // pending index, so START_ANIMATION sets mAnimationIndex to -1 and no bounce runs.
        mHandler.sendEmptyMessageDelayed(START_ANIMATION, 1000);
    }

    public void stopAnimation() {
        mAnimationIndex = -1;
        mStartAnimationIndex = -1;
        mHandler.sendEmptyMessageDelayed(REFRESH, 30);
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        drawMapLocations(canvas, mapView, shadow);
        if (mAnimationIndex != -1) {
            // True asks the map to draw again at once, which moves the bounce forward one step per
            // frame.
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        drawMapLocations(canvas, mapView, shadow);
    }

    private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {
        Point screenCoords = new Point();

        Projection projection = mapView.getProjection();

        //start drawing at the end of the list, so the entries on top of the list will be drawn last
        for (int i = mIndexes.length - 1; i >= 0; i--) {
            GeoPoint geopoint = mIndexes[i].geoPoint;
            projection.toPixels(geopoint, screenCoords);
            // The shadow pass draws only shadows, and the bubble, animated or not, is drawn only
            // in the other pass, so the bounce moves forward once per frame.
            if (shadow == true) {
                canvas.drawBitmap(mShadowIcon,
                        screenCoords.x - (mShadowIcon.getWidth() / 2), 
                        screenCoords.y - (mShadowIcon.getHeight() / 2), null);
            }
            else {
                if (mAnimationIndex == i) {
                    if (mAnimatedPos == null) {
                        mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
                    } else {
                        if (mDirectionUp) {
                            // Each frame moves the bubble by a quarter of the shadow height. With
                            // a 20 px shadow the step is 5, and the offsets run 0, -5, -10 (turn
                            // down), -5, 0 (one jump counted), so each jump peaks 10 px above the
                            // marker.
                            mAnimatedPos.y -= ((mShadowIcon.getHeight() / 2) / 2);
                            if (screenCoords.y - mAnimatedPos.y > (mShadowIcon.getHeight() / 2) / 2) {
                                mDirectionUp = false;
                            }
                        }
                        else {
                            mAnimatedPos.y += ((mShadowIcon.getHeight() / 2) / 2);
                            if (screenCoords.y - mAnimatedPos.y <= 0) {
                                mDirectionUp = true;
                                mJumpCurrent++;
                            }
                        }
                        // After three landings stopAnimation clears mAnimationIndex; this frame
                        // still draws the bubble, resting on its point.
                        if (mJumpCurrent >= mJumpCount) {
                            stopAnimation();
                        }
                    }
                    // Only y is animated; x follows the marker's current pixel column.
                    mAnimatedPos.x = screenCoords.x;
                    try {
                        Bitmap img = mBubbleIcon;
                        canvas.drawBitmap(img,
                                mAnimatedPos.x - (img.getWidth() / 2), 
                                mAnimatedPos.y - (img.getHeight() / 2), null);
                    }
                    catch(Exception e) {}
                }
                else {
                    try {
                        Bitmap img = mBubbleIcon;
                        canvas.drawBitmap(img,
                                screenCoords.x - (img.getWidth() / 2),
                                screenCoords.y - (img.getHeight() / 2), null);
                    }
                    catch(Exception e) {}
                }
            }
        }

    }

    /**
     * The hit box is the bubble as drawn, centered on the point. For a 40x60 icon at (x, y), that
     * spans x-20 to x+20 and y-30 to y+30.
     */
    private int getHitMapLocation(MapView mapView, GeoPoint tapPoint) {
        // Returns the index of the first entry whose marker contains the tap point, or -1.
        int hitIndex = -1;

        RectF hitTestRect = new RectF();
        Point screenCoords = new Point();
        final int nbTapLocation = mIndexes.length;
        // Entries are tested from 0, the southernmost, which drawMapLocations paints last and so
        // on top, so overlapping markers resolve to the one that is visible.
        for (int i = 0; i < nbTapLocation; i++) {
            GeoPoint testLocation = mIndexes[i].geoPoint;
            mapView.getProjection().toPixels(testLocation, screenCoords);
            hitTestRect.set(
                    -mBubbleIcon.getWidth()/2,
                    -mBubbleIcon.getHeight()/2,
                    mBubbleIcon.getWidth()/2,
                    mBubbleIcon.getHeight()/2);
            hitTestRect.offset(screenCoords.x, screenCoords.y);
            // screenCoords is reused for the tap point only after the rectangle has been offset by
            // the marker's position.
            mapView.getProjection().toPixels(tapPoint, screenCoords);
            if (hitTestRect.contains(screenCoords.x, screenCoords.y)) {
                hitIndex = i;
                break;
            }
        }
        return hitIndex;
    }

    /**
     * Shows the balloon for the tapped entry, or opens the entry when balloons are disabled.
     *
     * @param index
     * @return
     */
    protected boolean onTap(final int index) {
        // With balloons on, the tap shows the address balloon and openPoi is not called.
        if (Config.SHOW_MAP_BALLOON) {
            createAndDisplayBalloonOverlay(mIndexes[index], index);
        }
        else {
            return onBalloonTap(index);
        }
        return true;
    }

    protected boolean onBalloonTap(int index) {
        Entry poi = mIndexes[index];
        openPoi(poi);
        return true;
    }

    /**
     * Has an empty body, so with balloons off a tap on a marker is consumed with no visible
     * effect.
     */
    public void openPoi(Entry mapLocationItem) {
        // empty for route
    }

    /**
     * Hides the tap marker.
     */
    protected void hideTapView() {
        if (mTapView != null) {
            mTapView.setVisibility(View.GONE);
        }
    }

    private boolean createAndDisplayTapOverlay(final int index) 
    {
        boolean recycled = false;
        // One ImageView is created and added to the map view once; later taps move it by replacing
        // its layout params.
        if (null == mTapView) {
            mTapView = new ImageView(mContext);
            mTapView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_map_tap));
        }
        else {
            recycled = true;
        }
        MapView.LayoutParams mapParams = 
                new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                mIndexes[index].geoPoint, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // MODE_MAP pins the view to the GeoPoint, so it stays on the marker while the map pans.
        mapParams.mode = MapView.LayoutParams.MODE_MAP;
        mTapView.setVisibility(View.VISIBLE);

        if (recycled) {
            mTapView.setLayoutParams(mapParams); 
        }
        else {
            mMapView.addView(mTapView, mapParams);
        }
        return recycled;
    }

    protected BalloonOverlayView createBalloonOverlayView() {
        // The bottom padding of half the bubble height lifts the balloon, whose bottom edge is
        // anchored on the point, clear of the top of the bubble centered there.
        return new BalloonOverlayView(mContext, mBubbleIcon.getHeight()/2);
    }

    public static void hideBalloon() {
        try {
            if (mBalloonView != null) {
                mBalloonView.setVisibility(View.GONE);
            }
            // Also hides JourneyStepOverlay's balloon, so showing one overlay's balloon first
            // closes the other's.
            if (JourneyStepOverlay.mBalloonView != null) {
                JourneyStepOverlay.mBalloonView.setVisibility(View.GONE);
            }
        }
        catch(Exception e) {}
    }

    private View.OnTouchListener createBalloonTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The pressed look goes on the background of balloon_main_layout, found through
                // the touched view's parent; invalidateSelf runs only when setState reports a
                // change.
                View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
                Drawable d = l.getBackground();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] states = {android.R.attr.state_pressed};
                    if (d.setState(states)) {
                        d.invalidateSelf();
                    }
                    // Returning true for the down event keeps the events that follow, including
                    // the up that closes the balloon, coming to this listener.
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int newStates[] = {};
                    if (d.setState(newStates)) {
                        d.invalidateSelf();
                    }
                    // Lifting a touch on the balloon closes it.
                    hideBalloon();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Creates the balloon view if needed and displays it above the given entry.
     */
    public boolean createAndDisplayBalloonOverlay(final Entry mapLocationItem, final int index) {
        boolean recycled = false;
        if (mBalloonView == null) {
            mBalloonView = createBalloonOverlayView();
            clickRegion = mBalloonView.findViewById(R.id.balloon_inner_layout);
            clickRegion.setOnTouchListener(createBalloonTouchListener());
        } else {
            recycled = true;
        }

        // The balloon is hidden, together with JourneyStepOverlay's, before its content changes,
        // and is shown again only once its new layout params are ready.
        mBalloonView.getActionButton().setVisibility(View.GONE);
        mBalloonView.setVisibility(View.GONE);
        hideBalloon();

        String text = mapLocationItem.address;
        // The address goes in as the title, and the null snippet hides the snippet line.
        mBalloonView.setData(text, null);

        clickRegion.requestLayout();
        mBalloonView.invalidate();

        GeoPoint point = mIndexes[index].geoPoint;
        MapView.LayoutParams params = 
                new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                point, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // MODE_MAP with bottom-center gravity puts the balloon's bottom edge on the point, above
        // the marker.
        params.mode = MapView.LayoutParams.MODE_MAP;

        mBalloonView.setVisibility(View.VISIBLE);

        // The first balloon is added to the map view; a recycled one is only moved.
        if (recycled) {
            mBalloonView.setLayoutParams(params); 
        }
        else {
            mMapView.addView(mBalloonView, params);
        }
        return recycled;
    }

}
