/*
 * Drives tour 2's download centre through its states with the TourHelp helpers. openCentre loads
 * the tours, opens the detail screen, taps the download entry, checks the started intent and waits
 * for the info text. Each test then starts, cancels, leaves or breaks a download and checks the
 * button label, icon, progress bar, cached files and stored layer state.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The download centre of tour 2, opened from the tour's detail screen.
 */
@RunWith(PoikiliaTestRunner.class)
public class DownloadCentreTest {
	private Layer mLayer;
	private DownloadCentreActivity mCentre;
	private View mFrame;

	private void openCentre() throws Exception {
		TestSupport.loadTours();
		TourDetailActivity d = detail("2");
		click(d.getWindow().getDecorView(), string(R.string.download_centre));
		mCentre = open(DownloadCentreActivity.class, assertStarts(DownloadCentreActivity.class, "2", started()));
		mLayer = LayersTree.getLayer("2");
		// Waiting for text_info means every test starts from a centre that already shows its file
		// count.
		TestSupport.idleUntil(() -> mCentre.findViewById(R.id.text_info).getVisibility() == View.VISIBLE);
		mFrame = mCentre.findViewById(R.id.frame_download);
	}

	@Test
	public void downloadFetchesEveryFileOfTheTour() throws Exception {
		openCentre();
		final int total = mLayer.mFileMap.size();
		// Before any download, the text shows the file map's size with 0 files fetched.
		assertEquals(mCentre.getString(R.string.total_files_tour, total, 0), text(mCentre, R.id.text_info));
		assertIcon(R.drawable.download_icon_preloaded_empty);

		// Tapping the frame starts the download; the label turns to cancel and the progress bar
		// shows at once.
		mFrame.performClick();
		assertEquals(string(R.string.cancel_download), text(mCentre, R.id.bt_download));
		assertEquals(View.VISIBLE, mCentre.findViewById(R.id.progress_bar).getVisibility());
		final String done = mCentre.getString(R.string.all_files_available, total);
		TestSupport.idleUntil(() -> done.equals(text(mCentre, R.id.text_info)));
		assertIcon(R.drawable.download_icon_preloaded_full);
		for (FileItem fi : mLayer.mFileMap.values()) {
			// Each file's remote url is the failure message, so a failure names the file that was
			// not cached.
			assertTrue(fi.mRemoteFile, FileManager.isCached(mCentre, fi));
		}
		// State 1 is kept both on the layer and in the UserFile preferences, under LayerState
		// followed by the tour id.
		assertEquals(1, mLayer.mDownloadState);
		assertEquals(1, mCentre.getSharedPreferences("UserFile", 0).getInt("LayerState2", 0));

		// Downloaded, the tour now starts offline.
		setPreference("offline_mode_preference", true);
		// With offline mode on, start_tour leads to SponsorsActivity for tour 2.
		click(detail("2").getWindow().getDecorView(), string(R.string.start_tour));
		assertStarts(SponsorsActivity.class, "2", started());
	}

	@Test
	public void tappingAgainCancelsTheDownload() throws Exception {
		openCentre();
		mFrame.performClick();
		mFrame.performClick();
		// The second tap disables the frame until the cancel has taken effect, and it is enabled
		// again once the download has stopped.
		assertFalse(mFrame.isEnabled());
		TestSupport.idleUntil(() -> mFrame.isEnabled());
		assertEquals(string(R.string.start_download), text(mCentre, R.id.bt_download));
		assertNotEquals(1, mLayer.mDownloadState);
		// Not downloading, Done closes at once.
		shadowOf(mCentre).clickMenuItem(R.id.done);
		assertTrue(mCentre.isFinishing());
	}

	@Test
	public void leavingDuringADownloadAsksFirst() throws Exception {
		openCentre();
		mFrame.performClick();
		// Back during a download shows a confirm dialog, and the screen does not finish until its
		// positive button is pressed.
		mCentre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(string(R.string.confirm_stop_download), message());
		assertFalse(mCentre.isFinishing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(mCentre.isFinishing());
		// Waits for the download to stop so it does not run on into the next test.
		TestSupport.idleUntil(() -> !mCentre.mDownloading);
	}

	@Test
	public void aFileThatCannotBeFetchedShowsTheFailure() throws Exception {
		openCentre();
		for (FileItem fi : mLayer.mFileMap.values()) {
			// Pointing one audio file at a missing url makes the download fail partway through.
			if (fi.mType == FileItem.ContentType.AUDIO) {
				fi.mRemoteFile = "http://www.tours.example/content/audio/missing.wav";
				break;
			}
		}
		mFrame.performClick();
		TestSupport.idleUntil(() -> alertShows());
		assertEquals(string(R.string.fail_download_file), message());
		assertEquals(string(R.string.start_download), text(mCentre, R.id.bt_download));
		assertNotEquals(1, mLayer.mDownloadState);
	}

	@Test
	public void aTourDownloadedBeforeItsLastUpdateShowsAsHalfDone() throws Exception {
		// A stored state 1 with an older stored date is expected to open as state 2 with the
		// half-full icon.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserFile", 0).edit().putInt("LayerState2", 1)
				.putString("LayerDate2", "2024-01-01 00:00:00").commit();
		openCentre();
		assertEquals(2, mLayer.mDownloadState);
		assertIcon(R.drawable.download_icon_preloaded_half);
	}

	private void assertIcon(int drawable) {
		ImageView icon = (ImageView) mCentre.findViewById(R.id.bt_image);
		// Compares the resource id that the icon's drawable was created from.
		assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
