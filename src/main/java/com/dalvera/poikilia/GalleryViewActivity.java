/*
 * Shows one photo at a time from the shared list TourPicturesActivity.mImageList, starting at the
 * position given in the intent or restored from saved state. setImage records the position,
 * cancels a running load, updates the title and starts a LoadPhotoTask, which caches and decodes
 * the image off the UI thread and falls back to a placeholder. Touches on the body view go through
 * a GestureDetector for panning, double-tap zoom, taps and horizontal flings, while a two-finger
 * pinch scales from the scale the image had when the second finger went down. The arrows, title
 * and zoom buttons fade out 2000 ms after the last navigation or touch; onDestroy removes that
 * pending hide and cancels the load.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.dalvera.poikilia.media.GetterHandler;
import com.dalvera.poikilia.media.ImageViewTouch;
import com.dalvera.poikilia.media.RotateBitmap;

public class GalleryViewActivity extends NoSearchActivity implements View.OnClickListener {

	/**
	 * Key for the zero-based index into the image list, used both as an intent extra and in saved
	 * state.
	 */
	private static final String EXTRA_POS = "com.dalvera.poikilia.currentPos";
	private static final String EXTRA_TITLE = "com.dalvera.poikilia.title";

	private TextView mTitleView;

	private View mNextImageView;
	private View mPrevImageView;

	private ZoomButtonsController mZoomButtonsController;
	ImageViewTouch mImageView;

	private ProgressBar mProgressBar;

	/**
	 * The current photo load, kept so that setImage and onDestroy can cancel it.
	 */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Hide animations fade from opaque to clear and show animations the reverse; their 500 ms
	 * duration is set before each use.
	 */
	private final Animation mHideNextImageViewAnimation = new AlphaAnimation(1F, 0F);
	private final Animation mHidePrevImageViewAnimation = new AlphaAnimation(1F, 0F);
	private final Animation mShowNextImageViewAnimation = new AlphaAnimation(0F, 1F);
	private final Animation mShowPrevImageViewAnimation = new AlphaAnimation(0F, 1F);
	private int mCurrentPosition = 0;

	/**
	 * Scale of the image when the second finger went down; a pinch multiplies it by the spacing
	 * ratio.
	 */
	private float mOldScale = 1f;

	static final int NONE = 0;
	static final int ZOOM = 1;

	int mode = NONE;
	// Remember some things for zooming
	PointF mid = new PointF();
	/**
	 * Finger spacing at the start of a pinch, the divisor for every later spacing.
	 */
	float oldDist = 1f;

	float oldDelta = 1f;

	/**
	 * Stays null when onCreate finishes early, which is why onTouchEvent checks it.
	 */
	GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the shared list there is nothing to show, so the activity finishes before any
		// view is inflated.
		if (TourPicturesActivity.mImageList == null) {
			finish();
		} else {
			setContentView(R.layout.view_image);
			mImageView = (ImageViewTouch) findViewById(R.id.image_view);
			mImageView.setVisibility(View.VISIBLE);
			// Creates mZoomButtonsController, which updateZoomButtonsEnabled needs, so it must
			// come first.
			setupOnScreenControls();

			updateZoomButtonsEnabled();

			getCurrentPhoto(savedInstanceState);
		}
	}

	/**
	 * Saved state wins over the intent extras, so after a restart the photo browsed to is shown
	 * rather than the one launched with; with neither bundle nothing loads.
	 */
	public void getCurrentPhoto(Bundle savedInstanceState) {

		final Intent intent = getIntent();
		Bundle extra = null;

		if (savedInstanceState != null) {
			extra = savedInstanceState;
		} else {
			extra = intent.getExtras();
		}

		if (extra != null) {
			setImage(extra.getInt(EXTRA_POS), false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_POS, mCurrentPosition);
	}

	/**
	 * Zoom in is enabled below mMaxZoom and zoom out above 1, so at scale 1 only zoom in is
	 * offered.
	 */
	private void updateZoomButtonsEnabled() {
		final ImageViewTouch imageView = mImageView;
		final float scale = imageView.getScale();

		mZoomButtonsController.setZoomInEnabled(scale < imageView.mMaxZoom);
		mZoomButtonsController.setZoomOutEnabled(scale > 1f);
	}

	public boolean canZoomIn() {
		final ImageViewTouch imageView = mImageView;
		final float scale = imageView.getScale();

		return scale < imageView.mMaxZoom;
	}

	public boolean canZoomOut() {
		final ImageViewTouch imageView = mImageView;
		return imageView.getScale() > 1f;
	}

	@Override
	protected void onDestroy() {
		// The controller shows its buttons in their own window, so they are hidden before the
		// activity is torn down.
		if (mZoomButtonsController != null) {
			mZoomButtonsController.setVisible(false);
		}

		super.onDestroy();

		// Drops the pending hide so it cannot run against destroyed views, and interrupts a
		// running load.
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	private void setupOnScreenControls() {
		mNextImageView = findViewById(R.id.next_image);
		mPrevImageView = findViewById(R.id.prev_image);
		mNextImageView.setOnClickListener(this);
		mPrevImageView.setOnClickListener(this);

		mTitleView = (TextView) findViewById(R.id.title);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		mZoomButtonsController = new ZoomButtonsController(findViewById(R.id.ln_body));
		// Not auto-dismissed, so the buttons stay until hideOnScreenControls hides them.
		mZoomButtonsController.setAutoDismissed(false);
		mZoomButtonsController.setZoomSpeed(100L);

		mZoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {

			public void onVisibilityChanged(boolean visible) {
				if (visible) {
					updateZoomButtonsEnabled();
				}
			}

			// Each press zooms one step, keeps the buttons showing and re-checks the limits so a
			// button disables at its end of the range.
			public void onZoom(boolean zoomIn) {
				if (zoomIn) {
					mImageView.zoomIn();
				} else {
					mImageView.zoomOut();
				}

				mZoomButtonsController.setVisible(true);
				updateZoomButtonsEnabled();
			}
		});

		setupOnTouchListeners(findViewById(R.id.ln_body));
	}

	public void onBack(View v) {
		finish();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.next_image) {
			moveNextOrPrevious(1);
		} else if (v.getId() == R.id.prev_image) {
			moveNextOrPrevious(-1);
		}
	}

	/**
	 * A step outside the list is ignored: at position 0 a delta of -1 gives -1, and nothing
	 * changes.
	 */
	private void moveNextOrPrevious(int delta) {
		int nextImagePos = mCurrentPosition + delta;
		if (nextImagePos >= 0 &&
		    nextImagePos < TourPicturesActivity.mImageList.getCount()) {
			setImage(nextImagePos, true);
			showOnScreenControls();
		}
	}

	/**
	 * The previous load is cancelled without interrupting it; the title is one-based, so position
	 * 4 of 10 shows 5 and 10, and the hide is scheduled even when showControls is false.
	 */
	void setImage(int pos, boolean showControls) {
		mCurrentPosition = pos;

		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(false);
		}

		mTitleView.setText(getString(R.string.current_image,
				"" + (mCurrentPosition + 1),
				"" + TourPicturesActivity.mImageList.getCount()));
		// The task reads mCurrentPosition itself, so the field must be set first, as above.
		mTask = new LoadPhotoTask().execute(mCurrentPosition);

		if (showControls) {
			showOnScreenControls();
		}

		scheduleDismissOnScreenControls();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * The search key is swallowed; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	/**
	 * Shows only the arrows the position allows; callers schedule the later hide.
	 */
	private void showOnScreenControls() {
		updateNextPrevControls();
		updateZoomButtonsEnabled();
		mZoomButtonsController.setVisible(true);
	}

	/**
	 * Loads the photo at mCurrentPosition: spinner on the UI thread, fetch and decode in the
	 * background, display back on the UI thread.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			Flickr.Photo photo = TourPicturesActivity.mImageList.get(mCurrentPosition);
			final String imgUrl = photo.getUrl(Flickr.PhotoSize.MEDIUM);

			// For a photo already cached the previous image stays visible until the new one is
			// set.
			if (!FileManager.isPublicCached(GalleryViewActivity.this, imgUrl)) {
				mImageView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public Bitmap doInBackground(Object... params) {
			Flickr.Photo photo = TourPicturesActivity.mImageList.get(mCurrentPosition);
			Bitmap bitmap = null;

			try {
				final String imgUrl = photo.getUrl();
				// The image is read from the cache only when caching it succeeded; a failure or
				// exception leaves bitmap null.
				if (FileManager.cachePublicImage(GalleryViewActivity.this, imgUrl)) {
					bitmap = FileManager.getCachedPublicImage(GalleryViewActivity.this, imgUrl);
				}

			} catch (Exception ex) {
				;
			}

			// A photo that could not be fetched or decoded shows the placeholder.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(GalleryViewActivity.this.getResources(), R.drawable.content_dummy);
			}

			return bitmap;
		}

		@Override
		public void onPostExecute(final Bitmap result) {
			// Only a load that was not cancelled shows its bitmap, with rotation 0, and swaps the
			// spinner for the image.
			if (!isCancelled()) {
				mImageView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mImageView.setImageRotateBitmapResetBase(new RotateBitmap(result, 0), true);
        	}
		}
	}

	/**
	 * Handles touches that reach the activity with the same pinch logic as the body listener,
	 * returning whether the gesture detector consumed the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		// The mask strips the pointer index so that secondary-pointer actions match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			mOldScale = mImageView.getScale();
			oldDelta = 1F;

			// A spacing of 80 or less starts no zoom, so oldDist, the later divisor, is never that
			// small.
			if (oldDist > 80f) {
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode != NONE) {
				if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 80f) {
						// Example: a pinch starting at 100 px apart on scale 1.5, spread to 200
						// px, gives a ratio of 2 and a target scale of 3.0.
						final float scale = (newDist / oldDist);

						mImageView.zoomInMega(mOldScale * scale);
					}
				}
			}
			break;
		}

		if (mGestureDetector != null &&
			mGestureDetector.onTouchEvent(event)) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Distance between the first two pointers, so the event needs at least two; pointers at (0,0)
	 * and (60,80) give 100.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Sets point to the average of the first two pointers' coordinates.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private final Runnable mDismissOnScreenControlRunner = new Runnable() {
		public void run() {
			hideOnScreenControls();
		}
	};

	/**
	 * Removing before posting keeps a single pending hide, so each call restarts the 2000 ms wait.
	 */
	private void scheduleDismissOnScreenControls() {
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mHandler.postDelayed(mDismissOnScreenControlRunner, 2000L);
	}

	/**
	 * Posts the delayed hide; it is used here only through removeCallbacks and postDelayed.
	 */
	final GetterHandler mHandler = new GetterHandler();

	/**
	 * Fades out only views that are still visible and uses INVISIBLE, which keeps their layout
	 * space, then hides the zoom buttons.
	 */
	private void hideOnScreenControls() {
		if (mNextImageView.getVisibility() == View.VISIBLE) {
			mHideNextImageViewAnimation.setDuration(500L);
			mNextImageView.startAnimation(mHideNextImageViewAnimation);
			mNextImageView.setVisibility(View.INVISIBLE);
		}
		if (mPrevImageView.getVisibility() == View.VISIBLE) {
			mHidePrevImageViewAnimation.setDuration(500L);
			mPrevImageView.startAnimation(mHidePrevImageViewAnimation);
			mPrevImageView.setVisibility(View.INVISIBLE);
		}
		if (mTitleView.getVisibility() == View.VISIBLE) {
			mHidePrevImageViewAnimation.setDuration(500L);
			mTitleView.startAnimation(mHidePrevImageViewAnimation);
			mTitleView.setVisibility(View.INVISIBLE);
		}

		mZoomButtonsController.setVisible(false);
	}

	/**
	 * Prev shows when the position is above 0 and next when it is below count - 1, so with 3
	 * photos at position 2 only prev shows; an animation runs only when visibility changes, and
	 * the title is always shown.
	 */
	private void updateNextPrevControls() {
		final boolean showPrev = mCurrentPosition > 0;
		final boolean showNext = mCurrentPosition < TourPicturesActivity.mImageList.getCount() - 1;
		final boolean prevIsVisible = mPrevImageView.getVisibility() == View.VISIBLE;
		final boolean nextIsVisible = mNextImageView.getVisibility() == View.VISIBLE;
		final boolean titleIsVisible = mTitleView.getVisibility() == View.VISIBLE;

		if (showPrev && !prevIsVisible) {
			mShowPrevImageViewAnimation.setDuration(500L);
			mPrevImageView.startAnimation(mShowPrevImageViewAnimation);
			mPrevImageView.setVisibility(View.VISIBLE);
		} else if (!showPrev && prevIsVisible) {
			mHidePrevImageViewAnimation.setDuration(500L);
			mPrevImageView.startAnimation(mHidePrevImageViewAnimation);
			mPrevImageView.setVisibility(View.GONE);
		}

		if (showNext && !nextIsVisible) {
			mShowNextImageViewAnimation.setDuration(500L);
			mNextImageView.startAnimation(mShowNextImageViewAnimation);
			mNextImageView.setVisibility(View.VISIBLE);
		} else if (!showNext && nextIsVisible) {
			mHideNextImageViewAnimation.setDuration(500L);
			mNextImageView.startAnimation(mHideNextImageViewAnimation);
			mNextImageView.setVisibility(View.GONE);
		}

		if (!titleIsVisible) {
			mShowNextImageViewAnimation.setDuration(500L);
			mTitleView.startAnimation(mShowNextImageViewAnimation);
			mTitleView.setVisibility(View.VISIBLE);
		}
	}

	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		// Returns false so the arrows still receive their clicks.
		final View.OnTouchListener buttonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch postpones hiding the on-screen controls.
				scheduleDismissOnScreenControls();
				return false;
			}
		};

		// Returns true so the body keeps getting the whole gesture stream; each event restarts the
		// hide timer, feeds the gesture detector and drives the pinch.
		final View.OnTouchListener rootListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				buttonListener.onTouch(v, event);
				mGestureDetector.onTouchEvent(event);

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mOldScale = mImageView.getScale();
					oldDist = spacing(event);

					if (oldDist > 80f) {
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode != NONE) {
						if (mode == ZOOM) {
							float newDist = spacing(event);
							if (newDist > 80f) {
								final float scale = (newDist / oldDist);

								mImageView.zoomInMega(mOldScale * scale);
							}
						}
					}
					break;
				}
				return true;
			}
		};

		mNextImageView.setOnTouchListener(buttonListener);
		mPrevImageView.setOnTouchListener(buttonListener);
		rootView.setOnTouchListener(rootListener);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
			final ImageViewTouch view = mImageView;

			// Pans only when zoomed past 1; the distances are negated because onScroll reports
			// previous minus current position, so the image moves with the finger.
			if (view.getScale() > 1F) {
				view.postTranslateCenter(-distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			showOnScreenControls();
			scheduleDismissOnScreenControls();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			ImageViewTouch view = mImageView;

			// Above 2x a double tap returns to 1x; otherwise it zooms to 3x around the tap, so 1.5
			// goes to 3 and 3 goes back to 1.
			if (view.getScale() > 2.0F) {
				mImageView.zoomTo(1.0f);
			} else {
				mImageView.zoomToPoint(3.0f, e.getX(), e.getY());
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A rightward fling faster than 800 px/s goes to the previous photo, a leftward one to
			// the next; slower flings are ignored.
			if (velocityX > 800F) {
				moveNextOrPrevious(-1);
			} else if (velocityX < -800F) {
				moveNextOrPrevious(1);
			}
			return true;
		}
	}

	/**
	 * Starts the gallery at index, which must be a valid position in mImageList.
	 */
	static void show(Context context, int index, String title) {
		Intent intent = new Intent(context, GalleryViewActivity.class);
		intent.putExtra(EXTRA_POS, index);
		intent.putExtra(EXTRA_TITLE, title);
		context.startActivity(intent);
	}
}
