/*
 * Draws every POI of a layer as a category icon over a shadow on the app's MapView, finds which
 * icon a touch lands on, and answers a tap with either a balloon view or an action dialog, as
 * Config.SHOW_MAP_BALLOON decides. mGeoPoints is filled in the constructor in the order of
 * layer.mPois, so one index names the same POI in both lists. A bounce animation runs through a
 * Handler: startAnimation queues START_ANIMATION, then each draw pass moves the chosen icon one
 * step and queues the next REFRESH until the bounces run out. The balloon view is static, and
 * hideBalloon also hides ZoneLocationOverlay's balloon.
 */
package com.dalvera.poikilia.map.overlay.poi;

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
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.PoiDetailActivity;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.TourOwnMapActivity;
import com.dalvera.poikilia.TourTabActivity;
import com.dalvera.poikilia.map.MapView;
import com.dalvera.poikilia.map.overlay.google.BalloonOverlayView;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Poi;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PoiLocationOverlay extends Overlay
{
	private Context mContext;
	private MapView mMapView;
	/**
	 * Static, so all instances share one balloon view.
	 */
	public static BalloonOverlayView mBalloonView;
	private static View clickRegion;
	private ImageView mTapView;
	/**
	 * Slots 0 to 15 hold category icons and slot 16 a generic one, which getCategoryIcon returns
	 * for category 16 and above.
	 */
	private Bitmap[] mBubbleIcon = new Bitmap[17];
	private Bitmap mShadowIcon;
	/**
	 * Index-aligned with mLayer.mPois and built once in the constructor; drawing and hit tests
	 * loop over this list, so POIs added to the layer later are neither drawn nor hit.
	 */
	public List<GeoPoint> mGeoPoints = new ArrayList<GeoPoint>();
	/**
	 * Last touch position after fromMapPixels; getHitMapLocation reads it, so it must be set
	 * before each hit test.
	 */
	private final Point mTouchScreenPoint = new Point();
	/**
	 * Icon position during a bounce; null makes the next draw of the animated POI take its current
	 * screen point as the anchor.
	 */
	private Point mAnimatedPos;
	/**
	 * Index of the POI now bouncing, or -1 when none is.
	 */
	private int mAnimationIndex = -1;
	/**
	 * Index waiting for START_ANIMATION to make it active, or -1.
	 */
	private int mStartAnimationIndex = -1;
	/**
	 * Number of full bounces before stopAnimation is called; mJumpCurrent counts finished ones and
	 * mDirectionUp gives the current leg.
	 */
	private int mJumpCount = 3;
	private int mJumpCurrent = 0;
	private boolean mDirectionUp = false;

	private static final int REFRESH = 1;
	private static final int START_ANIMATION = 2;

	/**
	 * Created with no Looper, so it runs on the thread that constructs the overlay. REFRESH only
	 * asks the map to redraw; START_ANIMATION turns the pending index into the active one and asks
	 * for the first frame.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case REFRESH:
				mMapView.postInvalidate();
				break;
			case START_ANIMATION:
				mAnimationIndex = mStartAnimationIndex;
				mStartAnimationIndex = -1;
				// A 1 ms delay gets the first frame drawn almost at once; that frame records the
				// anchor.
				queueNextRefresh(1);
				break;
			}
		}
	};

	private Layer mLayer;

	/**
	 * Looks for the first POI whose id equals poiId; with no match nothing happens. With balloons
	 * enabled the balloon is shown instead of a bounce.
	 */
	public void startAnimation(String poiId) {
		for (int i = 0; i < mLayer.mPois.size(); i++) {
			if (mLayer.mPois.get(i).id.equals(poiId)) {
				final Poi poi = mLayer.mPois.get(i);
				if (Config.SHOW_MAP_BALLOON) {
					createAndDisplayBalloonOverlay(poi, i);
				} else {
					startAnimation(i);
				}
				break;
			}
		}
	}

	public PoiLocationOverlay(Context context, MapView mapView, Layer layer)
	{
		super(context);
		// initialize the location icon bitmap for further use
		mContext = context;
		mLayer = layer;
		mMapView = mapView;
		// Clears the shared balloon, so a view built for an earlier instance is dropped and the
		// next balloon request builds and adds a fresh one to this map.
		mBalloonView = null;

		// The order of these resources fixes which icon each category number gets in
		// getCategoryIcon.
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

		// Same microdegree conversion: 37.9838 degrees becomes 37983800.
		for (Poi poi : mLayer.mPois) {
			mGeoPoints.add(new GeoPoint(
					(int) (poi.lat * 1E6),
					(int) (poi.lng * 1E6)));
		}
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		// A press shows the tap marker over a hit icon and a release hides it; the event always
		// goes on to the superclass, so these steps do not consume it.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			final MapView.Projection pj = mapView.getProjection();
			final int eventX = (int) event.getX();
			final int eventY = (int) event.getY();

			// Fills mTouchScreenPoint so getHitMapLocation can test it against the toPixels
			// positions of the icons.
			pj.fromMapPixels(eventX, eventY, mTouchScreenPoint);

			// check if we click on the location marker bubble
			final int pos = getHitMapLocation(mapView);

			// if a marker is hit, show the tap indicator on it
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
	 * A hit opens the balloon or dialog and consumes the tap; a miss hides any balloon and returns
	 * false so the map can handle the tap.
	 */
	public boolean onSingleTapUp(MotionEvent event, MapView mapView)
	{
		final MapView.Projection pj = mapView.getProjection();
		final int eventX = (int) event.getX();
		final int eventY = (int) event.getY();
		pj.fromMapPixels(eventX, eventY, mTouchScreenPoint);
		final int pos = getHitMapLocation(mapView);
		boolean ret = false;
		if (pos != -1)
		{
			onTap(pos);
			ret = true;
		} else {
			hideBalloon();
		}
		return ret;
	}

	/**
	 * Resets the bounce state and arms it one second later through START_ANIMATION; mAnimatedPos
	 * is set to null so the first frame takes a new anchor.
	 */
	public void startAnimation(int index) {
		mJumpCurrent = 0;
		mDirectionUp = true;
		mAnimatedPos = null;
		mStartAnimationIndex = index;
		mHandler.sendEmptyMessageDelayed(START_ANIMATION, 1000);
	}

	/**
	 * Clearing both indices makes the next draw put the icon back at rest, and the refresh 30 ms
	 * later triggers that draw.
	 */
	public void stopAnimation() {
		mAnimationIndex = -1;
		mStartAnimationIndex = -1;
		mHandler.sendEmptyMessageDelayed(REFRESH, 30);
	}

	/**
	 * Dropping queued REFRESH messages first keeps at most one pending, so overlapping requests do
	 * not pile up redraws; the message just obtained is not queued yet and survives the removal.
	 */
	private void queueNextRefresh(long delay) {
		Message msg = mHandler.obtainMessage(REFRESH);
		mHandler.removeMessages(REFRESH);
		mHandler.sendMessageDelayed(msg, delay);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		drawMapLocations(canvas, mapView, shadow);
	}

	/**
	 * Draws one POI with the same shadow, icon and bounce step as one pass of the loop in
	 * drawMapLocations.
	 */
	public void drawItem(int i, Canvas canvas, MapView mapView, boolean shadow)
	{
		if (!shadow)
		{
			final Point screenCoords = new Point();
			final MapView.Projection projection = mapView.getProjection();

			final GeoPoint pt = mGeoPoints.get(i);

			projection.toPixels(pt, screenCoords);

			try {
				final Bitmap icon = getCategoryIcon(mLayer.mPois.get(i));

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
							if (screenCoords.y - mAnimatedPos.y > mShadowIcon.getHeight() / 2 / 2) {
								mDirectionUp = false;
							}
						} else {
							mAnimatedPos.y += mShadowIcon.getHeight() / 2 / 2;
							if (screenCoords.y - mAnimatedPos.y <= 0) {
								mDirectionUp = true;
								mJumpCurrent++;
							}
						}

						if (mJumpCurrent >= mJumpCount) {
							stopAnimation();
						} else
						{
							queueNextRefresh(200);
						}
					}
					mAnimatedPos.x = screenCoords.x;

					canvas.drawBitmap(
							icon,
							mAnimatedPos.x - icon.getWidth() / 2,
							mAnimatedPos.y - icon.getHeight() / 2,
							null);
				} else {
					canvas.drawBitmap(
							icon,
							screenCoords.x - icon.getWidth() / 2,
							screenCoords.y - icon.getHeight() / 2,
							null);
				}
			} catch (Exception e) {
				// Sometimes drawing can fail, swallow this
				// exception so that we don't crash.
			}
		}
	}

	public void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (!shadow)
		{
			final Point screenCoords = new Point();
			final MapView.Projection projection = mapView.getProjection();

			// Walks backwards so lower indices are drawn last and end up on top; getHitMapLocation
			// scans forwards, so on overlap a tap goes to the icon drawn on top.
			for (int i = mGeoPoints.size() - 1; i >= 0; i--) {
				final GeoPoint pt = mGeoPoints.get(i);

				projection.toPixels(pt, screenCoords);

				try {
					final Bitmap icon = getCategoryIcon(mLayer.mPois.get(i));

					canvas.drawBitmap(
							mShadowIcon,
							screenCoords.x - mShadowIcon.getWidth() / 2,
							screenCoords.y - mShadowIcon.getHeight() / 2,
							null);

					if (mAnimationIndex == i) {
						// The first frame records the anchor and queues the next one.
						if (mAnimatedPos == null) {
							mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
							queueNextRefresh(200);
						} else {
							// Each step is a quarter of the shadow height by integer division.
							// With a 40 px shadow the step is 10: the anchor frame has offset 0,
							// then up to 10, up to 20 which exceeds 10 and turns it down, down to
							// 10, down to 0 which turns it up and counts one bounce. A bounce thus
							// takes four frames 200 ms apart, and three bounces end it.
							if (mDirectionUp) {
								mAnimatedPos.y -= mShadowIcon.getHeight() / 2 / 2;
								if (screenCoords.y - mAnimatedPos.y > mShadowIcon.getHeight() / 2 / 2) {
									mDirectionUp = false;
								}
							} else {
								mAnimatedPos.y += mShadowIcon.getHeight() / 2 / 2;
								if (screenCoords.y - mAnimatedPos.y <= 0) {
									mDirectionUp = true;
									mJumpCurrent++;
								}
							}

							// The frame that reaches the count has offset 0, so the icon stops at
							// its resting place; before that, the next frame is queued.
							if (mJumpCurrent >= mJumpCount) {
								stopAnimation();
							} else
							{
								queueNextRefresh(200);
							}
						}
						// Only y is animated; x follows the live point so a horizontal pan keeps
						// the icon over its POI.
						mAnimatedPos.x = screenCoords.x;

						canvas.drawBitmap(
								icon,
								mAnimatedPos.x - icon.getWidth() / 2,
								mAnimatedPos.y - icon.getHeight() / 2,
								null);
					} else {
						canvas.drawBitmap(
								icon,
								screenCoords.x - icon.getWidth() / 2,
								screenCoords.y - icon.getHeight() / 2,
								null);
					}
				} catch (Exception e) {
					// Sometimes drawing can fail, swallow this
					// exception so that we don't crash.
				}
			}
		}
	}

	/**
	 * Clamps only at the top: with 17 slots, category 20 gets slot 16, the generic icon.
	 */
	private Bitmap getCategoryIcon(Poi poi) {
		int category = poi.category;
		if (category >= mBubbleIcon.length) {
			category = mBubbleIcon.length -1;
		}
		return mBubbleIcon[category];
	}

	/**
	 * Keeps the top part of the icon for the dialog header: the new bitmap is h/2 + h/10 high, so
	 * a 60 px icon yields 36 rows and the rest of the drawn bitmap falls outside the canvas.
	 */
	private Drawable getHeaderCategoryIcon(Poi poi) {
		Bitmap bmpSrc = getCategoryIcon(poi);
		Bitmap bmOverlay = Bitmap.createBitmap(bmpSrc.getWidth(),
				bmpSrc.getHeight() / 2 + bmpSrc.getHeight() / 10, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmpSrc, new Matrix(), null);
		return new BitmapDrawable(bmOverlay);
	}

	/**
	 * Returns the first index whose icon box contains mTouchScreenPoint, or -1 if none does.
	 */
	private int getHitMapLocation(MapView mapView)
	{
		int index = -1;
		RectF hitTestRect = new RectF();
		Point screenCoords = new Point();
		for (int i = 0; i < mGeoPoints.size(); i++)
		{
			final GeoPoint testLocation = mGeoPoints.get(i);
			mapView.getProjection().toPixels(testLocation, screenCoords);
			// The box is icon 0 as drawn, centred on the point. For a 40x60 icon at (200,300) that
			// is x 180..220 and y 270..330. Icon 0's size is used for every category.
			hitTestRect.set(
					-mBubbleIcon[0].getWidth() / 2,
					-mBubbleIcon[0].getHeight() / 2,
					mBubbleIcon[0].getWidth() / 2,
					mBubbleIcon[0].getHeight() / 2);
			hitTestRect.offset(screenCoords.x, screenCoords.y);

			if (hitTestRect.contains(mTouchScreenPoint.x, mTouchScreenPoint.y))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * With balloons on, the balloon is shown and the tap counts as handled; otherwise the action
	 * dialog opens at once.
	 */
	protected boolean onTap(final int index)
	{
		final Poi poi = mLayer.mPois.get(index);
		boolean ret = true;
		if (Config.SHOW_MAP_BALLOON) {
			createAndDisplayBalloonOverlay(poi, index);
		} else {
			ret = onBalloonTap(index);
		}
		return ret;
	}

	/**
	 * The dialog is headed by the POI title and the top part of its icon; only row 0 of
	 * map_poi_actions, which opens the detail screen, has an action.
	 */
	protected boolean onBalloonTap(final int index) {
		final Poi poi = mLayer.mPois.get(index);

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(poi.title);
		builder.setIcon(getHeaderCategoryIcon(poi));
		builder.setItems(R.array.map_poi_actions, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				if (which == 0)
				{
					openPoi(poi.id);
				}
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.dismiss), new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
		return true;
	}

	/**
	 * mContext must be a TourOwnMapActivity with a parent activity, which
	 * starts the screen with request code SHOW_ON_MAP_POI.
	 */
	public void openPoi(final String poiId) {
		final Intent intent = new Intent(mContext, PoiDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		intent.putExtra("com.dalvera.poikilia.POI_ID", poiId);
		((TourOwnMapActivity) mContext).getParent().startActivityForResult(intent, TourTabActivity.SHOW_ON_MAP_POI);
	}

	/**
	 * Hides the view without removing it, so createAndDisplayTapOverlay can reuse it.
	 */
	protected void hideTapView() {
		if (mTapView != null)
		{
			mTapView.setVisibility(View.GONE);
		}
	}

	/**
	 * The tap marker is built and added to mMapView on first use and later only moved through new
	 * layout params; the return value tells whether it was reused.
	 */
	private boolean createAndDisplayTapOverlay(final int index)
	{
		boolean isRecycled;
		if (mTapView == null)
		{
			mTapView = new ImageView(mContext);
			mTapView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_map_tap));
			isRecycled = false;
		}
		else
		{
			isRecycled = true;
		}

		// alignment 5: centered on the point
		final MapView.LayoutParams params = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				mGeoPoints.get(index),
				5,
				0,
				0);

		mTapView.setVisibility(View.VISIBLE);

		if (isRecycled)
		{
			mTapView.setLayoutParams(params);
		}
		else
		{
			mMapView.addView(mTapView, params);
		}
		return isRecycled;
	}

	/**
	 * Override this method to use a custom BalloonOverlayView.
	 *
	 * @return A BalloonOverlayView or one of its descendants
	 */
	protected BalloonOverlayView createBalloonOverlayView()
	{
		return new BalloonOverlayView(
				mContext,
				mBubbleIcon[0].getHeight() / 2);
	}

	/**
	 * Hides the balloons of both this overlay and ZoneLocationOverlay, leaving them attached, and
	 * ignores any exception on the way.
	 */
	public static void hideBalloon()
	{
		try {
			if (mBalloonView != null)
			{
				mBalloonView.setVisibility(View.GONE);
			}
			if (ZoneLocationOverlay.mBalloonView != null) {
				ZoneLocationOverlay.mBalloonView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// failures while hiding the balloons are ignored
		}
	}

	/**
	 * The pressed look comes from the background of balloon_main_layout, found through the touched
	 * view's parent on each event. Down sets the pressed state, up clears it and hides the
	 * balloon; both are consumed, other actions are not.
	 */
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				View l = ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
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
				} else
				{
					return false;
				}

			}
		};
	}

	/**
	 * Creates the balloon view if needed and shows it above the given POI.
	 *
	 */
	public boolean createAndDisplayBalloonOverlay(final Poi poi, final int index)
	{
		// Reuses the one static balloon if present; otherwise builds it, wires its inner layout
		// for touches and later adds it to the map. Returns whether it was reused.
		boolean isRecycled;
		if (mBalloonView == null)
		{
			mBalloonView = createBalloonOverlayView();
			clickRegion = mBalloonView.findViewById(R.id.balloon_inner_layout);
			clickRegion.setOnTouchListener(createBalloonTouchListener());
			isRecycled = false;
		}
		else
		{
			isRecycled = true;
		}

		// Replaced on every call so the button acts on the POI index passed now, not an earlier
		// one.
		mBalloonView.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index);
				hideBalloon();
			}
		});

		mBalloonView.setVisibility(View.GONE);
		// Also hides ZoneLocationOverlay's balloon, so only this one shows once it is made
		// visible.
		hideBalloon();

		mBalloonView.setData(poi.title, poi.subtitle);

		// The new title and subtitle can change the balloon's size, so layout is redone before it
		// is placed.
		clickRegion.requestLayout();
		mBalloonView.invalidate();

		// alignment 8: bottom centered on the point
		MapView.LayoutParams params = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				mGeoPoints.get(index),
				8,
				0,
				0);

		mBalloonView.setVisibility(View.VISIBLE);

		if (isRecycled)
		{
			// A reused view is already a child of the map and only needs the new anchor.
			mBalloonView.setLayoutParams(params);
		}
		else
		{
			mMapView.addView(mBalloonView, params);
		}
		return isRecycled;
	}
}
