/*
 * Drives ZonePlayActivity under Robolectric against the loaded tour data, with ShadowMediaPlayer
 * standing in for playback. Each test first loads a tour's zones through its detail screen and
 * registers every audio file with ShadowMediaPlayer, then opens the player with play(). The create
 * listener set in load() points mPlayer at the shadow of each MediaPlayer the activity creates,
 * and the assertions read that field. Time moves only when idleFor advances the main looper's
 * clock, so every clock, progress and slide check depends on the exact amounts idled before it.
 * close() destroys any player still open after a test.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.widget.PoiSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The zone player: a zone's tracks with their slides and subtitles, GPS autoplay, video and web
 * zones, and the cases with nothing to play.
 */
@RunWith(PoikiliaTestRunner.class)
public class ZonePlayTest {
	/**
	 * Used only to reach the NotificationManager in the autoplay test.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * Overwritten each time a MediaPlayer is created, so it always refers to the newest one. It
	 * stays null when the activity creates none, which the web-zone test asserts.
	 */
	private ShadowMediaPlayer mPlayer;
	/**
	 * Tests that destroy the player themselves set this to null so close() does not destroy it a
	 * second time.
	 */
	private ActivityController<ZonePlayActivity> mController;

	@Before
	public void load() throws Exception {
		TestSupport.loadTours();
		// Registered before any activity is built, so the first player a test creates is captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
	}

	@After
	public void close() {
		// ZonePlayActivity.active is static: a player left open would stay "active" for later tests.
		if (mController != null) {
			mController.destroy();
		}
	}

	/** Loads the tour's zones as its detail screen does and announces their media files. */
	private void loadZones(final String tourId) throws Exception {
		Robolectric.buildActivity(TourDetailActivity.class, zoneIntent(TourDetailActivity.class, tourId, null)).setup();
		// Zone parsing is not finished when setup() returns, so this waits for mZonesParsed before
		// the zones are read.
		TestSupport.idleUntil(() -> LayersTree.getLayer(tourId).mZonesParsed);
		for (Zone zone : LayersTree.getLayer(tourId).mZones) {
			for (FileItem fi : zone.mAudios) {
				// ShadowMediaPlayer rejects a data source it has no MediaInfo for, so each remote
				// file is registered here. mDuration is in seconds; for example 4.0 becomes 4000
				// ms, giving the [4000, 4000] durations and the "0:08" total the first test
				// expects. The second argument is a zero preparation delay, so preparing completes
				// on the next idle.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fi.mRemoteFile), new MediaInfo((int) (fi.mDuration * 1000), 0));
			}
		}
	}

	private Intent zoneIntent(Class<?> cls, String tourId, String zoneId) {
		// A null zoneId is passed for the tour-level screens.
		return intent(cls, tourId).putExtra(ZONE_ID, zoneId);
	}

