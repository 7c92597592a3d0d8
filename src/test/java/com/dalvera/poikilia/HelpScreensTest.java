package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	@Test
	public void helpShowsTheBundledHelpPage() {
		HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
		WebView web = (WebView) help.findViewById(R.id.aboutview);
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
	}
}
