/*
 * Tests the tour detail screen: what it shows once the tour's data has loaded, directions, the
 * price and buy button, the map tab's marker, which of the zone and POI files come from the cache,
 * the offline and no-network messages, and starting a tour through the sponsor screen. Each test
 * starts with loadTours, then uses detail(id), which waits until the screen shows or an error
 * dialog replaces the progress dialog. cache() writes a file into the app's private "poi" folder
 * under the name FileManager gives the request address, so the screen finds it as a cached copy.
 */
package com.dalvera.poikilia;

import static com.dalvera.poikilia.TourHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;

import com.dalvera.poikilia.billing.PurchaseDatabase;
import com.dalvera.poikilia.map.overlay.google.TourOverlay;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

/**
 * A tour's detail screen (zones and POIs from the server) and starting the tour from it.
 */
@RunWith(PoikiliaTestRunner.class)
public class TourDetailTest {

	@Before
	public void load() throws Exception {
		TestSupport.loadTours();
	}

	@Test
	public void directionsLeadToTheFirstStopInAnyLocale() throws Exception {
		TourDetailActivity d = detail("2");
		Locale before = Locale.getDefault();
		// The address is built under a German default locale, which writes decimal commas; the
		// expected text uses Locale.US, so the screen must write dots.
		Locale.setDefault(Locale.GERMANY);
		try {
			d.onDirections(null);
		} finally {
			Locale.setDefault(before);
		}
		Zone first = LayersTree.getLayer("2").mZones.get(0);
		// %f writes six decimals, so the destination is the first zone's latitude and longitude in
		// that form.
		assertEquals(String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", first.lat, first.lng), started().getDataString());
	}

	@Test
	public void detailShowsTheTourWithItsPriceAndMap() throws Exception {
		TourDetailActivity d = detail("2");
		Layer layer = LayersTree.getLayer("2");
		assertEquals(3, layer.mZones.size());
		assertEquals(2, layer.mPois.size());
		assertEquals("New Town and Calton Hill", text(d, R.id.name));
		// The summary line is built from the tour's data: its stop count, length and duration.
		assertEquals("3 stops, 1.2 km, about 30 minutes", text(d, R.id.info));
		assertTrue(text(d, R.id.levelDescr).startsWith("From the National Gallery"));
		// As on the zone screen, the icon's bitmap width is compared with the width of the frame
		// image.
		Bitmap frame = BitmapFactory.decodeResource(d.getResources(), R.drawable.layer_details_image_frame);
		Bitmap icon = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.icon)).getDrawable()).getBitmap();
		assertEquals(frame.getWidth(), icon.getWidth());

		Button buy = (Button) d.findViewById(R.id.buy_tour);
		assertEquals(View.VISIBLE, buy.getVisibility());
		// The button shows the tour's price because tour 2 is not bought.
		assertEquals("Buy this tour for $1.99", buy.getText().toString());
		buy.performClick();
		// The click's work is posted, so the billing message shows only after idle.
		idle();
		assertEquals(string(R.string.billing_not_supported_message), message());

		((TabHost) d.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		MapView map = (MapView) d.findViewById(R.id.mapview);
		assertTrue(map.isShown());
		// The first overlay is a TourOverlay with a single marker, the tour's first zone.
		TourOverlay overlay = (TourOverlay) map.getOverlays().get(0);
		assertEquals(1, overlay.size());
		Zone first = layer.mZones.get(0);
		GeoPoint marker = overlay.mOverlays.get(0).getPoint();
		// GeoPoint holds microdegrees as ints, so the expected values use the same multiply by 1E6
		// and the same truncation.
		assertEquals((int) (first.lat * 1E6), marker.getLatitudeE6());
		assertEquals((int) (first.lng * 1E6), marker.getLongitudeE6());
	}

	@Test
	public void onlineZonesAreFetchedAgainWhilePoisComeFromTheCache() throws Exception {
		// The cached zones file holds one stop, "Old stop", yet the layer ends up with four zones
		// headed by Castle Esplanade, so online the zones are fetched again.
		cache(Config.XmlZonesUrl, "<zones><entry id=\"9\" layer=\"1\" browse=\"1\" pay=\"0\"><title>Old stop</title>"
				+ "<description>Gone</description><point>55.9 -3.1</point></entry></zones>");
		// The cached POIs file holds one place, and the layer ends up with just that place, so
		// POIs are read from the cache.
		cache(Config.XmlPoisUrl, "<pois><entry id=\"9\" layer=\"1\" browse=\"1\" category=\"1\" active=\"1\">"
				+ "<title>Cached place</title><point>55.9 -3.1</point></entry></pois>");
		detail("1");
		Layer layer = LayersTree.getLayer("1");
		assertEquals(4, layer.mZones.size());
		assertEquals("Castle Esplanade", layer.mZones.get(0).text);
		assertEquals(1, layer.mPois.size());
		assertEquals("Cached place", layer.mPois.get(0).title);
	}

	@Test
	public void aBrokenCachedZonesFileOfflineShowsTheErrorAndCloses() throws Exception {
		// The cached zones file is unfinished XML, and offline the screen can only read that file.
		File zones = cache(Config.XmlZonesUrl, "<zones><entry id=\"9\"></zones>");
		setPreference("offline_mode_preference", true);
		TourDetailActivity d = detail("1");
		// The detail layout never shows, the broken file is deleted, and the error dialog's
		// positive button finishes the screen.
		assertNull(d.findViewById(R.id.name));
		assertFalse(zones.exists());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
	}

	@Test
	public void aRecordedPurchaseHidesTheBuyButton() throws Exception {
		// The purchase is recorded before the screen opens.
		PurchaseDatabase purchases = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		purchases.updatePurchase("tour.newtown", 1);
		purchases.close();
		TourDetailActivity d = detail("2");
		// Advances the fake clock by three seconds and runs the main-looper work that falls due,
		// which the checks below wait on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, d.findViewById(R.id.buy_tour).getVisibility());
		assertTrue(LayersTree.getLayer("2").mOwned);
	}

	@Test
	public void startingATourWithAnAdShowsTheSponsorOnce() throws Exception {
		// Tour 2 has an ad, so Start tour goes to SponsorsActivity for the tour and the detail
		// screen finishes.
		TourDetailActivity d = detail("2");
		click(d.getWindow().getDecorView(), string(R.string.start_tour));
		SponsorsActivity s = open(SponsorsActivity.class, assertStarts(SponsorsActivity.class, "2", started()));
		assertTrue(d.isFinishing());
		final View progress = s.findViewById(R.id.progress_bar);
		// The progress bar hides once the ad image has loaded; the image must also be in the
		// public cache.
		TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
		ImageView ad = (ImageView) s.findViewById(R.id.ad_img_view);
		assertTrue(((BitmapDrawable) ad.getDrawable()).getBitmap() != null);
		assertTrue(FileManager.isPublicCached(s, LayersTree.getLayer("2").mAdUrl));

		// No ad action is set, so tapping the ad continues into the tour.
		ad.performClick();
		idle();
		assertStarts(TourTabActivity.class, "2", started());
		assertTrue(s.isFinishing());

		// The same tour started again skips the sponsor screen, so the ad shows only once.
		click(detail("2").getWindow().getDecorView(), string(R.string.start_tour));
		assertStarts(TourTabActivity.class, "2", started());
	}

	@Test
	public void offlineATourNotDownloadedCannotStartOrDownload() throws Exception {
		TourDetailActivity d = detail("1");
		// Tour 1 has no buy button, since it is not for sale.
		assertEquals(View.GONE, d.findViewById(R.id.buy_tour).getVisibility());
		// With offline mode set after the screen has loaded, both Start tour and the download
		// centre only explain, and nothing is started.
		setPreference("offline_mode_preference", true);
		click(d.getWindow().getDecorView(), string(R.string.start_tour));
		assertEquals(string(R.string.offline_message), message());
		click(d.getWindow().getDecorView(), string(R.string.download_centre));
		assertEquals(string(R.string.preload_offline_message), message());
		assertNull(started());
	}

	@Test
	public void withoutNetworkOrCacheTheTourHasNoData() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, and nothing cached from before: the screen opens, but Start tour says
		// there is no data.
		shadowOf(cm).setActiveNetworkInfo(null);
		TourDetailActivity d = detail("1");
		click(d.getWindow().getDecorView(), string(R.string.start_tour));
		assertEquals(string(R.string.no_data_message), message());
		assertNull(started());
	}

	/** Puts text in the private cache under the address the detail screen asks tour 1's file from. */
	private static File cache(String format, String xml) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String url = String.format(format, "1", 0f, 0f, app.getString(R.string.app_id), RootActivity.getDeviceId(app));
		File file = new File(app.getDir("poi", 0), FileManager.getLocalFilename(url));
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