	private ZonePlayActivity play(Intent intent) {
		mController = Robolectric.buildActivity(ZonePlayActivity.class, intent).setup();
		// Runs the tasks already posted, such as the player's prepare callbacks, without moving
		// the clock.
		idleFor(0);
		return mController.get();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Bitmap slide(Activity a) {
		// The casts require the slide view to hold a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image_view)).getDrawable()).getBitmap();
	}

	private void assertPlaying(FileItem fi) {
		// Checks both that the file is loaded and that the player is actually running.
		assertEquals(DataSource.toDataSource(fi.mRemoteFile), mPlayer.getDataSource());
		assertEquals(State.STARTED, mPlayer.getState());
	}

	@Test
	public void playingAZoneFollowsItsTracksSlidesAndSubtitlesThenCloses() throws Exception {
		loadZones("1");
		Zone castle = LayersTree.getZone("1", "101");
		ZoneDetailActivity detail = Robolectric.buildActivity(ZoneDetailActivity.class, zoneIntent(ZoneDetailActivity.class, "1", "101")).setup().get();
		// The play button's handler is called directly. Robolectric only records the intent it
		// starts, so play() builds the player from that recorded intent.
		detail.onPlay(null);
		final ZonePlayActivity p = play(shadowOf(detail).getNextStartedActivity());
		assertTrue(ZonePlayActivity.active);
		assertEquals("Castle Esplanade", String.valueOf(p.getTitle()));
		assertPlaying(castle.mAudios.get(0));
		PoiSeekBar bar = (PoiSeekBar) p.findViewById(R.id.progress_bar);
		// Two tracks of 4 s each, so the total time reads 0:08.
		assertEquals(Arrays.asList(4000.0, 4000.0), bar.mDurations);
		assertEquals("0:08", text(p, R.id.totaltime));

		// The slides come from the server in the background; the player's clock stands still meanwhile.
		TestSupport.idleUntil(() -> slide(p) != null);
		assertEquals("0:00", text(p, R.id.currenttime));
		assertEquals("The gatehouse seen from the Esplanade", text(p, R.id.info_text));
		assertEquals("Welcome to Edinburgh Castle.", text(p, R.id.subtitle_text));
		Bitmap first = slide(p);
		// After 2500 ms the clock shows whole seconds (0:02), and the bar stays within 250 ms of
		// 2500. assertNotSame at 134 checks only that a different Bitmap object is shown, not its
		// pixels.
		idleFor(2500);
		assertEquals("0:02", text(p, R.id.currenttime));
		assertEquals(2500, bar.getProgress(), 250);
		assertEquals("The One O'Clock Gun", text(p, R.id.info_text));
		assertEquals("The gun fires at one o'clock.", text(p, R.id.subtitle_text));
		assertNotNull(slide(p));
		assertNotSame(first, slide(p));

		// The same button pauses and, at 140, resumes. The clock must not move during the second
		// spent paused.
		p.findViewById(R.id.pause).performClick();
		assertEquals(State.PAUSED, mPlayer.getState());
		idleFor(1000);
		assertEquals("0:02", text(p, R.id.currenttime));
		p.findViewById(R.id.pause).performClick();
		assertEquals(State.STARTED, mPlayer.getState());

		// Past PLAYER_PREV_DELAY prev restarts the track; next and an early prev change tracks.
		p.findViewById(R.id.prev).performClick();
		// About 2.5 s have played by now, which the test treats as past PLAYER_PREV_DELAY, so prev
		// sends the first track back to 0:00.
		idleFor(250);
		assertEquals("0:00", text(p, R.id.currenttime));
		p.findViewById(R.id.next).performClick();
		idleFor(1000);
		assertPlaying(castle.mAudios.get(1));
		// The clock and bar count across tracks: 4 s of the first track plus 1 s into the second
		// gives 0:05 and 5000.
		assertEquals("0:05", text(p, R.id.currenttime));
		assertEquals(5000, bar.getProgress(), 250);
		// Pressed right after a track change, so prev moves to the previous track rather than
		// restarting this one.
		p.findViewById(R.id.prev).performClick();
		idleFor(0);
		assertPlaying(castle.mAudios.get(0));

		// Both tracks play through, then the player closes itself after PLAYER_AUTO_CLOSE.
		idleFor(8000);
		assertEquals(State.PLAYBACK_COMPLETED, mPlayer.getState());
		assertEquals(DataSource.toDataSource(castle.mAudios.get(1).mRemoteFile), mPlayer.getDataSource());
		assertFalse(p.isFinishing());
		// The player stays open until a further PLAYER_AUTO_CLOSE ms have passed.
		idleFor(Config.PLAYER_AUTO_CLOSE);
		assertTrue(p.isFinishing());
		// Destroying the activity is what clears the static active flag.
		mController.destroy();
		mController = null;
		assertFalse(ZonePlayActivity.active);
	}

	@Test
	public void autoplayStartsThePlayerAndWhileItIsOpenAnotherZoneOnlyNotifies() throws Exception {
		// Autoplay is switched on before the tour screen is built.
		setPreference("autoplay_preference", true);
		loadZones("1");
		ShadowActivity tour = shadowOf((Activity) Robolectric.buildActivity(TourTabActivity.class, zoneIntent(TourTabActivity.class, "1", null)).setup().get());
		// A location fix inside zone 101 makes the tour screen start the player for that zone.
		fix(55.9487, -3.1975);
		Intent started = tour.getNextStartedActivity();
		assertEquals(ZonePlayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("101", started.getStringExtra(ZONE_ID));
		// The recorded intent is launched by hand; opening the player is what makes a later fix
		// only notify.
		play(started);
		assertPlaying(LayersTree.getZone("1", "101").mAudios.get(0));

		fix(55.9495, -3.1909);
		// A fix in zone 102 while the player is open starts nothing and posts one notification.
		// Its PendingIntent carries zone 102.
		assertNull(tour.getNextStartedActivity());
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("102", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra(ZONE_ID));

		// Once the player is closed the next zone plays again.
		mController.destroy();
		mController = null;
		// With the player destroyed, a fix in zone 103 starts the player directly again.
		fix(55.9505, -3.1857);
		assertEquals("103", tour.getNextStartedActivity().getStringExtra(ZONE_ID));
	}

	@Test
	public void aVideoZonePlaysOnTheSurfaceOnceItExists() throws Exception {
		loadZones("2");
		ZonePlayActivity p = play(zoneIntent(ZonePlayActivity.class, "2", "201"));
		assertEquals(View.VISIBLE, p.findViewById(R.id.frame_video).getVisibility());
		// The player exists but stays IDLE, with no data source set, until a surface is available.
		assertEquals(State.IDLE, mPlayer.getState());

		SurfaceView surface = (SurfaceView) p.findViewById(R.id.surfaceview);
		// Robolectric's fake surface holder never creates a surface on its own, so the test calls
		// the registered callbacks itself.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// Lets the zero-delay prepare finish so playback starts.
		idleFor(0);
		assertPlaying(LayersTree.getZone("2", "201").mAudios.get(0));
	}

	@Test
	public void aWebZoneShowsItsPageWithBackAndForward() throws Exception {
		loadZones("1");
		ZonePlayActivity p = play(zoneIntent(ZonePlayActivity.class, "1", "104"));
		WebView web = (WebView) p.findViewById(R.id.web_view);
		assertEquals(View.VISIBLE, web.getVisibility());
		// A web zone hides the track timer.
		assertEquals(View.GONE, p.findViewById(R.id.track_time_frame).getVisibility());
		assertEquals("http://www.tours.example/content/web/holyrood.html", shadowOf(web).getLastLoadedUrl());
		// No MediaPlayer is created at all for a web zone.
		assertNull(mPlayer);

		RoboMenu menu = new RoboMenu(p);
		// RoboMenu is not shown by the framework, so the menu is filled and its items selected by
		// direct calls.
		p.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.forward));
		// A link followed inside the page, then back.
		shadowOf(web).pushEntryToHistory("http://www.tours.example/content/web/holyrood.html");
		shadowOf(web).pushEntryToHistory("http://www.tours.example/content/web/holyrood.html#hours");
		p.onOptionsItemSelected(menu.findItem(R.id.back));
		// Only the call to goBack is counted; the history entries just give the page something to
		// go back to.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void aZoneWithoutMediaSaysSoAndCloses() throws Exception {
		loadZones("1");
		// A zone whose data lists no media files.
		LayersTree.getZone("1", "102").mAudios.clear();
		ZonePlayActivity p = play(zoneIntent(ZonePlayActivity.class, "1", "102"));
		// The toast is shown and the activity finishes during setup, before any playback.
		assertEquals(p.getString(R.string.no_media_files), ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
	}

	@Test
	public void offlineOnlyDownloadedFilesPlay() throws Exception {
		loadZones("1");
		setPreference("offline_mode_preference", true);
		ZonePlayActivity p = play(zoneIntent(ZonePlayActivity.class, "1", "102"));
		// In offline mode a track that is not cached shows audio_download_fail. The player is
		// created but left IDLE with no data source.
		assertEquals(p.getString(R.string.audio_download_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(State.IDLE, mPlayer.getState());
		// mController is not cleared here; the play() call at 253 replaces it, and close()
		// destroys that second player.
		mController.destroy();

		// Downloaded beforehand, the file plays from the cache.
		FileItem track = LayersTree.getZone("1", "102").mAudios.get(0);
		// Caches the track beforehand; the test requires this call to succeed.
		assertTrue(FileManager.cacheFile(p, track, null, false));
		String path = FileManager.getCachedPublicPath(p, track.mRemoteFile);
		// The cached local path is a new data source, so it needs its own MediaInfo (4000 ms, no
		// preparation delay) before the player can load it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(4000, 0));
		play(zoneIntent(ZonePlayActivity.class, "1", "102"));
		assertEquals(DataSource.toDataSource(path), mPlayer.getDataSource());
		assertEquals(State.STARTED, mPlayer.getState());
	}
}
