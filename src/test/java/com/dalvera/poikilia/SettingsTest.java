/*
 * Tests the settings screen and the two screens it links to: the cache screen, whose clear action
 * wipes cached files and resets every tour's download state, and the phone id screen, which shows,
 * copies and mails the device id. Download state lives in two places, the layer's mDownloadState
 * and the UserFile preference named LayerState plus the tour id, and the cache tests seed both
 * before clearing. clear drives the confirm dialog and waits for the screen to finish, which marks
 * clearing as done.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.text.format.Formatter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(PoikiliaTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsOfferOfflineModeCacheAndPhoneId() throws Exception {
		RootActivity root = TestSupport.loadTours();
		// The menu item only records the intent; the preferences screen is built by hand from it.
		shadowOf(root).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(AppPreferences.class.getName(), intent.getComponent().getClassName());
		AppPreferences prefs = Robolectric.buildActivity(AppPreferences.class, intent).setup().get();
		assertTrue(prefs.findPreference("offline_mode_preference") instanceof CheckBoxPreference);
		assertEquals(CacheControlActivity.class.getName(),
				prefs.findPreference("cache_preference").getIntent().getComponent().getClassName());
		assertEquals(PhoneIdActivity.class.getName(),
				prefs.findPreference("id_phone_preference").getIntent().getComponent().getClassName());
	}

	@Test
	public void cacheScreenShowsTheSizeAndClearEmptiesItAndResetsDownloads() throws Exception {
		RootActivity root = TestSupport.loadTours();
		// Both records of tour 1's download state are set to 1 so that the reset to 0 shows.
		root.getSharedPreferences("UserFile", 0).edit().putInt("LayerState1", 1).commit();
		LayersTree.getLayer("1").mDownloadState = 1;
		final CacheControlActivity cache = Robolectric.setupActivity(CacheControlActivity.class);
		final TextView info = (TextView) cache.findViewById(R.id.text_info);
		// The size text is filled asynchronously.
		TestSupport.idleUntil(() -> info.getText().length() > 0);
		long size = FileManager.getCacheSize(cache);
		assertTrue(size > 0);
		// The expected text uses the same resource and formatter as the screen, fed the size
		// FileManager reports now.
		assertEquals(cache.getString(R.string.cache_small_print, Formatter.formatFileSize(cache, size)), info.getText().toString());

		clear(cache);
		assertEquals(0, cache.getDir("poi", 0).list().length);
		assertEquals(0, LayersTree.getLayer("1").mDownloadState);
		// The default of -1 tells a missing key from one written back as 0, so clearing must reset
		// the key, not remove it.
		assertEquals(0, root.getSharedPreferences("UserFile", 0).getInt("LayerState1", -1));
	}

	@Test
	public void clearingBeforeTheToursAreLoadedStillResetsDownloads() throws Exception {
		TestSupport.mountStorage();
		// Clearing the static layer list makes the screen run as if the tours had never been
		// loaded, so only the preference can record the reset.
		ReflectionHelpers.setStaticField(LayersTree.class, "mLayers", null);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("UserFile", 0).edit().putInt("LayerState2", 1).commit();
		clear(Robolectric.setupActivity(CacheControlActivity.class));
		assertEquals(0, app.getSharedPreferences("UserFile", 0).getInt("LayerState2", -1));
	}

	/** Clear, confirmed; the screen closes when done. */
	private static void clear(final CacheControlActivity cache) throws Exception {
		cache.findViewById(R.id.clear_cache).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cache.getString(R.string.clear_cache_title), shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> cache.isFinishing());
	}

	@Test
	public void phoneIdIsShownCopiedAndMailed() throws Exception {
		PhoneIdActivity phone = Robolectric.setupActivity(PhoneIdActivity.class);
		String id = RootActivity.getDeviceId(phone);
		// Activity and application context must give the same id.
		assertEquals(id, RootActivity.getDeviceId(RuntimeEnvironment.getApplication()));
		assertEquals(id, ((TextView) phone.findViewById(R.id.text_info)).getText().toString());

		phone.findViewById(R.id.copy_id).performClick();
		ClipboardManager clipboard = (ClipboardManager) phone.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		phone.findViewById(R.id.email_id).performClick();
		Intent chooser = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent travels inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(id, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(phone.getString(R.string.phone_id_preference), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void withoutAMailAppAToastSaysSo() throws Exception {
		PhoneIdActivity phone = Robolectric.setupActivity(PhoneIdActivity.class);
		// With activity checking on, Robolectric's startActivity throws when no activity matches,
		// so the tap must fall back to the toast and start nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		phone.findViewById(R.id.email_id).performClick();
		assertNull(shadowOf(phone).getNextStartedActivity());
		assertEquals(phone.getString(R.string.email_application_not_available), ShadowToast.getTextOfLatestToast());
	}
}
