/*
 * Walks through the app from its launcher entry, following each activity's next started intent
 * until one starts nothing. For each screen it idles the main looper, prints the visible texts and
 * saves the decor view as a PNG numbered by mScreens. For tab hosts it builds each tab child
 * through TestSupport, waits for the serial AsyncTask queue to drain, then captures that child as
 * its own screen.
 */
package com.dalvera.poikilia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, its host: the manifest's launcher activity, then every
 * activity it opens; Robolectric starts no tab children, so this does the host's part for them.
 * For each screen it prints the visible texts and saves a PNG under target/screens/.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(PoikiliaTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Counts the saved screens so the file names sort in the order taken; the third screen gets
	 * the prefix 03-.
	 */
	private int mScreens;

	@Test
	public void start() throws Exception {
		TestSupport.mountStorage();
		// The manifest's first launcher entry is the app; the journey planner has its own.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Names of every activity in the package that answers the launcher intent.
		List<String> launchers = new ArrayList<String>();
		for (ResolveInfo info : pm.queryIntentActivities(launch, 0)) {
			launchers.add(info.activityInfo.name);
		}
		String first = null;
		// The package's activity list follows the manifest, so the first entry that is also a
		// launcher is taken.
		for (ActivityInfo info : pm.getPackageInfo(launch.getPackage(), PackageManager.GET_ACTIVITIES).activities) {
			if (first == null && launchers.contains(info.name)) {
				first = info.name;
			}
		}
		Activity activity = open(launch.setClassName(launch.getPackage(), first));
		// Each pass handles one activity: advance the looper, take its started intent, capture its
		// tabs, then open the next one.
		while (activity != null) {
			// The splash waits 2 s before it opens the main screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// Only the first intent the activity started is followed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (activity instanceof TabActivity) {
				List<TabHost.TabSpec> specs = ReflectionHelpers.getField(((TabActivity) activity).getTabHost(), "mTabSpecs");
				for (TabHost.TabSpec spec : specs) {
					Activity child = TestSupport.tabChild((TabActivity) activity, spec.getTag());
					// Give the tab's background loading (the tours from the server) time to finish:
					// AsyncTasks run one after another, so this marker runs once the tab's have.
					CountDownLatch tasksDone = new CountDownLatch(1);
					AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
					// await's result is ignored, so after 60 s the test goes on even if the queue
					// has not drained.
					tasksDone.await(60, TimeUnit.SECONDS);
					// Forty rounds of idling with 50 ms sleeps give about 2 s for results posted
					// from other threads to reach the main looper.
					for (int i = 0; i < 40; i++) {
						shadowOf(Looper.getMainLooper()).idle();
						Thread.sleep(50);
					}
					show(child, "tab " + spec.getTag());
				}
			}
			activity = next == null ? null : open(next);
		}
	}

	private Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, post-create, resume and visible, so the window has a decor
		// view ready to draw.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		show(activity, cls.getSimpleName());
		return activity;
	}

	private void show(Activity activity, String name) throws Exception {
		// Runs pending main-thread work first, so the printed texts and the drawing reflect it.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + name + " (" + activity.getTitle() + ")");
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is printed, after the screen's own texts.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			printTexts(dialog.getWindow().getDecorView());
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// A view that has not been laid out has size 0, and createBitmap needs at least 1x1.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Spaces in the name become dashes, so a screen named "tab x" taken fifth is saved as
		// 05-tab-x.png.
		File png = new File(dir, String.format("%02d-%s.png", ++mScreens, name.replace(' ', '-')));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  -> " + png);
	}

	private static void printTexts(View view) {
		// Invisible and gone views are skipped along with their whole subtree; empty texts are not
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
