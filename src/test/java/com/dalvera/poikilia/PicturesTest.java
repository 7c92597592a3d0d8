/*
 * Exercises tour 1's pictures tab and the full-screen photo viewer it opens, under Robolectric.
 * openPictures points layer 1 at a Flickr group, builds the tour's tab screen and takes its
 * pictures child; openGroupGrid then idles until the six-photo group has filled the grid.
 * openPhoto taps a thumbnail, builds the viewer from the intent the tap recorded and waits in
 * waitForPhoto until the medium photo is cached and on screen. The gesture helpers feed
 * MotionEvents through the activity's dispatchTouchEvent. TourPicturesActivity.mImageList, a
 * static list filled by the load, is read directly for titles and URLs.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.dalvera.poikilia.media.ImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The tour's pictures tab (the Flickr group's grid, from the Flickr stand-in) and the photo viewer.
 */
@RunWith(PoikiliaTestRunner.class)
@Config(shadows = ShadowRealZoomButtons.class)
public class PicturesTest {

	/** Group folders in stubs/data/flickr: six photos, and none. */
	private static final String GROUP = "1000001@N20";
	private static final String EMPTY_GROUP = "1000002@N20";

	/**
	 * Calls loadTours first so that getLayer("1") has a loaded layer to change; a null group
	 * leaves the tour with no Flickr group at all.
	 */
	private TourPicturesActivity openPictures(String group) throws Exception {
		TestSupport.loadTours();
		// Tour 1 of the sample data is the one with a Flickr group; point it at the group under test.
		LayersTree.getLayer("1").flickrgroup = group;
		TourTabActivity tabs = Robolectric.buildActivity(TourTabActivity.class,
				intent(TourTabActivity.class, "1")).setup().get();
		return TestSupport.tabChild(tabs, "pictures");
	}

