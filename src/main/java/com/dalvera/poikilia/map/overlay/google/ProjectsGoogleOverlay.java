/*
 * Draws one bubble marker per project from LayersTree on a Google map, and turns taps on those
 * markers into a tap marker, an info balloon or opening the project. sortStops builds mIndexes
 * sorted by latitude, and every drawing, hit test and balloon call uses positions in that sorted
 * array. A Handler drives a short bounce animation: startAnimation queues START_ANIMATION, which
 * sets mAnimationIndex, and each draw moves the marker until stopAnimation clears it. The balloon
 * view is static and shared, and hideBalloon also hides the one held by ToursOverlay.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.LayersTree;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.model.Project;

import java.util.Iterator;
import java.util.List;

public class ProjectsGoogleOverlay extends Overlay {
	/**
	 * Shared across instances; the constructor resets it to null so the next balloon call builds a
	 * fresh view.
	 */
	public static BalloonOverlayView mBalloonView;
	private static View clickRegion;
	/**
	 * Projects sorted by ascending latitude; stays null when a zone id is given or no project list
	 * exists.
	 */
	public Entry[] mIndexes;
	private MapView mMapView;
	private Context mContext;
	private Bitmap mBubbleIcon, mShadowIcon;
	private ImageView mTapView;
	/**
	 * Sorted index of the bouncing marker, or -1 when none is animating; mStartAnimationIndex
	 * holds a pending index during the one-second delay.
	 */
	private int mAnimationIndex = -1;
	private int mStartAnimationIndex = -1;
	private int mJumpCount = 3;
	private int mJumpCurrent = 0;
	private boolean mDirectionUp = false;
	/**
	 * Screen position of the bouncing marker, taken from the marker's projected point on the first
	 * animated frame.
	 */
	private Point mAnimatedPos;
	private static final int REFRESH = 1;
	private static final int START_ANIMATION = 2;

	/**
	 * REFRESH asks the map for a redraw; START_ANIMATION promotes the pending index and schedules
	 * a redraw 30 ms later so the first bounce frame is drawn.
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
			}
		}
	};
	
	/**
	 * One project with its original list position, map point and the latitude used as the sort
	 * key.
	 */
	private class Entry {
		int index;
		Project project;
		GeoPoint geoPoint;
		double y;
	}

	public ProjectsGoogleOverlay(Context ctx, MapView mapView, String zoneid) {
		mContext = ctx;
		mMapView = mapView;
		mBalloonView = null;
		
		// Both bitmaps are decoded once; marker drawing and hit boxes use the bubble size, bounce
		// steps use the shadow size.
		mBubbleIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tour_drop);
		mShadowIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.poi_drop_shadow);
		
		sortStops(zoneid);
	}

	public void sortStops (String zoneid) {
		if (zoneid != null) {
			mIndexes = null;
		} else {
			List<Project> list = LayersTree.getProjects();
			if (list != null) {
				mIndexes = new Entry[list.size()];
				Iterator<Project> iterator = list.iterator();
				int i = 0;
				int index = 0;
				while (iterator.hasNext()) {
					Project project = iterator.next();
					mIndexes[i] = new Entry();
					mIndexes[i].index = index;
					mIndexes[i].project = project;
					// Latitude is kept as the sort key; GeoPoint takes microdegrees, so 12.5
					// degrees becomes 12500000.
					mIndexes[i].y = project.lat;
					mIndexes[i++].geoPoint = new GeoPoint((int)
							(project.lat * 1E6),
							(int)(project.lng * 1E6));
					index++;
				}
				// Bubble sort by ascending latitude: each pass floats the lowest remaining value
				// down to position x-1, so latitudes 40, 10, 25 end as 10, 25, 40.
				int n = mIndexes.length;
				for (int x = 1; x < n; x++) {
					for (int y = n - 1; y >= x; y--) {
						if (mIndexes[y] == null || mIndexes[y - 1].y > mIndexes[y].y) {
							Entry t = mIndexes[y - 1];
							mIndexes[y - 1] = mIndexes[y];
							mIndexes[y] = t;
						}
					}
				}
			}
		}
	}

	/**
	 * Only the first entry whose project id matches is used; with balloons enabled it opens the
	 * balloon instead of bouncing the marker.
	 */
	public void startAnimation(String id) {
		for (int i = 0; i < mIndexes.length; i++) {
			if (!mIndexes[i].project.id.equals(id))
				continue;
			
			Project project = mIndexes[i].project;
			if (Config.SHOW_MAP_BALLOON == true) {
				createAndDisplayBalloonOverlay(project, i);
			} else {
				startAnimation(i);
			}

			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView)
	{
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// convert the touched pixel to a map point and show the tap marker on a hit
			Projection projection = mMapView.getProjection();
			int x = (int) e.getX();
			int y = (int) e.getY();
			GeoPoint tapPoint = projection.fromPixels(x, y);
			int index = getHitMapLocation(mapView, tapPoint);
			if (index != -1) {
				createAndDisplayTapOverlay(index);
			}
		}
		// Lifting the finger removes the tap marker; the event is still passed to the base
		// Overlay.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			hideTapView();
		}

		return super.onTouchEvent(e, mapView);
	}

	/**
	 * A hit on a marker is consumed; a miss closes any open balloon and returns false so other
	 * overlays may handle the tap.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean ret = false;
		int index = getHitMapLocation(mapView, p);
		if (index != -1) {
			onTap(index);
			ret = true;
		} else {
			hideBalloon();
		}

		return ret;
	}

	/**
	 * Resets the bounce state and delays the start by one second through the handler.
	 */
	public void startAnimation(int index) {
		mJumpCurrent = 0;
		mDirectionUp = true;
		mAnimatedPos = null;
		mStartAnimationIndex = index;
		mHandler.sendEmptyMessageDelayed(START_ANIMATION, 1000);
	}

	public void stopAnimation() {
		mAnimationIndex = -1;
		mStartAnimationIndex = -1;
		// Schedules one more redraw so the marker is painted back at its rest position.
		mHandler.sendEmptyMessageDelayed(REFRESH, 30);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		drawMapLocations(canvas, mapView, shadow);

		// Returning true while a marker bounces asks the map to draw again at once, which drives
		// the animation frames.
		return (mAnimationIndex != -1);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		drawMapLocations(canvas, mapView, shadow);
	}

	//-- Draw all markers on the map --//
	private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {
		if (mIndexes == null) {
			return;
		}
	
		Point screenCoords;
		int x, y;
	
		screenCoords = new Point();
		Projection projection = mapView.getProjection();
		// Walking from the end draws northern markers first, so southern ones overlap them; the
		// hit test runs the other way to pick the marker drawn on top.
		for (int i = mIndexes.length - 1; i >= 0; i--) {
			GeoPoint p = mIndexes[i].geoPoint;
			projection.toPixels(p, screenCoords);
			// convert GPS coordinate to screen pixel (x, y)
			if (shadow) {
				x = -mShadowIcon.getWidth() / 2;
				y = -mShadowIcon.getHeight() / 2;
				canvas.drawBitmap(mShadowIcon, screenCoords.x + x, screenCoords.y + y, null);
			} else {
				if (mAnimationIndex == i) {
					if (mAnimatedPos == null) {
						mAnimatedPos = new Point(screenCoords.x, screenCoords.y);
					} else {
						if (mDirectionUp) {
							// Each frame moves a quarter of the shadow height: with a 20 px shadow
							// the step is 5 px, so the marker rises 10 px over two frames, turns,
							// falls back over two more and counts one jump.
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
	
						// After mJumpCount (3) full jumps the animation ends and later frames draw
						// the marker at rest.
						if (mJumpCurrent >= mJumpCount) {
							stopAnimation();
						}
					}
					x = screenCoords.x;
					y = mAnimatedPos.y;
					mAnimatedPos.x = x;
					try {
						Bitmap animatedImg = mBubbleIcon;
						canvas.drawBitmap(animatedImg, x - animatedImg.getWidth() / 2,
								y - animatedImg.getHeight() / 2, null);
					} catch (Exception e) { };
				} else {
					try {
						// draw static image centred on the GPS coordinates
						Bitmap mapIcon = mBubbleIcon;
						canvas.drawBitmap(mapIcon, screenCoords.x - mapIcon.getWidth() / 2,
								screenCoords.y - mapIcon.getHeight() / 2, null);
					} catch (Exception e) { };
				}
			}
		}
	}
	
	//-- Get the icon that was tapped --//
	private int getHitMapLocation(MapView mapView, GeoPoint tapPoint) {
		// linear search through the array
		if (mIndexes != null) {
			RectF hitTestRect = new RectF();
			Point screenCoords = new Point();
			// Index 0 is the southernmost marker, the last one drawn, so where boxes overlap the
			// marker on top wins.
			for (int i = 0; i < mIndexes.length; i++) {
				GeoPoint testLocation = mIndexes[i].geoPoint;
				mapView.getProjection().toPixels(testLocation, screenCoords);
				// The hit box is one icon, centred on the point as the marker is drawn.
				hitTestRect.set(-mBubbleIcon.getWidth() / 2, 
						-mBubbleIcon.getHeight() / 2, 
						mBubbleIcon.getWidth() / 2, 
						mBubbleIcon.getHeight() / 2);
				hitTestRect.offset(screenCoords.x, screenCoords.y);
				// Reuses screenCoords for the tap's pixel position once the box has been placed.
				mapView.getProjection().toPixels(tapPoint, screenCoords);
				if (hitTestRect.contains(screenCoords.x, screenCoords.y)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	//-- Action to be performed if an icon was tapped --//
	protected boolean onTap(int index) {
		Project project = mIndexes[index].project;
		boolean handled;
		// With balloons on, a tap only shows the balloon; otherwise the project opens straight
		// away.
		if (Config.SHOW_MAP_BALLOON == true) {
			createAndDisplayBalloonOverlay(project, index);
			handled = true;
		} else {
			handled = onBalloonTap(index);
		}
	
		return handled;
	}
	
	//-- Action to be performed if a tour OR it's footer was tapped --//
	protected boolean onBalloonTap(int index) {
		Project project = mIndexes[index].project;
		openProject(project);
	
		return true;
	}
	
	//-- Called when Balloon tapped --//
	public void openProject(Project project) {
		// Only a RootActivity can open a project; any other context makes this do nothing.
		if (mContext instanceof RootActivity) {
			((RootActivity)mContext).openProject(project.id);
		}
	}
	
	//-- Hide the little "tap down" icon --//
	public void hideTapView() {
		if (mTapView != null) {
			mTapView.setVisibility(View.GONE);
		}
	}
	
	//-- Show the little "tap down" icon --//
	private boolean createAndDisplayTapOverlay(int index) {
		boolean isRecycled;
		// One ImageView is created lazily and added to the map once; later taps just move it with
		// new layout params.
		if (mTapView == null) {
			mTapView = new ImageView(mContext);
			mTapView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_map_tap));
			isRecycled = false;
		} else {
			isRecycled = true;
		}
	
		// align center
		MapView.LayoutParams mapParams = 
			new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					mIndexes[index].geoPoint,
					MapView.LayoutParams.CENTER);
	
		// MODE_MAP pins the view to the geo point so it moves with the map.
		mapParams.mode = MapView.LayoutParams.MODE_MAP;
	
		mTapView.setVisibility(View.VISIBLE);
		if (isRecycled) {
			mTapView.setLayoutParams(mapParams);
		} else {
			mMapView.addView(mTapView, mapParams);
		}
	
		return isRecycled;
	}
	
	//-- Balloon creation and management --//
	
	protected BalloonOverlayView createBalloonOverlayView() {
		return new BalloonOverlayView(mContext, mBubbleIcon.getHeight() / 2);
	}
	
	/**
	 * Static so both overlays can close balloons; any exception is only printed.
	 */
	public static void hideBalloon() {
		try {
			if (mBalloonView != null) {
				mBalloonView.setVisibility(View.GONE);
			}
			if (ToursOverlay.mBalloonView != null) {
				ToursOverlay.mBalloonView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
	
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pressed look is drawn on the background of balloon_main_layout, a view found
				// through the parent of the touched region.
				View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
				Drawable d = l.getBackground();
	
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					
					// setState returns true only when the drawable's look changed, so it is
					// redrawn just then.
					if (d.setState(states)) {
						d.invalidateSelf();
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int newStates[] = {};
					if (d.setState(newStates)) {
						d.invalidateSelf();
					}
					// Lifting the finger clears the pressed state and closes the balloon.
					hideBalloon();
					return true;
				} else {
					return false;
				}
			}
		};
	}
	
	public boolean createAndDisplayBalloonOverlay(Project project, int index) {
		boolean isRecycled;
		// The balloon and its touch region are built once per shared view, and the touch listener
		// is attached only then.
		if (mBalloonView == null) {
			mBalloonView = createBalloonOverlayView();
			clickRegion = mBalloonView.findViewById(R.id.balloon_inner_layout);
			clickRegion.setOnTouchListener(createBalloonTouchListener());
			isRecycled = false;
		} else {
			isRecycled = true;
		}
	
		// The click listener is replaced on every call so the action button opens the project at
		// this index.
		mBalloonView.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index);
				hideBalloon();
			}
		});	
	
		mBalloonView.setVisibility(View.GONE);
	
		// Both balloons are hidden before new data is set; this one is shown again below at the
		// new point.
		hideBalloon();
		// The plural form and the number both come from project.layers.
		String layerCount = mContext.getResources().getQuantityString(R.plurals.project_count, project.layers, project.layers);
		mBalloonView.setData(project.title, layerCount);		
		clickRegion.requestLayout();
		mBalloonView.invalidate();
	
		// BOTTOM_CENTER puts the balloon's bottom edge on the marker's point.
		MapView.LayoutParams mapParams =
			new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					mIndexes[index].geoPoint,
					MapView.LayoutParams.BOTTOM_CENTER);
	
		mapParams.mode = MapView.LayoutParams.MODE_MAP;
		mBalloonView.setVisibility(View.VISIBLE);
		if (isRecycled) {
			mBalloonView.setLayoutParams(mapParams);
		} else {
			mMapView.addView(mBalloonView, mapParams);
		}
	
		// True when an existing balloon view was moved rather than added to the map.
		return isRecycled;
	}
}
