/*
 * Exercises the launch path and the tours tab: splash activities that start a tab activity after a
 * delay, the list of projects and their tours, buying, reloading, and reading the layers answer
 * from the private cache. Most tests start from TestSupport.loadTours, then open the first project
 * with openProject and fetch rows through row. Both wait with TestSupport.idleUntil because the
 * list is filled asynchronously. Offline tests write straight into the file FileManager maps the
 * layers URL to, under the app's private "poi" directory, then call LayersTree.reset so the next
 * RootActivity has to read that file.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvera.poikilia.WallsGardens.WallsGardensActivity;
import com.dalvera.poikilia.WallsGardens.WallsGardensListActivity;
import com.dalvera.poikilia.billing.PurchaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(PoikiliaTestRunner.class)
public class ToursTabTest {

	/**
	 * DISPLAY_HELP_MENU_ITEM is a static that the launcher splash sets to false, so it is restored
	 * after each test to keep later tests from seeing it off.
	 */
	@After
	public void restoreHelpItem() {
		Config.DISPLAY_HELP_MENU_ITEM = true;
	}

	@Test
	public void launcherShowsSplashThenTabsWithTheProjects() throws Exception {
		TestSupport.mountStorage();
		LayersTree.reset();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WallsGardensActivity splash = Robolectric.buildActivity(WallsGardensActivity.class, launch).setup().get();
		assertFalse(Config.DISPLAY_HELP_MENU_ITEM);
		// The launch intent resolves to WallsGardensActivity. Nothing has started after 1900 ms,
		// but WallsGardensListActivity has started after 100 ms more, which places the splash
		// delay after 1900 ms and no later than 2000 ms. The splash also finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(WallsGardensListActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		TabActivity tabs = Robolectric.buildActivity(WallsGardensListActivity.class, main).setup().get();
		// The tabs are "home", which hosts HomeActivity, and "tours", whose child RootActivity
		// holds the project list.
		assertEquals(2, tabs.getTabHost().getTabWidget().getTabCount());
		assertEquals(HomeActivity.class.getName(), TestSupport.tabIntent(tabs, "home").getComponent().getClassName());
		RootActivity root = TestSupport.tabChild(tabs, "tours");
		final ListView list = (ListView) root.findViewById(R.id.list);
		// The tree loads asynchronously, so the test waits until exactly one project row exists
		// before reading its name and tour count.
		TestSupport.idleUntil(() -> list.getChildCount() == 1);
		final View row = list.getChildAt(0);
		assertEquals("Edinburgh on foot", text(row, R.id.name));
		assertEquals("2 tours", text(row, R.id.stops));
		// The thumbnail comes from the server and replaces the placeholder in the row.
		TestSupport.idleUntil(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap()
						== ImageManager.getInstance(root).getImage((String) row.getTag()));
	}

	@Test
	public void genericSplashOpensTheGenericTabs() throws Exception {
		TestSupport.mountStorage();
		LayersTree.reset();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Two seconds covers the splash delay, after which the generic splash opens
		// PoikiliaTabActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(PoikiliaTabActivity.class.getName(), main.getComponent().getClassName());
		// Left with Back during its delay, a splash opens nothing.
		LayersTree.reset();
		// This splash is destroyed while its delay is still running, and nothing is started
		// afterwards. LayersTree is reset first so this splash also starts with no tree loaded.
		SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(left).getNextStartedActivity());
		// The tabs are built from the intent the first splash produced.
		TabActivity tabs = Robolectric.buildActivity(PoikiliaTabActivity.class, main).setup().get();
		RootActivity root = TestSupport.tabChild(tabs, "tours");
		final ListView list = (ListView) root.findViewById(R.id.list);
		TestSupport.idleUntil(() -> list.getChildCount() == 1);
		assertEquals("Edinburgh on foot", text(list.getChildAt(0), R.id.name));
	}

	@Test
	public void projectListsItsToursAndBackReturnsToProjects() throws Exception {
		RootActivity root = TestSupport.loadTours();
		ListView list = openProject(root);
		// Opening a project shows its name in info_text. The free tour's button reads "Free" and
		// is disabled, with the empty preload icon, while the paid tour shows its price and an
		// enabled button.
		assertEquals("Edinburgh on foot", text(root.getWindow().getDecorView(), R.id.info_text));
		View free = row(list, 0);
		assertEquals("Old Town: the Royal Mile", text(free, R.id.name));
		assertEquals("4 stops", text(free, R.id.stops));
		assertEquals("4 stops, 1.8 km, about 45 minutes", text(free, R.id.info));
		assertEquals("Free", text(free, R.id.bt_buy));
		assertFalse(free.findViewById(R.id.bt_buy).isEnabled());
		assertEquals(R.drawable.icon_preloaded_empty,
				shadowOf(((ImageView) free.findViewById(R.id.icon_preloaded)).getDrawable()).getCreatedFromResId());
		View paid = row(list, 1);
		assertEquals("3 stops", text(paid, R.id.stops));
		assertEquals("$1.99", text(paid, R.id.bt_buy));
		assertTrue(paid.findViewById(R.id.bt_buy).isEnabled());

		// Back from the tour list swaps the project adapter back in and leaves the activity
		// running.
		root.onBackPressed();
		assertTrue(list.getAdapter() instanceof ProjectAdapter);
		assertFalse(root.isFinishing());
	}

	@Test
	public void tappingATourOpensItsDetail() throws Exception {
		RootActivity root = TestSupport.loadTours();
		ListView list = openProject(root);
		// The second row belongs to tour "2", so clicking it starts TourDetailActivity for that
		// id.
		list.performItemClick(row(list, 1), 1, 1);
		assertStarts(TourDetailActivity.class, "2", shadowOf(root).getNextStartedActivity());
	}

	@Test
	public void buyingAPaidTourShowsBillingNotSupportedAndStaysLocked() throws Exception {
		RootActivity root = TestSupport.loadTours();
		ListView list = openProject(root);
		// In the test environment, buying shows the billing-not-supported dialog. The layer stays
		// unowned and the purchase database holds no record for the tour's product id.
		row(list, 1).findViewById(R.id.bt_buy).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(root.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
		assertFalse(LayersTree.getLayer("2").mOwned);
		assertFalse(new PurchaseDatabase(root).isOwned("tour.newtown"));
	}

	@Test
	public void reloadFetchesTheTreeAgain() throws Exception {
		RootActivity root = TestSupport.loadTours();
		List<?> before = LayersTree.getAllLayers();
		// The cached answer is deleted so the reload has to fetch it again. The delete must
		// succeed, so the test fails if the file is not at the path built here.
		assertTrue(new File(root.getDir("poi", 0), FileManager.getLocalFilename(layersUrl(root))).delete());
		shadowOf(root).clickMenuItem(R.id.reload);
		// The != compares references, so the wait ends only when a new layer list has replaced the
		// old one and loading is complete. The cache file exists again afterwards.
		TestSupport.idleUntil(() -> LayersTree.getAllLayers() != before && LayersTree.isLoaded());
		assertEquals(2, LayersTree.getAllLayers().size());
		assertTrue(FileManager.getPrivateCachedStream(root, layersUrl(root)) != null);
	}

	@Test
	public void offlineTheToursComeFromTheCache() throws Exception {
		RootActivity online = TestSupport.loadTours();
		setPreference("offline_mode_preference", true);
		// The cached tree is marked, so the list can only have come from it.
		String cached = new String(FileManager.getPrivateCachedStream(online, layersUrl(online)).readAllBytes(), "UTF-8");
		write(online, cached.replace("Edinburgh on foot", "Edinburgh (cached)"));
		LayersTree.reset();
		// With offline mode on and the tree reset, a fresh RootActivity can only get the marked
		// name from the cached file.
		RootActivity root = Robolectric.setupActivity(RootActivity.class);
		ListView list = (ListView) root.findViewById(R.id.list);
		TestSupport.idleUntil(() -> list.getChildCount() == 1);
		assertEquals("Edinburgh (cached)", text(list.getChildAt(0), R.id.name));
	}

	@Test
	public void offlineWithNothingCachedSaysSo() throws Exception {
		TestSupport.mountStorage();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		LayersTree.reset();
		// There is no active network and only storage is mounted, so the activity ends at the
		// no_layer_offline dialog with an empty list.
		RootActivity root = Robolectric.setupActivity(RootActivity.class);
		assertDialog(root, R.string.no_layer_offline_title);
	}

	@Test
	public void aStoredAnswerThatIsNotLayersXmlSaysSo() throws Exception {
		// The replacement server only answers layers XML, so the answer is stored and read offline.
		TestSupport.mountStorage();
		Context app = RuntimeEnvironment.getApplication();
		setPreference("offline_mode_preference", true);
		// An HTML page stored as the layers answer is read in offline mode and rejected, leading
		// to the no_layer_xml dialog.
		write(app, "<html><body>Sign in to the Wi-Fi</body></html>");
		LayersTree.reset();
		RootActivity root = Robolectric.setupActivity(RootActivity.class);
		assertDialog(root, R.string.no_layer_xml_title);
	}

	@Test
	public void aNewerTreeMarksADownloadedTourAsOutdated() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Both layers are stored as state 1 with a date. After loading, layer 1's stored date is
		// replaced by the tree's date and its state becomes 2, which the row shows with the half
		// preload icon. Layer 2 stays at state 1.
		app.getSharedPreferences("UserFile", 0).edit()
				.putInt("LayerState1", 1).putString("LayerDate1", "2024-04-01 10:00:00")
				.putInt("LayerState2", 1).putString("LayerDate2", "2024-06-15T09:30:00").commit();
		RootActivity root = TestSupport.loadTours();
		assertEquals(2, LayersTree.getLayer("1").mDownloadState);
		assertEquals("2024-05-01 10:00:00", app.getSharedPreferences("UserFile", 0).getString("LayerDate1", ""));
		assertEquals(1, LayersTree.getLayer("2").mDownloadState);
		ListView list = openProject(root);
		assertEquals(R.drawable.icon_preloaded_half,
				shadowOf(((ImageView) row(list, 0).findViewById(R.id.icon_preloaded)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Clicks the first row, which is the project, and returns the same ListView once its adapter
	 * has become a TourAdapter.
	 */
	private static ListView openProject(RootActivity root) throws Exception {
		ListView list = (ListView) root.findViewById(R.id.list);
		list.performItemClick(row(list, 0), 0, 0);
		assertTrue(list.getAdapter() instanceof TourAdapter);
		return list;
	}

	/**
	 * Waits until the list has more than i children and child i has a tag, because a row can exist
	 * before it is filled. getChildAt counts visible children, so i matches the adapter position
	 * only while the first row is on screen.
	 */
	private static View row(final ListView list, final int i) throws Exception {
		TestSupport.idleUntil(() -> list.getChildCount() > i && list.getChildAt(i).getTag() != null);
		return list.getChildAt(i);
	}

	private static String layersUrl(Context ctx) {
		// Builds the layers URL from Config.XmlLayersUrl with two float zeros, the app id and the
		// device id. The arguments must follow the format's placeholders, and Locale.US fixes how
		// the floats are printed, so the name matches the cache file's name.
		return String.format(Locale.US, Config.XmlLayersUrl, 0f, 0f, ctx.getString(R.string.app_id), RootActivity.getDeviceId(ctx));
	}

	/** Puts text in the private cache as the layers.xml answer. */
	private static void write(Context ctx, String text) throws Exception {
		// Uses the same path that FileManager derives for the layers URL, so the text replaces
		// whatever answer was cached there.
		FileOutputStream out = new FileOutputStream(new File(ctx.getDir("poi", 0), FileManager.getLocalFilename(layersUrl(ctx))));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Waits for any alert dialog, then checks its title and that the list shows no rows.
	 */
	private static void assertDialog(RootActivity root, final int titleId) throws Exception {
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(root.getString(titleId), shadowOf(dialog).getTitle());
		assertEquals(0, ((ListView) root.findViewById(R.id.list)).getCount());
	}
}
