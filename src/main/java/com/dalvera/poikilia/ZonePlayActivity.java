/*
 * Plays a zone's media files back to back as one time line, or shows a web zone's page instead.
 * onCreate works out where each track starts on the time line, starts LoadSlidesTask and track 0,
 * and posts a 250 ms update loop. play resets the one shared MediaPlayer, prepare picks a cached
 * path or the remote file and prepares it asynchronously, and onPrepared starts the track.
 * onCompletion chains to the next track, or after the last one schedules the close. A video track
 * waits for surfaceCreated before it is prepared.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.widget.PoiSeekBar;

import java.io.IOException;

/**
 * Plays a zone: its audio and video files one after the other on one time line, with the zone's
 * slides and subtitles shown at their times. A web zone shows its page instead.
 */
public class ZonePlayActivity extends NoSearchActivity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	static final String LOG_TAG = "ZonePlayActivity";
	/**
	 * Period in ms of the update loop, so a slide or subtitle can change up to this late.
	 */
	private static final int UPDATE_DELAY = 250;

	/**
	 * True while a player is open; TourTabActivity then notifies of a new zone instead of
	 * starting another player.
	 */
	public static boolean active = false;

	private Zone mZone;
	private MediaPlayer mPlayer;
	/**
	 * Index into mZone.mAudios of the track loaded in mPlayer; it also indexes mStarts.
	 */
	private int mTrack;
	/**
	 * True only between onPrepared and the next reset or error. Position, pause and seek calls go
	 * to mPlayer only while it is set.
	 */
	private boolean mPrepared = false;
	private boolean mSurfaceReady = false;
	/**
	 * Set when a video track is chosen before the surface exists; surfaceCreated then prepares it.
	 */
	private boolean mWaitSurface = false;
	// Time line position (ms) at which each track starts.
	private long[] mStarts;
	/**
	 * Bitmaps of mZone.mImages by index, null until LoadSlidesTask finishes. A slide that could
	 * not be loaded stays null.
	 */
	private Bitmap[] mSlides;
	/**
	 * Index of the slide and subtitle now shown, -1 for none. updatePosition only touches the
	 * views when an index changes.
	 */
	private int mSlide = -1;
	private int mSubtitle = -1;
	private LoadSlidesTask mTask;
	private SurfaceHolder mHolder;
	private WebView mWebView;
	private final Handler mHandler = new Handler();

	/**
	 * Reschedules itself every UPDATE_DELAY ms until onDestroy removes it.
	 */
	private final Runnable mUpdate = new Runnable() {
		public void run() {
			updatePosition();
			mHandler.postDelayed(this, UPDATE_DELAY);
		}
	};

	/**
	 * Posted after the last track ends. play and resuming playback remove it so the player stays
	 * open.
	 */
	private final Runnable mClose = new Runnable() {
		public void run() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// If no zone is found for the tour and zone ids, the activity closes at once without
		// setting active.
		mZone = LayersTree.getZone(i.getStringExtra("com.dalvera.poikilia.TOUR_ID"),
				i.getStringExtra("com.dalvera.poikilia.ZONE_ID"));
		if (mZone == null) {
			finish();
			return;
		}
		active = true;
		setTitle(mZone.text);
		setContentView(R.layout.zone_play);

		// A web zone uses neither player nor surface. mPlayer stays null, which onDestroy checks,
		// and no update loop is posted.
		if (mZone.webUrlUsed) {
			findViewById(R.id.track_time_frame).setVisibility(View.GONE);
			mWebView = (WebView) findViewById(R.id.web_view);
			mWebView.setVisibility(View.VISIBLE);
			// Links open inside the player.
			mWebView.setWebViewClient(new WebViewClient());
			if (mZone.webUrl != null) {
				mWebView.loadUrl(mZone.webUrl);
			} else {
				// Without a URL, the zone's own HTML is shown with no base URL.
				mWebView.loadDataWithBaseURL(null, mZone.webHtml, "text/html", "utf-8", null);
			}
			return;
		}
		// With no media files there is nothing to play, so the activity closes after a message.
		if (mZone.mAudios.isEmpty()) {
			Toast.makeText(this, R.string.no_media_files, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The seek bar marks where each track ends.
		PoiSeekBar bar = (PoiSeekBar) findViewById(R.id.progress_bar);
		// Durations are in seconds and become ms. Tracks of 30.5 s and 12 s give mStarts {0,
		// 30500}, seek bar marks 30500 and 12000, and a total of 42500.
		mStarts = new long[mZone.mAudios.size()];
		long total = 0;
		for (int n = 0; n < mZone.mAudios.size(); n++) {
			mStarts[n] = total;
			double length = mZone.mAudios.get(n).mDuration * 1000;
			bar.mDurations.add(length);
			total += (long) length;
		}
		bar.mDuration = total;
		// The bar counts ms of the whole time line, so updatePosition can pass the time line
		// position straight to setProgress.
		bar.setMax((int) total);
		((TextView) findViewById(R.id.totaltime)).setText(formatTime(total));

		mHolder = ((SurfaceView) findViewById(R.id.surfaceview)).getHolder();
		// The surface callbacks keep mSurfaceReady up to date and may start a video that is
		// waiting.
		mHolder.addCallback(this);
		// Needed before API 11 for video output.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// One player serves all tracks; play resets it between them.
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);

		mTask = new LoadSlidesTask();
		// Slides load in the background while playback starts. Until they arrive, updatePosition
		// shows no image.
		mTask.execute();
		play(0);
		mHandler.post(mUpdate);
	}

	@Override
	protected void onDestroy() {
		active = false;
		// The loop and any pending close are removed so that neither runs on a destroyed activity.
		mHandler.removeCallbacks(mUpdate);
		mHandler.removeCallbacks(mClose);
		if (mTask != null) {
			// The task's loop checks isCancelled before each slide, so a cancel stops it early.
			mTask.cancel(true);
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	private void play(int track) {
		// A track change cancels any pending auto close from the end of the last track.
		mHandler.removeCallbacks(mClose);
		mTrack = track;
		// mPrepared is cleared first, which keeps updatePosition, onPrev and onPlayPause off the
		// player until the new track is prepared. reset returns the player to idle so
		// setDataSource can be called again.
		mPrepared = false;
		mPlayer.reset();
		boolean video = mZone.mAudios.get(track).mType == FileItem.ContentType.VIDEO;
		findViewById(R.id.frame_video).setVisibility(video ? View.VISIBLE : View.GONE);
		// A video waits until its surface exists (surfaceCreated).
		mWaitSurface = video && !mSurfaceReady;
		if (!mWaitSurface) {
			prepare();
		}
	}

	/**
	 * Plays the current track from the file cache, or streams it unless offline.
	 */
	private void prepare() {
		FileItem fi = mZone.mAudios.get(mTrack);
		try {
			// A cached copy is preferred; null means there is none.
			String source = FileManager.getCachedPublicPath(this, fi.mRemoteFile);
			if (source == null) {
				// In offline mode, or without a network, an uncached file can't be played. The
				// throw takes the error path below.
				boolean offline = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_mode_preference", false);
				if (offline || !RootActivity.isNetworkAvailable(getApplicationContext())) {
					throw new IOException("not cached: " + fi.mRemoteFile);
				}
				source = fi.mRemoteFile;
			}
			mPlayer.setDataSource(source);
			// An audio track gets no display, so the surface of an earlier video is detached.
			mPlayer.setDisplay(fi.mType == FileItem.ContentType.VIDEO ? mHolder : null);
			// onPrepared starts the track once preparation finishes.
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot play " + fi.mRemoteFile, e);
			Toast.makeText(this, R.string.audio_download_fail, Toast.LENGTH_LONG).show();
			// A track that fails is skipped as if it had ended, which moves on to the next track
			// or ends the zone.
			onCompletion(mPlayer);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mp.start();
		showPlaying(true);
	}

	public void onCompletion(MediaPlayer mp) {
		// Any track but the last is followed by the next one. After the last, the play icon shows
		// and the activity closes after Config.PLAYER_AUTO_CLOSE, unless play is pressed or a
		// track is chosen first.
		if (mTrack < mZone.mAudios.size() - 1) {
			play(mTrack + 1);
		} else {
			showPlaying(false);
			mHandler.postDelayed(mClose, Config.PLAYER_AUTO_CLOSE);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, R.string.audio_download_fail, Toast.LENGTH_LONG).show();
		// The failed track counts as unprepared, so updatePosition uses only its start on the time
		// line.
		mPrepared = false;
		// Not handled: the player then calls onCompletion, which moves on.
		return false;
	}

	public void onPrev(View v) {
		// Within the first moments of a track, prev goes back a track; later it restarts it.
		if (mTrack > 0 && (!mPrepared || mPlayer.getCurrentPosition() <= Config.PLAYER_PREV_DELAY)) {
			play(mTrack - 1);
		} else if (mPrepared) {
			mPlayer.seekTo(0);
		}
	}

	public void onPlayPause(View v) {
		// Ignored until the track is prepared.
		if (!mPrepared) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			// Resuming cancels the auto close scheduled after the last track.
			mHandler.removeCallbacks(mClose);
			mPlayer.start();
		}
		// The icon follows the player's real state after the call.
		showPlaying(mPlayer.isPlaying());
	}

	public void onNext(View v) {
		// On the last track, next does nothing.
		if (mTrack < mZone.mAudios.size() - 1) {
			play(mTrack + 1);
		}
	}

	private void showPlaying(boolean playing) {
		((ImageButton) findViewById(R.id.pause)).setImageResource(
				playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	/**
	 * Moves the seek bar and time, and shows the slide and subtitle of the time line position.
	 */
	private void updatePosition() {
		// Time line position is the track's start plus the position within it. For example, 5000
		// ms into track 1 with mStarts {0, 30500} gives 35500.
		long pos = mStarts[mTrack] + (mPrepared ? mPlayer.getCurrentPosition() : 0);
		((PoiSeekBar) findViewById(R.id.progress_bar)).setProgress((int) pos);
		((TextView) findViewById(R.id.currenttime)).setText(formatTime(pos));

		// When spans overlap, the first slide in list order whose span holds pos wins, and the
		// loop stops there.
		int slide = -1;
		for (int n = 0; n < mZone.mImages.size() && slide < 0; n++) {
			if (isShown(pos, mZone.mImages.get(n).mTime, mZone.mImages.get(n).mDuration)) {
				slide = n;
			}
		}
		// slide can be set before mSlides arrives. The image then stays empty until onPostExecute
		// resets mSlide and redraws.
		if (slide != mSlide) {
			mSlide = slide;
			((ImageView) findViewById(R.id.image_view)).setImageBitmap(slide < 0 || mSlides == null ? null : mSlides[slide]);
			((TextView) findViewById(R.id.info_text)).setText(slide < 0 ? null : mZone.mImages.get(slide).mInfo);
		}

		// Same rule as for slides: the first subtitle whose span holds pos is chosen, and the text
		// view is hidden when there is none.
		int subtitle = -1;
		for (int n = 0; n < mZone.mSubTitles.size() && subtitle < 0; n++) {
			if (isShown(pos, mZone.mSubTitles.get(n).mTime, mZone.mSubTitles.get(n).mDuration)) {
				subtitle = n;
			}
		}
		if (subtitle != mSubtitle) {
			mSubtitle = subtitle;
			TextView tv = (TextView) findViewById(R.id.subtitle_text);
			tv.setText(subtitle < 0 ? null : mZone.mSubTitles.get(subtitle).mInfo);
			tv.setVisibility(subtitle < 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Whether pos (ms) lies in the span from time for duration (both seconds).
	 */
	private static boolean isShown(long pos, double time, double duration) {
		// Times are in seconds, so both ends are scaled to ms. The span includes its start but not
		// its end: time 2 with duration 3 holds pos 2000 to 2999 and 3000 to 4999, but not 5000.
		return pos >= time * 1000 && pos < (time + duration) * 1000;
	}

	private static String formatTime(long ms) {
		// Counts whole seconds only, and minutes are not wrapped into hours. 42500 ms gives 0:42
		// and 3725000 ms gives 62:05.
		long s = ms / 1000;
		return String.format("%d:%02d", s / 60, s % 60);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		// A video chosen before the surface existed is prepared now.
		if (mWaitSurface) {
			mWaitSurface = false;
			prepare();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// A later video track will then wait in play for the next surfaceCreated.
		mSurfaceReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only a web zone has a menu, and webUrlNavBar chooses which of two menus is inflated.
		if (mWebView == null) {
			return false;
		}
		getMenuInflater().inflate(mZone.webUrlNavBar ? R.menu.menu_web_view : R.menu.menu_web_view_no_nav_panel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These ids come only from the web menus, so mWebView is set whenever they arrive.
		if (item.getItemId() == R.id.back) {
			mWebView.goBack();
		} else if (item.getItemId() == R.id.forward) {
			mWebView.goForward();
		} else if (item.getItemId() == R.id.reload) {
			mWebView.reload();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Reads the zone's slides from the database cache, downloading the missing ones unless
	 * offline.
	 */
	protected class LoadSlidesTask extends AsyncTask<Void, Void, Bitmap[]> {
		@Override
		protected Bitmap[] doInBackground(Void... params) {
			boolean offline = PreferenceManager.getDefaultSharedPreferences(ZonePlayActivity.this).getBoolean("offline_mode_preference", false);
			Bitmap[] slides = new Bitmap[mZone.mImages.size()];
			// Stops early when cancelled; the remaining entries stay null.
			for (int n = 0; n < slides.length && !isCancelled(); n++) {
				FileItem fi = mZone.mImages.get(n);
				try {
					slides[n] = FileManager.getCachedBitmap(ZonePlayActivity.this, fi);
					// A slide missing from the cache is cached, with the offline flag passed on,
					// and read again only if caching reports success.
					if (slides[n] == null && FileManager.cacheFile(ZonePlayActivity.this, fi, null, offline)) {
						slides[n] = FileManager.getCachedBitmap(ZonePlayActivity.this, fi);
					}
				} catch (IOException e) {
					// A slide that fails is logged and stays null, and the other slides still
					// load.
					Log.e(LOG_TAG, "Cannot load " + fi.mRemoteFile, e);
				}
			}
			return slides;
		}

		@Override
		protected void onPostExecute(Bitmap[] result) {
			mSlides = result;
			// Shows the current slide again, now with its bitmap.
			mSlide = -1;
			updatePosition();
		}
	}
}
