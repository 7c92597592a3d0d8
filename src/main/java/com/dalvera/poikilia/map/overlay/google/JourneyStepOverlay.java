/*
 * Marks one selected step of a journey's first leg on a Google map with a bubble bitmap and its
 * shadow. The marker can bounce, show a tap indicator while pressed, and open an info balloon.
 * sortStops builds mIndexes from the steps, ordered by start latitude, and each Entry keeps its
 * original step order in index, which mSelection is compared against. Hit tests return a position
 * in mIndexes, and that position is what onTap, the balloon and the tap view use. A Handler drives
 * the bounce: startAnimation posts START_ANIMATION after one second, and draw(..., when) keeps
 * requesting frames while mAnimationIndex is set. The balloon view is static, so all instances
 * share it.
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
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;

import java.util.ArrayList;
import java.util.List;

public class JourneyStepOverlay extends Overlay {

	/**
	 * Holds one step with its original order, its latitude as the sort key, and its start point in
	 * microdegrees.
	 */
	private class Entry {

		int index;

		double y;

		StepJourney step;

		GeoPoint geoPoint;

	}

	private static final int START_ANIMATION = 2;

	private static final int REFRESH = 1;

	private Context mContext;

	private MapView mMapView;

	private Bitmap mShadowIcon;

	private Bitmap mBubbleIcon;

	public RouteJourney mRouteJourney;

	/**
	 * Position in mIndexes that is currently bouncing; -1 means no animation.
	 */
	private int mAnimationIndex = -1;

	/**
	 * Position waiting for the START_ANIMATION message before it becomes mAnimationIndex.
	 */
	private int mStartAnimationIndex = -1;

	/**
	 * The bounce stops once mJumpCurrent, counted on each landing, reaches this value.
	 */
	private int mJumpCount = 3;

	private int mJumpCurrent = 0;

	private boolean mDirectionUp = false;

	/**
	 * Original step order (Entry.index) of the only marker that is drawn and hit-tested; -1 shows
	 * none.
	 */
	private int mSelection = -1;

	public Entry[] mIndexes;

	private Point mAnimatedPos;

	private static View clickRegion;

	/**
	 * Created with no Looper argument, so the Handler runs on the thread that built the overlay.
	 * REFRESH repaints the map, and START_ANIMATION activates the pending position and then asks
	 * for a repaint.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage( Message m ) {
			switch ( m.what ) {
			case REFRESH:
				mMapView.postInvalidate();
				break;
			case START_ANIMATION:
				mAnimationIndex = mStartAnimationIndex;
				mStartAnimationIndex = -1;
				mHandler.sendEmptyMessageDelayed( REFRESH, 30 );
				break;
			}
		}
	};

	private ImageView mTapView;

	public static BalloonOverlayView mBalloonView;

	public JourneyStepOverlay( Context context, MapView mapView,
			RouteJourney routeJourney ) {
		mContext = context;
		mMapView = mapView;

		// Clears the shared static balloon so this overlay creates and adds its own balloon view
		// on the first tap.
		mBalloonView = null;
		mRouteJourney = routeJourney;
		mBubbleIcon = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.tour_drop );
		mShadowIcon = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.poi_drop_shadow );
		// Must run before any draw or touch, since both read mIndexes.
		sortStops();
	}

	public void setSelectedStep( int selection ) {
		mSelection = selection;

		JourneyStepOverlay.hideBalloon();
	}

	/**
	 * Copies the steps and wraps each in an Entry, then bubble-sorts the entries by ascending
	 * latitude. For latitudes [3,1,2], pass i=1 swaps at j=1 to give [1,3,2], and pass i=2 swaps
	 * at j=2 to give [1,2,3]. Each entry's index moves with it.
	 */
	public void sortStops() {
		List<StepJourney> steps = new ArrayList<StepJourney>();

		steps.addAll( mRouteJourney.legs.get( 0 ).steps );

		mIndexes = new Entry[steps.size()];
		int i = 0, index = 0;
		Entry tmp;
		for ( StepJourney step : steps ) {
			mIndexes[i] = new Entry();
			mIndexes[i].index = index;
			mIndexes[i].step = step;

			mIndexes[i].y = step.startLocation.lat;
			// Converts degrees to the integer microdegrees GeoPoint expects, truncating; a
			// latitude of 48.5 becomes 48500000.
			mIndexes[i].geoPoint = new GeoPoint(
					(int)( step.startLocation.lat * 1E6 ),
					(int)( step.startLocation.lng * 1E6 ) );

			i++;
			index++;
		}

		for ( i = 1; i < mIndexes.length; i++ ) {
			for ( int j = mIndexes.length - 1; j >= i; j-- ) {
				if ( mIndexes[j] == null || mIndexes[j - 1].y > mIndexes[j].y ) {
					tmp = mIndexes[j - 1];
					mIndexes[j - 1] = mIndexes[j];
					mIndexes[j] = tmp;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event, MapView mapView ) {

		// On press, shows the tap indicator over the selected marker if the press lands on it.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			Projection pj = mMapView.getProjection();

			int eventX = (int) event.getX();
			int eventY = (int) event.getY();

			GeoPoint p = pj.fromPixels( eventX, eventY );

			int pos = getHitMapLocation( mapView, p );

			if ( pos != -1 ) {
				createAndDisplayTapOverlay( pos );
			}
		}
		if ( event.getAction() == MotionEvent.ACTION_UP ) {
			hideTapView();
		}
		// The event is not consumed here, so the map and onTap still receive it.
		return super.onTouchEvent( event, mapView );
	}

	@Override
	public boolean onTap( GeoPoint p, MapView mapView ) {
		boolean returnValue = false;

		int position = getHitMapLocation( mapView, p );
		if ( position != -1 ) {
			onTap( position );
			returnValue = true;
		} else {
			// A tap anywhere off the marker closes the balloon.
			JourneyStepOverlay.hideBalloon();
		}

		return returnValue;
	}

	/**
	 * Takes a position in mIndexes. Clearing mAnimatedPos makes the first animated frame capture
	 * the marker's pixel position as the resting point.
	 */
	public void startAnimation( int index ) {
		mJumpCurrent = 0;
		mDirectionUp = true;
		mAnimatedPos = null;
		mStartAnimationIndex = index;

		mHandler.sendEmptyMessageDelayed( START_ANIMATION,
				1000 );
	}

	public void stopAnimation() {
		mAnimationIndex = -1;
		mStartAnimationIndex = -1;
		mHandler.sendEmptyMessageDelayed( REFRESH, 30 );
	}

	/**
	 * Returning true while a bounce is active asks the map to draw again, which advances the
	 * animation frame by frame.
	 */
	public boolean draw( Canvas canvas, MapView mapView, boolean shadow,
			long when ) {

		drawMapLocations( canvas, mapView, shadow );

		return mAnimationIndex != -1;
	}

	@Override
	public void draw( Canvas canvas, MapView mapView, boolean shadow ) {

		drawMapLocations( canvas, mapView, shadow );
	}

	private void drawMapLocations( Canvas canvas, MapView mapView,
			boolean shadow ) {

		Point point = new Point();
		Projection pj = mapView.getProjection();

		GeoPoint p;
		for ( int i = mIndexes.length - 1; i >= 0; i-- ) {
			if ( mIndexes[i].index != mSelection ) {
				continue;
			}
			p = mIndexes[i].geoPoint;

			pj.toPixels( p, point );

			// The shadow pass draws only the shadow, centred on the point.
			if ( shadow ) {
				canvas.drawBitmap( mShadowIcon, point.x
						- ( mShadowIcon.getWidth() / 2 ), point.y
						- ( mShadowIcon.getHeight() / 2 ), null );
			} else {
				if ( mAnimationIndex == i ) {
					if ( mAnimatedPos == null ) {
						mAnimatedPos = new Point( point.x, point.y );
					} else {
						// Each frame moves a quarter of the shadow height. With a height of 40 the
						// step is 10. After capture, two frames up make the gap 20, which is more
						// than 10, so the direction flips. Two frames down bring the gap to 0,
						// which counts one jump, so three jumps take twelve moves.
						if ( mDirectionUp ) {
							mAnimatedPos.y -= ( mShadowIcon.getHeight() / 2 / 2 );
							if ( ( point.y - mAnimatedPos.y ) > ( mShadowIcon
									.getHeight() / 2 / 2 ) ) {
								mDirectionUp = false;
							}
						} else {
							mAnimatedPos.y += ( mShadowIcon.getHeight() / 2 / 2 );
							if ( ( point.y - mAnimatedPos.y ) <= 0 ) {
								mDirectionUp = true;
								mJumpCurrent++;
							}
						}
						if ( mJumpCurrent >= mJumpCount ) {
							stopAnimation();
						}
					}
					// x follows the projected point so the bouncing bubble stays over its step
					// while the map pans.
					mAnimatedPos.x = point.x;
					try {
						Bitmap img = mBubbleIcon;
						canvas.drawBitmap( img, mAnimatedPos.x
								- ( img.getWidth() / 2 ), mAnimatedPos.y
								- ( img.getHeight() / 2 ), null );
					} catch ( Exception e ) {
					}
				} else {
					try {
						Bitmap img = mBubbleIcon;
						canvas.drawBitmap( img,
								point.x - ( img.getWidth() / 2 ),
								point.y - ( img.getHeight() / 2 ), null );
					} catch ( Exception e ) {
					}
				}
			}
		}
	}

	/**
	 * Returns the sorted position of the selected entry if its bubble-sized box, centred on its
	 * anchor, contains the tap, or -1 if it does not.
	 */
	private int getHitMapLocation( MapView mapView, GeoPoint tapPoint ) {

		int returnValue = -1;

		// A rectangle defining our map hit box
		RectF hitTestRect = new RectF();

		// The location of the map dot in screen pixels
		Point screenCoords = new Point();

		// Loop through all locations in our array
		GeoPoint testLocation;
		// Returns the sorted position of the first entry hit.
		for ( int i = 0; i < mIndexes.length; i++ ) {
			// Only the selected step's marker is drawn, so only it can be hit.
			if ( mIndexes[i].index != mSelection ) {
				continue;
			}
			testLocation = mIndexes[i].geoPoint;

			// Translate the map dot co-ordinates into screen pixels
			mapView.getProjection().toPixels( testLocation, screenCoords );

			// Create a 'hit' testing rectangle the size of the bubble image,
			// centred on the point as it is drawn
			hitTestRect.set( -mBubbleIcon.getWidth() / 2,
					-mBubbleIcon.getHeight() / 2, mBubbleIcon.getWidth() / 2, mBubbleIcon.getHeight() / 2 );
			hitTestRect.offset( screenCoords.x, screenCoords.y );

			// Finally test for a match between our 'hit' rectangle and the
			// location clicked by the user on the map
			mapView.getProjection().toPixels( tapPoint, screenCoords );
			if ( hitTestRect.contains( screenCoords.x, screenCoords.y ) ) {
				returnValue = i;
				break;
			}
		}

		return returnValue;
	}

	protected boolean onTap( int index ) {

		boolean returnValue = false;
		StepJourney step = mIndexes[index].step;

		// With balloons enabled the step's balloon opens; otherwise the tap goes straight to
		// onBalloonTap.
		if ( Config.SHOW_MAP_BALLOON ) {
			createAndDisplayBalloonOverlay( step, index );
			returnValue = true;
		} else {
			returnValue = onBalloonTap( index );
		}
		return returnValue;
	}

	protected boolean onBalloonTap( int index ) {
		// always open the step's info when a marker is tapped
		StepJourney step = mIndexes[index].step;

		openStep( step );

		return true;
	}

	/**
	 * Has no body here, so onBalloonTap has no visible effect unless a subclass overrides this.
	 */
	public void openStep( StepJourney step ) {

	}

	protected void hideTapView() {
		if ( mTapView != null ) {
			mTapView.setVisibility( View.GONE );
		}
	}

	/**
	 * The first call creates the indicator and adds it to the map; later calls only re-anchor it.
	 * MODE_MAP with CENTER pins its centre to the step's point as the map moves. Returns whether
	 * an existing view was reused.
	 */
	private boolean createAndDisplayTapOverlay( int index ) {

		boolean isRecycled = true;
		if ( mTapView == null ) {
			// Create the view on first run

			mTapView = new ImageView( mContext );
			mTapView.setImageDrawable( mContext.getResources().getDrawable(
					R.drawable.ico_map_tap ) );

			isRecycled = false;
		}

		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				mIndexes[index].geoPoint, MapView.LayoutParams.CENTER );

		params.mode = MapView.LayoutParams.MODE_MAP;

		mTapView.setVisibility( View.VISIBLE );

		if ( isRecycled ) {
			mTapView.setLayoutParams( params );
		} else {
			mMapView.addView( mTapView, params );
		}

		return isRecycled;
	}

	protected BalloonOverlayView createBalloonOverlayView() {
		// Passes half the bubble bitmap's height to the balloon view.
		return new BalloonOverlayView( mContext, mBubbleIcon.getHeight() / 2 );
	}

	public static void hideBalloon() {
		// Any exception while hiding is swallowed.
		try {
			if ( mBalloonView != null )
				mBalloonView.setVisibility( View.GONE );
			if ( mBalloonView != null )
				mBalloonView.setVisibility( View.GONE );
		} catch ( Exception e ) {

		}
	}

	/**
	 * Toggles the pressed state of the balloon's main layout background while it is touched, and
	 * hides the balloon on release. DOWN returns true so the UP event is still delivered; other
	 * actions return false.
	 */
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				View l = ( (View) v.getParent() ).findViewById(
						R.id.balloon_main_layout );
				Drawable d = l.getBackground();

				boolean returnValue = false;

				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					int[] states = { android.R.attr.state_pressed };
					if ( d.setState( states ) ) {
						d.invalidateSelf();
					}
					returnValue = true;
				} else if ( event.getAction() == MotionEvent.ACTION_UP ) {
					int newStates[] = {};
					if ( d.setState( newStates ) ) {
						d.invalidateSelf();
					}

					hideBalloon();

					returnValue = true;
				}
				return returnValue;
			}
		};
	}

	/**
	 * Creates the shared balloon and its click region only once; later calls reuse both. The
	 * balloon is hidden, filled with the step's instructions as plain text from the HTML and with
	 * "distance / duration", then anchored by its bottom centre to the step's point and shown.
	 */
	public boolean createAndDisplayBalloonOverlay( StepJourney step, int i ) {
		boolean isRecycled = true;
		if ( mBalloonView == null ) {
			// Create the view on first run
			mBalloonView = createBalloonOverlayView();
			// clickRegion is static and is set only when the balloon is first created, so it
			// always belongs to the current shared balloon.
			clickRegion = mBalloonView
					.findViewById( R.id.balloon_inner_layout );
			clickRegion.setOnTouchListener( createBalloonTouchListener() );

			isRecycled = false;
		}
		mBalloonView.getActionButton().setVisibility( View.GONE );
		mBalloonView.setVisibility( View.GONE );
		hideBalloon();
		mBalloonView.setData( Html.fromHtml( step.html_instructions ).toString(),
				step.distance.text + " / " + step.duration.text );
		clickRegion.requestLayout();
		mBalloonView.invalidate();

		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				mIndexes[i].geoPoint,
				MapView.LayoutParams.BOTTOM_CENTER );

		params.mode = MapView.LayoutParams.MODE_MAP;

		mBalloonView.setVisibility( View.VISIBLE );
		if ( isRecycled ) {
			mBalloonView.setLayoutParams( params );
		} else {
			// Only a newly created balloon is added to the map; a reused one just gets new layout
			// params.
			mMapView.addView( mBalloonView, params );
		}

		return isRecycled;
	}

}
