/*
 * Helpers shared by the test classes: mounting external storage, pumping the main looper until a
 * condition holds within a bounded real-time wait, reaching a TabActivity's tab intent through
 * reflection and starting that tab's child, and loading the tours tree through RootActivity.
 * loadTours builds on the first two and must run before any test that reads LayersTree.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import java.util.concurrent.Callable;

/**
 * What several tests need: mounted storage, and waiting for background work.
 */
public class TestSupport {

	/**
	 * External storage is "removed" until a test mounts it; the caches live there.
	 */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Runs the main looper until the condition holds (background tasks run on real threads).
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Robolectric fakes the clock inside the sandbox, so the wait counts real sleeps.
		for (int i = 0; i < 2000; i++) {
			// Runs the posted main-thread work first, so that results a background thread handed
			// back are seen before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// 2000 tries of 10 ms each cap the wait at about 20 seconds plus the time the idles
			// take.
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * The intent of the tab with this tag, as the tab activity set it up.
	 */
	public static Intent tabIntent(TabActivity tabs, String tag) {
		// TabHost keeps its specs in the private field mTabSpecs; each spec's content strategy
		// holds the intent its content was set with. A tag that no spec has returns null.
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(tabs.getTabHost(), "mTabSpecs");
		for (TabHost.TabSpec spec : specs) {
			if (tag.equals(spec.getTag())) {
				Object content = ReflectionHelpers.getField(spec, "mContentStrategy");
				return ReflectionHelpers.getField(content, "mIntent");
			}
		}
		return null;
	}

	/**
	 * Does the host's part that Robolectric leaves out: starts the tab's child activity from the
	 * tab's intent, with the tab activity as its parent.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tabChild(TabActivity tabs, String tag) throws Exception {
		Intent intent = tabIntent(tabs, tag);
		// The child's class is read from the tab intent's component, so the cast matches whatever
		// the tab was set up to start.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// The parent is set before setup, so the child already has it when its creation runs.
		shadowOf(controller.get()).setParent(tabs);
		return controller.setup().get();
	}

	/**
	 * Loads the tours tree from the replacement server through the tours tab, as the app does
	 * (storage mounted, tree reset first), and returns the tab once it lists the projects. The
	 * RootActivity can serve as the Activity that other screens' code needs.
	 */
	public static RootActivity loadTours() throws Exception {
		// Storage is mounted and the tree reset before RootActivity is created, since creating it
		// starts the load and the caches live on that storage.
		mountStorage();
		LayersTree.reset();
		final RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// The list gets an adapter once the projects are listed, which is when the load is done.
		idleUntil(() -> ((ListView) root.findViewById(R.id.list)).getAdapter() != null);
		return root;
	}
}