	private TourPicturesActivity openGroupGrid() throws Exception {
		final TourPicturesActivity pictures = openPictures(GROUP);
		final GridView grid = (GridView) pictures.findViewById(R.id.gvPopPhotos);
		// The grid fills asynchronously; waiting for all six items means mImageList is complete
		// before callers index into it.
		TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 6);
		return pictures;
	}

	@Test
	public void picturesTabFillsTheGridWithTheGroupsThumbnails() throws Exception {
		TourPicturesActivity pictures = openGroupGrid();
		GridView grid = (GridView) pictures.findViewById(R.id.gvPopPhotos);

		assertEquals("Edinburgh Old Town", ((TextView) pictures.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, pictures.findViewById(R.id.status_label).getVisibility());
		// mImageList is static and already filled by the load openGroupGrid waited for, so it is
		// read straight off the class.
		assertEquals("Castle rock from the Grassmarket", TourPicturesActivity.mImageList.get(0).getTitle());
		for (int i = 0; i < 6; i++) {
			String url = TourPicturesActivity.mImageList.get(i).getUrl(Flickr.PhotoSize.SMALL_SQUARE);
			// Each small-square URL must have been downloaded into the public cache, not merely
			// listed; the URL is the failure message.
			assertTrue(url, FileManager.isPublicCached(pictures, url));
			// The stand-in's 75 px square, not the 100 px placeholder.
			ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
			assertEquals(75, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
		}
	}

	@Test
	public void emptyOrUnknownGroupShowsNoImages() throws Exception {
		// An empty group and an id with no folder must end the same way: status label shown, grid
		// hidden.
		for (String group : new String[] {EMPTY_GROUP, "99999@N99"}) {
			TourPicturesActivity pictures = openPictures(group);
			final TextView status = (TextView) pictures.findViewById(R.id.status_label);
			// Loading is asynchronous, so the test waits for the label instead of checking at
			// once.
			TestSupport.idleUntil(() -> status.getVisibility() == View.VISIBLE);

			// The group is the assertion message, so a failure names which of the two cases broke.
			assertEquals(group, pictures.getString(R.string.no_images_avail), status.getText().toString());
			assertEquals(View.GONE, pictures.findViewById(R.id.gvPopPhotos).getVisibility());
		}
	}

	@Test
	public void tourWithAFlickrNameButNoGroupKeepsAnEmptyTab() throws Exception {
		TourPicturesActivity pictures = openPictures(null);
		// Runs whatever setup posted to the main looper, so the checks below see the settled
		// state.
		shadowOf(Looper.getMainLooper()).idle();

		// Without a group the tab stays open with an empty adapter and the status label still
		// hidden.
		assertFalse(pictures.isFinishing());
		assertEquals(0, ((GridView) pictures.findViewById(R.id.gvPopPhotos)).getAdapter().getCount());
		assertEquals(View.GONE, pictures.findViewById(R.id.status_label).getVisibility());

		// An unknown tour closes the tab's screen.
		assertTrue(Robolectric.buildActivity(TourPicturesActivity.class,
				intent(TourPicturesActivity.class, "99")).create().get().isFinishing());
	}

	/** Taps thumbnail pos and opens the viewer the tap asks for. */
	private GalleryViewActivity openPhoto(int pos) throws Exception {
		TourPicturesActivity pictures = openGroupGrid();
		GridView grid = (GridView) pictures.findViewById(R.id.gvPopPhotos);
		// View, position and id are all pos; the click only records the viewer's intent, it does
		// not start it.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		Intent started = shadowOf(pictures).getNextStartedActivity();
		assertEquals(GalleryViewActivity.class.getName(), started.getComponent().getClassName());
		// The viewer is built by hand from the recorded intent.
		GalleryViewActivity gallery = Robolectric.buildActivity(GalleryViewActivity.class, started).setup().get();
		waitForPhoto(gallery, pos);
		return gallery;
	}

	/** The viewer shows photo pos: its title, and the medium photo downloaded and on screen. */
	private void waitForPhoto(final GalleryViewActivity gallery, int pos) throws Exception {
		// The title is 1-based and already set during setup, so it is checked before waiting: pos
		// 4 reads "5 of 6".
		assertEquals((pos + 1) + " of 6", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
		// getUrl with no size gives the medium photo the viewer downloads.
		final String url = TourPicturesActivity.mImageList.get(pos).getUrl();
		final ImageViewTouch image = (ImageViewTouch) gallery.findViewById(R.id.image_view);
		TestSupport.idleUntil(() -> FileManager.isPublicCached(gallery, url)
				&& gallery.findViewById(R.id.progress_bar).getVisibility() == View.GONE
				&& image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
		// The stand-in's medium size is 500 px on the longest side.
		BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
		// Taking the larger side makes the check hold for portrait and landscape photos alike.
		assertEquals(500, Math.max(shown.getBitmap().getWidth(), shown.getBitmap().getHeight()));
	}

	/**
	 * Touches go in through the activity, as the window hands them over: while the zoom buttons
	 * show, the controller holds the photo area's touch listener and the activity's own
	 * onTouchEvent gets the touches. x and y are relative to the photo area.
	 */
	private static void touch(GalleryViewActivity gallery, long down, long time, int action, float x, float y) {
		int[] at = new int[2];
		// The photo area's position in the window is added to x and y because the activity
		// receives window coordinates.
		gallery.findViewById(R.id.ln_body).getLocationInWindow(at);
		MotionEvent e = MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0);
		gallery.dispatchTouchEvent(e);
		// Each call obtains its own event, so it goes back to the pool once dispatched.
		e.recycle();
	}

	private static void tap(GalleryViewActivity gallery, float x, float y) {
		// Down and up share one down time and lie 50 ms apart, so the pair forms one short tap.
		long t = SystemClock.uptimeMillis();
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(gallery, t, t + 50, MotionEvent.ACTION_UP, x, y);
	}

	private static void doubleTap(GalleryViewActivity gallery, float x, float y) {
		tap(gallery, x, y);
		// The second tap is stamped 150 ms later, close enough that the two form one double tap
		// rather than two single taps.
		long t = SystemClock.uptimeMillis() + 150;
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(gallery, t, t + 50, MotionEvent.ACTION_UP, x, y);
	}

	/** A horizontal fast swipe by dx from the middle, or a slow drag that stops before the finger lifts. */
	private static void swipe(GalleryViewActivity gallery, float dx, boolean fast) {
		View root = gallery.findViewById(R.id.ln_body);
		long t = SystemClock.uptimeMillis();
		float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, x, y);
		// Four moves, each a quarter of dx further: for dx = -200 and fast, x steps -50, -100,
		// -150, -200 at 10 ms intervals and the finger lifts at 50 ms.
		for (int i = 1; i <= 4; i++) {
			touch(gallery, t, t + (fast ? 10 : 100) * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y);
		}
		// For a slow drag the lift comes 1600 ms after the last move at 400 ms, the pause the
		// tests rely on to keep it from paging.
		touch(gallery, t, t + (fast ? 50 : 2000), MotionEvent.ACTION_UP, x + dx, y);
	}

	@Test
	public void photoViewerPagesWithArrowsAndFlingsHidingArrowsAtTheEnds() throws Exception {
		// Photo 4 is the fifth of six, so one next reaches the last photo.
		GalleryViewActivity gallery = openPhoto(4);
		View prev = gallery.findViewById(R.id.prev_image);
		View next = gallery.findViewById(R.id.next_image);

		// A single tap brings up the arrows once the double-tap time has passed.
		tap(gallery, 100, 100);
		// Idling 400 ms lets the single-tap handling fire, which waits until no second tap can
		// follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		waitForPhoto(gallery, 5);
		assertEquals(View.GONE, next.getVisibility());

		// At the end a fling towards the next photo does nothing; the other way goes back.
		swipe(gallery, -200, true);
		// Checked at once: the fling at the end starts no load, so the title must still be the
		// last one.
		assertEquals("6 of 6", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
		swipe(gallery, 200, true);
		waitForPhoto(gallery, 4);
		assertEquals(View.VISIBLE, next.getVisibility());

		// Four previous clicks walk 4 to 0; only the final photo is waited for.
		for (int i = 0; i < 4; i++) {
			prev.performClick();
		}
		waitForPhoto(gallery, 0);
		assertEquals(View.GONE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	@Test
	public void photoViewerZoomsByDoubleTapAndButtonsAndPansWhenZoomed() throws Exception {
		GalleryViewActivity gallery = openPhoto(0);
		ImageViewTouch image = (ImageViewTouch) gallery.findViewById(R.id.image_view);
		float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;

		// Zoom buttons: one step in, and back out to the fitted size, where zoom out greys out.
		ZoomButtonsController zoom = ReflectionHelpers.getField(gallery, "mZoomButtonsController");
		View zoomIn = ReflectionHelpers.getField(zoom.getZoomControls(), "mZoomIn");
		View zoomOut = ReflectionHelpers.getField(zoom.getZoomControls(), "mZoomOut");
		zoomIn.performClick();
		assertTrue(image.getScale() > 1f);
		zoomOut.performClick();
		// One step out after one step in lands back on the fitted scale of 1, the minimum.
		assertEquals(1f, image.getScale(), 0.001f);
		assertFalse(zoomOut.isEnabled());

		// At the fitted size a drag does not move the photo.
		float x0 = translateX(image);
		// A slow drag, so it tries to pan rather than fling to another photo.
		swipe(gallery, -60, false);
		assertEquals(x0, translateX(image), 0.01f);

		doubleTap(gallery, cx, cy);
		// A double tap at the centre zooms straight to 3x.
		assertEquals(3f, image.getScale(), 0.001f);
		float x1 = translateX(image);
		swipe(gallery, -60, false);
		// Zoomed in, the photo follows the 60 px drag to the left, within half a pixel.
		assertEquals(x1 - 60, translateX(image), 0.5f);

		// A second double tap goes back to the fitted, centred photo.
		doubleTap(gallery, cx, cy);
		assertEquals(1f, image.getScale(), 0.001f);
		// Back at scale 1 the translation returns to the position measured before zooming.
		assertEquals(x0, translateX(image), 0.5f);
		// The title still reads "1 of 6", so none of the taps or drags paged away.
		assertEquals("1 of 6", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Reads the horizontal translation out of the image view's 3x3 matrix, flattened into nine
	 * values.
	 */
	private static float translateX(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}
}
