/*
 * Draws one marker per POI of a layer on a Google map, with the bitmap picked by the POI's
 * category, and reacts to touches and taps on those markers. The constructor builds mGeoPoints in
 * the same order as mLayer.mPois, so an index names the same POI in both lists. A tapped marker
 * either shows a shared balloon anchored at its point or opens a dialog that can launch the POI
 * detail screen, depending on Config.SHOW_MAP_BALLOON. startAnimation schedules a bounce through
 * mHandler. Each draw pass then moves the chosen marker, and the bounce ends after mJumpCount
 * rises and falls.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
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
import com.dalvera.poikilia.PoiDetailActivity;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.TourOwnMapActivity;
import com.dalvera.poikilia.TourTabActivity;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;

import java.util.ArrayList;
import java.util.List;

public class PoiLocationOverlay extends Overlay {

	private Context mContext;
	/**
	 * Slots 0 to 15 hold per-category icons and slot 16 the generic one. Categories past the end
	 * fall back to the last slot.
	 */
	private Bitmap[] mBubbleIcon = new Bitmap[17];
	private Bitmap mShadowIcon;
	public List<GeoPoint> mGeoPoints = new ArrayList<GeoPoint>();
	/**
	 * Static, so one balloon is shared by every instance. The constructor resets it to null, so a
	 * new overlay creates and adds a fresh balloon.
	 */
	public static BalloonOverlayView mBalloonView;
	private ImageView mTapView;
	private MapView mMapView;
	private static View clickRegion;
	private Layer mLayer;

	/**
	 * Index of the marker now bouncing, or -1 for none. While it is set, the timed draw returns
	 * true to keep redrawing.
	 */
	private int mAnimationIndex = -1;
	/**
	 * Current drawn position of the bouncing marker. Null means the next draw pass starts it at
	 * the marker's own screen point.
	 */
	private Point mAnimatedPos;
	private static final int REFRESH = 1;
	private static final int START_ANIMATION = 2;
	/**
	 * Index waiting for the delayed START_ANIMATION message, or -1.
	 */
	private int mStartAnimationIndex = -1;
	/**
	 * Number of complete up-and-down bounces before stopAnimation runs.
	 */
	private int mJumpCount = 3;
	private int mJumpCurrent = 0;
	private boolean mDirectionUp = false;

	public PoiLocationOverlay(Context context, MapView mapView, Layer layer) {
		mContext = context;
		mLayer = layer;
		mMapView = mapView;
		mBalloonView = null;
		mBubbleIcon[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_000);
		mBubbleIcon[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_001);
		mBubbleIcon[2] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_002);
		mBubbleIcon[3] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_003);
		mBubbleIcon[4] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_004);
		mBubbleIcon[5] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_005);
		mBubbleIcon[6] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_006);
		mBubbleIcon[7] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_007);
		mBubbleIcon[8] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_008);
		mBubbleIcon[9] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_009);
		mBubbleIcon[10] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_010);
		mBubbleIcon[11] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_011);
		mBubbleIcon[12] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_012);
		mBubbleIcon[13] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_013);
		mBubbleIcon[14] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_014);
		mBubbleIcon[15] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_015);
		mBubbleIcon[16] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_generic);
		mShadowIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_shadow);
		for (Poi poi : mLayer.mPois) {
			// Degrees become integer microdegrees, as GeoPoint takes them, e.g. lat 48.8584 gives
			// 48858400. The int cast truncates toward zero.
			mGeoPoints.add(new GeoPoint((int) (poi.lat * 1e6), (int) (poi.lng * 1e6)));
		}
	}

	public void startAnimation(String poiId) {
		// Linear search by id that acts on the first match only. An unknown id does nothing.
		for (int i=0; i<mLayer.mPois.size(); i++) {
			if (mLayer.mPois.get(i).id.equals(poiId)) {
				Poi poi = mLayer.mPois.get(i);
				if (Config.SHOW_MAP_BALLOON) {
					createAndDisplayBalloonOverlay(poi, i);
				}
				else {
					startAnimation(i);
				}
	    		break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
	    // ACTION_DOWN shows the tap marker over a hit POI and ACTION_UP hides it. Returning
	    // super's result leaves panning and other gestures to the map.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	Projection pj = mMapView.getProjection();
	    	int eventX = (int) event.getX();
	    	int eventY = (int) event.getY();
	    	int pos = getHitMapLocation(mapView, pj.fromPixels(eventX, eventY));
			if (pos != -1) {
				createAndDisplayTapOverlay(pos);
			}
	    }
	    if (event.getAction() == MotionEvent.ACTION_UP) {
	    	hideTapView();
	    }
	    return super.onTouchEvent(event, mapView);
	}
	
	/**
	 * Returns true only when a marker was hit, so the map stops routing the tap. A miss hides both
	 * this balloon and the zone balloon.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean processed = false;
		int pos = getHitMapLocation(mapView, p);
		if (pos != -1) {
			onTap(pos);
			processed = true;
		}
		else {
			hideBalloon();
		}
		return processed;
	}

	/**
	 * Created with no Looper, so it handles messages on the thread that built the overlay.
	 * START_ANIMATION promotes the pending index to active and asks for a redraw 30 ms later.
	 */
	private Handler mHandler = new Handler() {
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

	/**
	 * Resets the bounce state and starts it one second later. Removing any pending START_ANIMATION
	 * means repeated calls restart the delay and only the last index bounces.
	 */
	public void startAnimation(int index) {
		mJumpCurrent = 0;
		mDirectionUp = true;
		mAnimatedPos = null;
		mStartAnimationIndex = index;
   	    mHandler.removeMessages(START_ANIMATION);
   	    mHandler.sendEmptyMessageDelayed(START_ANIMATION, 1000);
	}

	public void stopAnimation() {
		mAnimationIndex = -1;
		mStartAnimationIndex = -1;
		// The redraw after clearing lets the marker be painted back at rest.
		mHandler.sendEmptyMessageDelayed(REFRESH, 30);
	}

	/**
	 * Returning true asks the MapView to draw again, which keeps the animation running until
	 * mAnimationIndex returns to -1.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		drawMapLocations(canvas, mapView, shadow);
		return mAnimationIndex != -1;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		drawMapLocations(canvas, mapView, shadow);
	}

	/**
	 * Draws a single marker by index with the same bounce logic as one iteration of
	 * drawMapLocations.
	 */
	public void drawItem(int i, Canvas canvas, MapView mapView, boolean shadow) {
		Point screenCoords = new Point();
		Projection projection = mapView.getProjection();
		GeoPoint pt = mGeoPoints.get(i);
		projection.toPixels(pt, screenCoords);
		if (shadow) {
			canvas.drawBitmap(mShadowIcon, screenCoords.x - mShadowIcon.getWidth()/2, screenCoords.y - mShadowIcon.getHeight()/2, null);
		}
		else {
			// Check for animation
			if (mAnimationIndex == i) {
				if (mAnimatedPos == null) {
					mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
				}
				else {
					if (mDirectionUp) {
						// Moves by a quarter of the shadow height per pass, as traced in
						// drawMapLocations.
						mAnimatedPos.y -= mShadowIcon.getHeight()/2/2;
						if (screenCoords.y - mAnimatedPos.y > mShadowIcon.getHeight()/2/2) {
							mDirectionUp = false;
						}
					}
					else {
						mAnimatedPos.y += mShadowIcon.getHeight()/2/2;
						if (screenCoords.y - mAnimatedPos.y <= 0) {
							mDirectionUp = true;
							mJumpCurrent++;
						}
					}
					if (mJumpCurrent >= mJumpCount) {
						stopAnimation();
					}
				}
				mAnimatedPos.x = screenCoords.x;
				try {
					Bitmap icon = getCategoryIcon(mLayer.mPois.get(i));
					canvas.drawBitmap(
							icon,
							mAnimatedPos.x - icon.getWidth()/2,
							mAnimatedPos.y - icon.getHeight()/2,
							null);
				}
				catch (Exception e) { }
			}
			else {
				try {
					Bitmap icon = getCategoryIcon(mLayer.mPois.get(i));
					canvas.drawBitmap(icon, screenCoords.x - icon.getWidth()/2, screenCoords.y - icon.getHeight()/2, null);
				}
				catch (Exception e) { }
			}
		}
	}

	private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {
		Point screenCoords = new Point();
		Projection projection = mapView.getProjection();
		// Draws from last to first so POI 0 ends up on top. The hit test scans from 0 upward, so
		// on overlap the topmost marker wins.
		for (int i=mGeoPoints.size()-1; i>=0; i--) {
			GeoPoint pt = mGeoPoints.get(i);
			projection.toPixels(pt, screenCoords);
			if (shadow) {
				canvas.drawBitmap(mShadowIcon, screenCoords.x - mShadowIcon.getWidth()/2, screenCoords.y - mShadowIcon.getHeight()/2, null);
			}
			else {
				// Check for animation
				if (mAnimationIndex == i) {
					if (mAnimatedPos == null) {
						mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
					}
					else {
						// With a shadow height of 20 the step is 20/2/2 = 5. Going up, the offset
						// becomes 5 (not above 5), then 10, which flips the direction. Going down,
						// it becomes 5, then 0, which flips back and counts one bounce. After
						// three bounces stopAnimation clears the index.
						if (mDirectionUp) {
							mAnimatedPos.y -= mShadowIcon.getHeight()/2/2;
							if (screenCoords.y - mAnimatedPos.y > mShadowIcon.getHeight()/2/2) {
								mDirectionUp = false;
							}
						}
						else {
							mAnimatedPos.y += mShadowIcon.getHeight()/2/2;
							if (screenCoords.y - mAnimatedPos.y <= 0) {
								mDirectionUp = true;
								mJumpCurrent++;
							}
						}
						if (mJumpCurrent >= mJumpCount) {
							stopAnimation();
						}
					}
					// Only y carries the bounce offset. x is taken afresh from the projection each
					// pass.
					mAnimatedPos.x = screenCoords.x;
					try {
						Bitmap icon = getCategoryIcon(mLayer.mPois.get(i));
						canvas.drawBitmap(
								icon,
								mAnimatedPos.x - icon.getWidth()/2,
								mAnimatedPos.y - icon.getHeight()/2,
								null);
					}
					catch (Exception e) { }
				}
				else {
					try {
						Bitmap icon = getCategoryIcon(mLayer.mPois.get(i));
						canvas.drawBitmap(icon, screenCoords.x - icon.getWidth()/2, screenCoords.y - icon.getHeight()/2, null);
					}
					catch (Exception e) { }
				}
			}
		}
	}
	
	private Bitmap getCategoryIcon(Poi poi) {
		// Clamps high categories to the generic slot, e.g. category 20 gives 16.
		int category = poi.category;
		if (category >= mBubbleIcon.length) category = mBubbleIcon.length - 1;
		return mBubbleIcon[category];
	}

	private Drawable getHeaderCategoryIcon(Poi poi) {
		// Copies the icon into a bitmap of full width but only h/2 + h/10 of its height, cutting
		// off the lower part. For example, h = 50 gives 25 + 5 = 30 rows.
		Bitmap bmpSrc = getCategoryIcon(poi);
		Bitmap bmOverlay = Bitmap.createBitmap(
				bmpSrc.getWidth(),
				bmpSrc.getHeight()/2 + bmpSrc.getHeight()/10,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmpSrc, new Matrix(), null);
		return new BitmapDrawable(bmOverlay);
	}

	/**
	 * Returns the first index whose icon-sized box, centred on its projected point, contains the
	 * tap, or -1 if none does.
	 */
	private int getHitMapLocation(MapView mapView, GeoPoint tapPoint) {
		int index = -1;
		RectF hitTestRect = new RectF();
		Point screenCoords = new Point();
		for (int i = 0; i < mGeoPoints.size(); i++) {
			GeoPoint testLocation = mGeoPoints.get(i);
			mapView.getProjection().toPixels(testLocation, screenCoords);
			// The hit box is the icon as drawn, centred on the point. Slot 0's size is used for
			// every category.
			hitTestRect.set(
					- mBubbleIcon[0].getWidth()/2,
					- mBubbleIcon[0].getHeight()/2,
					  mBubbleIcon[0].getWidth()/2,
					  mBubbleIcon[0].getHeight()/2);
			hitTestRect.offset(screenCoords.x, screenCoords.y);
			// Reuses screenCoords for the tap only after the box has been offset, so the marker's
			// pixels are no longer needed.
			mapView.getProjection().toPixels(tapPoint, screenCoords);
			if (hitTestRect.contains(screenCoords.x, screenCoords.y)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * With balloons on, a tap shows the balloon. Otherwise it goes straight to the action dialog.
	 */
	protected boolean onTap(int index) {
		boolean res = false;
		final Poi poi = mLayer.mPois.get(index);
		if (Config.SHOW_MAP_BALLOON) {
			createAndDisplayBalloonOverlay(poi, index);
			res = true;
		}
		else {
			res = onBalloonTap(index);
		}
		return res;
	}

	/**
	 * Only item 0 of the action list opens the POI here, and other items just close the dialog. It
	 * always reports the tap as handled.
	 */
	protected boolean onBalloonTap(int index) {
		final Poi poi = mLayer.mPois.get(index);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(poi.title);
		builder.setIcon(getHeaderCategoryIcon(poi));
		builder.setItems(R.array.map_poi_actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					openPoi(poi.id);
				}
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		return true;
	}

	/**
	 * Requires mContext to be a TourOwnMapActivity with a parent, which starts the detail screen
	 * so the result returns there under SHOW_ON_MAP_POI. The layer id is sent as the tour id.
	 */
	public void openPoi(String poiId)
	{
		Intent intent = new Intent(mContext, PoiDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.POI_ID", poiId);
		((TourOwnMapActivity) mContext).getParent().startActivityForResult(intent, TourTabActivity.SHOW_ON_MAP_POI);
	}

	protected void hideTapView() {
		if (mTapView != null) {
			mTapView.setVisibility(View.GONE);
		}
	}

	/**
	 * The tap marker is created and added to the map once, then only re-anchored on later hits.
	 * MODE_MAP with CENTER pins its centre to the POI's geo point as the map moves. Returns
	 * whether the view was reused.
	 */
	private boolean createAndDisplayTapOverlay(int i) {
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
				mGeoPoints.get(i),
				MapView.LayoutParams.CENTER);

		params.mode = MapView.LayoutParams.MODE_MAP;

		mTapView.setVisibility(View.VISIBLE);

		if (isRecycled) {
			mTapView.setLayoutParams(params);
		}
		else {
			mMapView.addView(mTapView, params);
		}
		return isRecycled;
	}

	protected BalloonOverlayView createBalloonOverlayView() {
		return new BalloonOverlayView(mContext, mBubbleIcon[0].getHeight()/2);
	}

	/**
	 * Static and covers both this class's balloon and ZoneLocationOverlay's, so opening either one
	 * can first hide the other.
	 */
	public static void hideBalloon() {
		try {
			if (mBalloonView != null) {
				mBalloonView.setVisibility(View.GONE);
			}
			if (ZoneLocationOverlay.mBalloonView != null) {
				ZoneLocationOverlay.mBalloonView.setVisibility(View.GONE);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Shows the pressed state of the balloon background on down, clears it on up and then hides
	 * the balloon. Returning true for down keeps the rest of the gesture coming to this view.
	 */
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				View root = (View) v.getParent();
				final View layout = root.findViewById(R.id.balloon_main_layout);
				Drawable d = layout.getBackground();
				boolean res = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					if (d.setState(states)) {
						d.invalidateSelf();
					}
					res = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int[] newStates = new int[] {};
					if (d.setState(newStates)) {
						d.invalidateSelf();
					}
					hideBalloon();
					res = true;
				}
				return res;
			}
		};
	}

	public boolean createAndDisplayBalloonOverlay(final Poi poi, final int i) {
		boolean isRecycled;
		// The first call builds the balloon and wires its touch region. Later calls reuse both.
		if (mBalloonView == null) {
			mBalloonView = createBalloonOverlayView();
			clickRegion = mBalloonView.findViewById(R.id.balloon_inner_layout);
			clickRegion.setOnTouchListener(createBalloonTouchListener());
			isRecycled = false;
		}
		else {
			isRecycled = true;
		}

		// Rebound on every call so the action button acts on the POI shown last.
		mBalloonView.getActionButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(i);
				hideBalloon();
			}
		});

		mBalloonView.setVisibility(View.GONE);
		// Hides any visible balloon, including the zone one, before the text and position change.
		hideBalloon();
		mBalloonView.setData(poi.title, poi.subtitle);
		clickRegion.requestLayout();
		mBalloonView.invalidate();

		// BOTTOM_CENTER puts the balloon's bottom edge on the point, so it sits above the marker
		// and moves with the map in MODE_MAP.
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				mGeoPoints.get(i),
				MapView.LayoutParams.BOTTOM_CENTER);

		params.mode = MapView.LayoutParams.MODE_MAP;

		mBalloonView.setVisibility(View.VISIBLE);

		if (isRecycled) {
			mBalloonView.setLayoutParams(params);
		}
		else {
			mMapView.addView(mBalloonView, params);
		}
		return isRecycled;
	}

}
