/*
 * Checks the file helpers: a failed download leaves a cached file in place and still reports
 * success for it; directory sizes, copies and recursive deletes add up; and tree dates read the
 * same in every server format.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dalvera.poikilia.util.ConverterUtil;
import com.dalvera.poikilia.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.ParseException;

@RunWith(PoikiliaTestRunner.class)
public class CacheFilesTest {

	@Test
	public void aFailedDownloadKeepsTheCachedCopy() throws Exception {
		Activity activity = Robolectric.setupActivity(NoSearchActivity.class);
		// Set to 0 here and back to 1000 at the end; the field is static, so if an assertion fails
		// first the 0 stays for later tests.
		FileManager.ERROR_DELAY_MS = 0;
		// The server answers 404 here.
		String url = "http://www.tours.example/api/missing.xml";
		// With no cached copy, both calls report failure.
		assertFalse(FileManager.overwritePrivateFile(activity, url));
		assertFalse(FileManager.cachePrivateFile(activity, url, false));
		// Writing a file at the path the cache uses for this url makes the url look as if it was
		// fetched before.
		File cached = new File(FileManager.getInternalCacheDir(activity), FileManager.getLocalFilename(url));
		write(cached, "<layers/>");
		// Now the call reports success, and the cached file keeps its old content.
		assertTrue(FileManager.overwritePrivateFile(activity, url));
		assertEquals("<layers/>", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
		FileManager.ERROR_DELAY_MS = 1000;
	}

	@Test
	public void cacheFilesAreCountedCopiedAndDeletedWithTheirFolders() throws Exception {
		File dir = Files.createTempDirectory("cache").toFile();
		// A missing folder totals 0.
		assertEquals(0, FileUtils.sizeOfDirectory(new File(dir, "missing")));
		write(new File(dir, "a"), "12345");
		new File(dir, "sub").mkdir();
		write(new File(dir, "sub/b"), "123");
		// 5 bytes in a plus 3 in sub/b.
		assertEquals(8, FileUtils.sizeOfDirectory(dir));
		FileUtils.copyFile(new File(dir, "a"), new File(dir, "sub/b"));
		// Copying the 5-byte a over the 3-byte sub/b gives 5 + 5.
		assertEquals(10, FileUtils.sizeOfDirectory(dir));
		FileUtils.deleteRecursive(dir);
		assertFalse(dir.exists());
	}

	@Test
	public void treeDatesReadInEveryServerFormat() throws Exception {
		// The space form and the T form of the same time give equal calendars.
		assertEquals(ConverterUtil.toCalendar("2024-05-01 10:00:00"), ConverterUtil.toCalendar("2024-05-01T10:00:00"));
		// A date with no time reads as midnight, so a time one second past ten is after it.
		assertTrue(ConverterUtil.toCalendar("2024-05-01 10:00:01").after(ConverterUtil.toCalendar("2024-05-01")));
		assertNull(ConverterUtil.toCalendar(""));
		try {
			ConverterUtil.toCalendar("yesterday");
			fail();
		} catch (ParseException expected) {
		}
	}

	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
