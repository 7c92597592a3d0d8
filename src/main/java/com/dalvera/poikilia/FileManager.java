/*
 * Downloads remote files and keeps them in two caches. Public files are saved as plain files in an
 * external-storage cache directory, and private files are stored as rows through a database
 * adapter, with an internal app directory also holding direct file copies. initCacheDir sets the
 * shared static directories and opens the shared PDbAdapter, and the helpers that go through
 * getInternalCacheDir or getExternalCacheDir call it lazily while a directory is still null. Cache
 * entries are keyed by getLocalFilename, a decimal hash of the URL, so the lookup, download and
 * delete methods agree on a name. The caching methods retry up to NRETRIES times, mostly with
 * ERROR_DELAY_MS pauses, and judge success by whether the file or row exists afterwards.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Uses both external and internal storage to save different type of files.
 * Private files are cached in the database.
 */
public class FileManager {

	/**
	 * Callbacks for downloadImage and the byte-array downloadFile: onProgress gets a rounded
	 * percentage of the announced content length, and isStopTransfer is polled after each
	 * 1024-byte chunk is read, where true abandons the transfer.
	 */
	public interface OnProgressListener {
	    void onProgress(int progress);
	    boolean isStopTransfer();
	}
	
	// Image cache.
	public static File mExternalStorageCacheDir = null;
	// Internal storage is filesystem partition assigned to the application, not filesystem temp.
	public static File mInternalStorageCacheDir = null;
	// Temp directory, filesystem temp.
	public static File mExternalStorageTempDir = null;

	/**
	 * Set only by initCacheDir from hasStorage; when false the external cache and temp directories
	 * are not created, though their paths are still assigned.
	 */
	public static boolean mExternalStorageAvailable = false;

	/**
	 * Shared by every call and created once; it is null before initCacheDir, after close, or when
	 * opening failed, and every database-backed method treats null as nothing cached.
	 */
	private static PDbAdapter mDbHelper = null;
	/**
	 * 4096-byte buffer used by downloadFile's output wrapper, by copy and by loadBitmap.
	 */
	private static final int IO_BUFFER_SIZE = 1024 * 4;
	/**
	 * Pause between retry attempts; with NRETRIES at 4 a loop waits at most three times, about
	 * 3000 ms at the default.
	 */
	public static int ERROR_DELAY_MS = 1000;
	static final int NRETRIES = 4;
	static final String LOG_TAG = "poikilia";

	public static void initCacheDir(Activity callingActivity)
	{
		mExternalStorageAvailable = hasStorage();
		String appName = callingActivity.getString(R.string.app_id);

		mExternalStorageCacheDir = new File(Environment.getExternalStorageDirectory(),
	            "/Android/data/com.dalvera.poikilia." + appName + "/cache/");
		// When the app cache dir is unavailable the internal cache falls back to the external
		// cache directory, so both fields then point at the same File.
		if (callingActivity.getCacheDir() != null)
		{
			// getDir creates the directory if it is missing.
			mInternalStorageCacheDir = callingActivity.getDir("poi", Context.MODE_PRIVATE);
		}
		else
		{
			mInternalStorageCacheDir = mExternalStorageCacheDir;
		}
		
		if (mExternalStorageAvailable)
		{
			if (!mExternalStorageCacheDir.exists())
			{
				mExternalStorageCacheDir.mkdirs();
			}
		}
		
    	mExternalStorageTempDir = new File(Environment.getExternalStorageDirectory(),
    			"/Android/data/com.dalvera.poikilia." + appName + "/temp/");
    	if (mExternalStorageAvailable)
    	{
			if (!mExternalStorageTempDir.exists())
			{
				mExternalStorageTempDir.mkdirs();
			}
    	}
    	
		// The adapter is reused across repeated calls, but open runs every time, so calling
		// initCacheDir again reopens a database closed by close.
		if (mDbHelper == null)
		{
			mDbHelper = new PDbAdapter(callingActivity);
		}
		try
		{
			mDbHelper.open();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Cannot open database. Set to null to disable database dependent features.
			mDbHelper = null;
		}
	}
	
	/**
	 * The adapter is nulled even if closing throws, so the next initCacheDir builds a fresh
	 * PDbAdapter; until then private caching reports nothing cached.
	 */
	public static void close()
	{
		try
		{
			if (mDbHelper != null)
				mDbHelper.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		mDbHelper = null;
	}
	
	/**
	 * True only for the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
	 */
	public static boolean hasStorage() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Return the path to application private cache directory. If it have never been used before, this will initialize it
	 * as well.
	 */
	public static String getInternalCacheDir(Activity ctx)
	{
		if (mInternalStorageCacheDir == null)
		{
			initCacheDir(ctx);
		}
		return mInternalStorageCacheDir.getAbsolutePath();
	}
	
	/**
	 * Return the path to application external cache directory. If it have never been used before, this will initialize it
	 * as well.
	 */
	public static String getExternalCacheDir(Activity ctx)
	{
		if (mExternalStorageCacheDir == null)
		{
			initCacheDir(ctx);
		}
		return mExternalStorageCacheDir.getAbsolutePath();
	}
	
	/**
	 * Looks only in the external cache under the hashed URL name, so a file that downloadImage
	 * saved under another name is not found.
	 */
	public static boolean isPublicCached(Activity ctx, String url)
	{
    	String filename = getLocalFilename(url);
    	String cachedir = getExternalCacheDir(ctx);
    	File img_cache = new File(cachedir, filename);
    	return img_cache.exists();
	}
	
	/**
	 * Download file and places it in the public cache directory.
	 */
    public static boolean cachePublicImage(Activity ctx, String url) throws IOException
    {
    	String filename = getLocalFilename(url);
    	String cacheDir = getExternalCacheDir(ctx);
    	File img_cache = new File(cacheDir, filename);
    	// The first attempt downloads at once and later ones wait ERROR_DELAY_MS first.
    	// downloadImage's result string is ignored and its IOException propagates out of the
    	// method, so success is judged only by the file existing.
    	for (int i = 0; i < NRETRIES; i++)
    	{
    		
    		if (img_cache.exists())
    		{
    			// Successful. Stop trying.
    			break;
    		}
    		
    		if (i > 0)
    		{
    			sleep(ERROR_DELAY_MS);
				android.util.Log.e(LOG_TAG, "Error retrieving image from URL \"" + url + "\". Retrying.");
    		}
    		downloadImage(url, filename, cacheDir, null);
    	}
    	// Checked again after the loop so that the fourth download also counts.
    	return img_cache.exists();
    }

    public static Bitmap getCachedPublicImage(Activity ctx, String url) {
    	Bitmap b = null;
    	String filename = getLocalFilename(url);
    	String cachedir = getExternalCacheDir(ctx);
    	File img_cache = new File(cachedir, filename);
   		// decodeFile returns null for undecodable data, so callers get null both for a missing
   		// file and for one that cannot be decoded.
   		if(img_cache.exists()) {
   			b = BitmapFactory.decodeFile(img_cache.getAbsolutePath());
    	}
    	return b;
    }
    
	public static String getCachedPublicPath(Activity ctx, String url) {
    	String filename = getLocalFilename(url);
    	String cachedir = getExternalCacheDir(ctx);
    	File img_cache = new File(cachedir, filename);
   		if(img_cache.exists())
   			return img_cache.getAbsolutePath();
   		else
   			return null;
    }

	public static boolean overwritePrivateFile(Activity ctx, String url) throws IOException, InterruptedException
    {
    	if (mInternalStorageCacheDir == null)
    	{
    		initCacheDir(ctx);
    	}

    	String filename = getLocalFilename(url);
    	String cachedir = getInternalCacheDir(ctx);
    	File resultCache = new File(cachedir, filename);
    	// Downloads land under a fixed temporary name first, so an earlier cached copy is replaced
    	// only after a good download; a failed run leaves the old resultCache in place, and the
    	// method still returns true if it existed.
    	File tmpFile = new File(cachedir, "tmp001");
    	if (tmpFile.exists()) {
    		// Clean previous cache in case we have residual.
    		tmpFile.delete();
    	}
		boolean result = false;
    	for (int i = 0; i < NRETRIES; i++)
    	{
    		if (result)
    		{
    			break;
    		}
    		
    		if (i > 0)
    		{
    			sleep(ERROR_DELAY_MS);
				android.util.Log.e(LOG_TAG, "Error retrieving file from URL \"" + url + "\". Retrying.");
    		}
    		
    		// Each attempt opens a new FileOutputStream, truncating what an earlier attempt wrote;
    		// downloadFile closes it.
    		result = downloadFile(ctx, url, new FileOutputStream(tmpFile));
    		
    		// Files of zero or one byte are rejected, which also catches a non-OK HTTP status,
    		// where downloadFile writes nothing yet returns true.
    		if (result && tmpFile.length() <= 1)
    		{
    			// An empty download counts as a failure.
    			result = false;
    		}
    	}
    	try {
    		if (result)
    		{
    			// A copyFile failure is only logged; the temporary file then stays until the next
    			// call removes it, and the return reflects whatever resultCache already held.
    			FileUtils.copyFile(tmpFile, resultCache);
    			tmpFile.delete();
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return resultCache.exists();
    }
    
    /**
     * Download file and places it in the private cache directory.
     */
    public static boolean cachePrivateFile(Activity ctx, String url,
    		boolean shouldOffline) throws IOException, InterruptedException
    {
    	String filename = getLocalFilename(url);
    	String cachedir = getInternalCacheDir(ctx);
    	File img_cache = new File(cachedir, filename);
    	
    	// With shouldOffline true nothing is downloaded and nothing waits, so the loop only
    	// reports whether the file is already cached.
    	for (int i = 0; i < NRETRIES; i++)
    	{
    	    if (img_cache.exists())
    	    {
    	        // Successful. Stop trying.
    	        break;
    	    }
    	    
    	    if (i > 0 && !shouldOffline)
    	    {
    	        sleep(ERROR_DELAY_MS);
    	        android.util.Log.e(LOG_TAG, "Error retrieving file from URL \"" + url + "\". Retrying.");
    	    }
    	    
    	    if (!shouldOffline)
    	    {
    	        // A failed or empty download leaves no file behind to pass as cached.
    	        if (!downloadFile(ctx, url, new FileOutputStream(img_cache)) || img_cache.length() == 0)
    	        {
    	            img_cache.delete();
    	        }
    	    }
    	}
        return img_cache.exists();
    }
    
    /**
     * Returns false only when an exception is thrown; the entity is consumed, the connection
     * manager shut down and destination closed in every case.
     */
    public static boolean downloadFile(Context ctx, String url, OutputStream destination) throws IOException
    {
    	// Closing this wrapper in finally also closes destination, so callers cannot reuse the
    	// stream afterwards.
    	BufferedOutputStream out = new BufferedOutputStream(destination, IO_BUFFER_SIZE);
    	final HttpGet getRequest = new HttpGet(url);
        
        HttpEntity entity = null;
        ThreadSafeClientConnManager connectionManager = null;
        try
        {

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUserAgent(params, ctx.getString(R.string.user_agent));
            
            SchemeRegistry registry = new SchemeRegistry();
            // Only plain http on port 80 is registered, so a URL with another scheme fails inside
            // the try and the method returns false.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // A fresh connection manager is built per call and shut down in finally, so no
            // connection outlives the download.
            connectionManager = new ThreadSafeClientConnManager(params, registry);
            HttpClient client = new DefaultHttpClient(connectionManager, params);

            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any other status writes nothing to out; callers detect this from the empty result.
            if (statusCode == HttpStatus.SC_OK) {
	            entity = response.getEntity();
	            entity.writeTo(out);
	            out.flush();
            }
        } catch (Exception e){
        	return false;		
        }
        finally {
        	if (entity != null) {
        		// Reads any remaining content before the connection manager is shut down.
        		entity.consumeContent();
        	}
        	if (connectionManager != null) {
        		connectionManager.shutdown();
        	}
        	closeStream(out);
        }
        return true;
    }

	/**
	 * The caller owns the returned stream and must close it; null means there is no file in the
	 * internal cache or opening it failed.
	 */
	public static InputStream getPrivateCachedStream(Activity ctx, String url)
    {
		try {
	    	File img_cache = new File(getInternalCacheDir(ctx), getLocalFilename(url));
	    	if(img_cache.exists())
	    	{
	    		return new FileInputStream(img_cache);    		
	    	}
		}
		catch (Exception ex) {}
		return null;
    }

	public static String downloadImage(String url, String filename, String dirname, OnProgressListener progressListener) throws IOException
    {
    	if (filename.equals("")) {
    		filename = url.substring(url.lastIndexOf("/")+1);
    	}
    	URL myImageURL = new URL(url);
    	URLConnection uc = myImageURL.openConnection();
    	if(uc == null)
        {
    		android.util.Log.e("poikilia", "Failed to open connection while trying to download \"" + url + "\".");
			// Failures are reported in the returned string rather than thrown; the caching callers
			// ignore it and check for the file instead.
			return "fail: Failed to open connection";
        }
    	
    	// getContentLength is -1 when the server sends no length; progress is then negative and
    	// never rises by a full point, so no progress is reported.
    	double contentLength = uc.getContentLength();
    	double contentReceived = 0;

    	File download = new File(dirname);
    	if (!download.exists()) {
    		// mkdir creates only the last directory level, so dirname's parent must already exist.
    		download.mkdir();
    	}
    	
    	InputStream in = uc.getInputStream();
    	if(in == null) {
			return "fail: Failed to get input stream";
    	}
    	File f = new File(dirname, filename);
    	FileOutputStream imgfile = new FileOutputStream(f);
    	// Wait at least 1% before broadcasting progress.
    	double old_progress = 0;
    	double broadcast_trigger = 1;
    	byte[] buffer = new byte[1024];
    	int len1 = 0;
    	try {
    	while ((len1 = in.read(buffer)) != -1) {
    		// The partial file is deleted on cancel so that no truncated copy looks cached to the
    		// existence checks.
    		if (progressListener != null && progressListener.isStopTransfer()) {
    			closeStream(imgfile);
    			closeStream(in);
    			f.delete();
    			return "fail: Canceled";
    		}
    		imgfile.write(buffer, 0, len1);

    		contentReceived += len1;

    		if (progressListener != null) {
	    		// Worked example: with a 200000-byte body, after two chunks (2048 bytes) progress
	    		// is 1.024 and reports 1; at 3072 bytes it is 1.536, only 0.512 above, so nothing
	    		// is sent; at 4096 bytes 2.048 reports 2.
	    		double progress = 100 * contentReceived / contentLength;
	
	    		if (progress - old_progress >= broadcast_trigger) {
	    			progressListener.onProgress((int) Math.round(progress));
	    			old_progress = progress;
	    		}
    		}
    	}
    	} catch (IOException e) {
    		// A broken transfer leaves no truncated file to pass as cached.
    		closeStream(imgfile);
    		closeStream(in);
    		f.delete();
    		throw e;
    	}
    	// These closes run only on normal completion; the cancel and error paths close the streams
    	// themselves.
    	in.close();
    	imgfile.close();
    	
    	return "success: Image path = " + dirname + "/" + filename;
    }
	
	/**
	 * Download file and returns a byte array out put stream.
	 */
	public static ByteArrayOutputStream downloadFile(String url, OnProgressListener progressListener) throws IOException
    {
    	URL myImageURL = new URL(url);
    	URLConnection uc = myImageURL.openConnection();
    	if(uc == null)
        {
    		android.util.Log.e("poikilia", "Failed to open connection while trying to download \"" + url + "\".");
			return null;
        }
    	
    	double contentLength = uc.getContentLength();
    	double contentReceived = 0;

    	InputStream in = uc.getInputStream();
    	if(in == null) {
			return null;
    	}
        ByteArrayOutputStream bas = null;
        // An unknown or zero length gives a 1024-byte starting capacity; the buffer grows as data
        // arrives.
        int ctnLen = uc.getContentLength();
        if(ctnLen <=0) ctnLen = 1024;
        
        bas = new ByteArrayOutputStream(ctnLen);
            	
    	// Wait at least 1% before broadcasting progress.
    	double old_progress = 0;
    	double broadcast_trigger = 1;
    	byte[] buffer = new byte[1024];
    	int len1 = 0;
    	try {
    	while ((len1 = in.read(buffer)) != -1) {
    		// Cancel returns null, which cacheFile treats as a failed attempt and tries again.
    		if (progressListener != null && progressListener.isStopTransfer()) {
    			closeStream(bas);
    			closeStream(in);
    			return null;
    		}

    		bas.write(buffer, 0, len1);

    		contentReceived += len1;

    		if (progressListener != null) {
	    		double progress = 100 * contentReceived / contentLength;
	
	    		if (progress - old_progress >= broadcast_trigger) {
	    			progressListener.onProgress((int) Math.round(progress));
	    			old_progress = progress;
	    		}
    		}
    	}
    	} catch (IOException e) {
    		closeStream(in);
    		throw e;
    	}
    	in.close();
    	// Closing a ByteArrayOutputStream has no effect, so the returned stream still yields its
    	// bytes through toByteArray.
    	bas.close();
    	return bas;
    }

    /**
     * Removes only the file in the internal directory, not database rows; any error is ignored.
     */
    public static void deletePrivateFile(Activity ctx, String url)
    {
    	try {
	    	String filename = getLocalFilename(url);
	    	String cachedir = getInternalCacheDir(ctx);
	    	File img_cache = new File(cachedir, filename);
	    	img_cache.delete();
    	}
    	catch (Exception ex) {}
    }

    public static String getLocalFilename(String url)
    {
    	// Convert to safe filename.
    	return hashCode(url.replaceAll(":", "").replace("/", ""));
    }
    
    /**
     * Computes the same 31-based polynomial as String.hashCode over the characters, wrapping on
     * int overflow, so a name can start with a minus sign. Worked example: "ab" gives 0*31+97 =
     * 97, then 97*31+98 = 3105, returned as "3105".
     */
    public static String hashCode(String value)
    {
    	int h = 0;
    	int off = 0;
        if (h == 0) {
            int off1 = off;
            char val[] = value.toCharArray();
            int len = val.length;

            for (int i = 0; i < len; i++) {
                h = 31*h + val[off1++];
            }
        }
        return h + "";
    }

    /**
     * Copies until end of stream without flushing or closing either side; loadBitmap does both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
    
    /**
     * Accepts null, and a failing close is logged rather than thrown, so finally blocks can call
     * it unconditionally.
     */
    private static void closeStream(Closeable stream) {
	    if (stream != null) {
		try {
		    stream.close();
		} catch (IOException e) {
		    Log.e(LOG_TAG, "Could not close stream", e);
		}
    	    }
    }

	/**
	 * Reads the whole response into memory before decoding; returns null on an I/O error or when
	 * the bytes are not a decodable image.
	 */
	public Bitmap loadBitmap(String url) {
		byte[] data = null;

		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream out = null;

		try {
		    in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

		    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		    out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
		    copy(in, out);

		    out.flush();
		    data = dataStream.toByteArray();
		    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException err) {
		    Log.e(LOG_TAG, "Could not load file: " + this, err);
		} finally {
		    closeStream(in);
		    closeStream(out);
		}
		return bitmap;
	}
        
    /**
     * Public items follow the cachePublicImage pattern in the external directory and pass the
     * listener to downloadImage; private items go only to the database, so without an open adapter
     * they always report false.
     */
    public static boolean cacheFile(Activity ctx, FileItem fi, OnProgressListener listener, boolean shouldOffline) throws IOException
    {
		String fileName = FileManager.getLocalFilename(fi.mRemoteFile);
		boolean result = false;
		if (fi.mPublic)
		{
			String cacheDir = FileManager.getExternalCacheDir(ctx);
			File fCache = new File(cacheDir, fileName);
			for (int i = 0; i < NRETRIES; i++)
			{
				if (fCache.exists())
				{
					// Successful. Stop trying.
					break;
				}
				
				if (i > 0 && !shouldOffline)
				{
					sleep(ERROR_DELAY_MS);
					Log.e(LOG_TAG, "Error retrieving file from URL \"" + fi.mRemoteFile + "\". Retrying.");
				}
				
				if (!shouldOffline)
				{
					FileManager.downloadImage(fi.mRemoteFile, fileName, cacheDir, listener);
				}
			}
    		result = fCache.exists();
		}
		else
		{
			if (mDbHelper != null) {
				result = FileManager.isCached(ctx, fi);
				// Private attempts run back to back with no delay. The first non-null download is
				// stored, and a row id of -1 counts as failure; a null result (cancel or no
				// connection) tries again. With shouldOffline or an existing entry the loop does
				// not run and the cached state is returned.
				for (int i = 0; i < NRETRIES && !result && !shouldOffline; i++) {
					ByteArrayOutputStream bas =
						downloadFile(fi.mRemoteFile, listener);
					if (bas != null) {
						long rowId = mDbHelper.createCacheItem(fileName, fi, bas);
						return (rowId != -1);
					}
				}
			}
		}
		return result;
    }

    /**
     * Returns null when the database is unavailable even for public items, because the adapter
     * check comes first; the stream is closed after decoding.
     */
    public static Bitmap getCachedBitmap(Activity ctx, FileItem fi) {
    	try
        {
            if (mDbHelper != null) {
            	InputStream in = getCachedStream(ctx, fi);
            	if (in != null) {
            		try {
            			return BitmapFactory.decodeStream(in);
            		} finally {
            			closeStream(in);
            		}
            	}
            }
        }
        catch (Exception ex) {
        	
        }
    	return null;
    }

	/**
	 * The caller must close the returned stream; any exception is swallowed and reported as null.
	 */
	public static InputStream getCachedStream(Activity ctx, FileItem fi)
    {
		try {
			if (fi.mPublic) {
		    	File imgCache = new File(getExternalCacheDir(ctx),
		    			FileManager.getLocalFilename(fi.mRemoteFile));
		    	if(imgCache.exists()) {
		    		return new FileInputStream(imgCache);    		
		    	}
			}
			else {
				if (mDbHelper != null) {
					String filename = FileManager.getLocalFilename(fi.mRemoteFile);
					return mDbHelper.getCacheItem(filename);
				}
			}
		}
		catch (Exception ex) {
			
		}
		return null;
    }

	/**
	 * Public items are looked up on disk; private items need an open database adapter.
	 */
	public static boolean isCached(Activity ctx, FileItem fi)
    {
		boolean result;
		if (fi.mPublic) {
			result = isPublicCached(ctx, fi.mRemoteFile);
		}
		else {
			// Private files are cached in the database.
			String filename = FileManager.getLocalFilename(fi.mRemoteFile);
			if (mDbHelper != null) {
				result = mDbHelper.isCacheItemExist(filename);
			}
			else {
				result = false;
			}
		}
		return result;
    }

	/**
	 * Public files stay in the external directory until clearCache removes it.
	 */
	public static void deleteCache(FileItem fi)
    {
		String filename = FileManager.getLocalFilename(fi.mRemoteFile);
		// Only database cache items are deleted.
		if (!fi.mPublic && mDbHelper != null) {
			mDbHelper.deleteCacheItem(filename);
		}
    }
       
    /**
     * Uses the same hashed key as private items and looks only in the database, whatever kind of
     * item the URL belongs to.
     */
    public static boolean isDbCached(String url)
    {
		String filename = FileManager.getLocalFilename(url);
		boolean result;
		if (mDbHelper != null) {
			result = mDbHelper.isCacheItemExist(filename);
		}
		else {
			result = false;
		}
		return result;
    }
    
    /**
     * Order matters: rows are deleted while the adapter is still open, close then nulls it, and
     * the final initCacheDir recreates the directories and reopens the database. Exceptions are
     * swallowed so that reinitialisation always runs.
     */
    public static void clearCache(Activity callingActivity)
    {
        try {
        	if (mDbHelper != null) {    	        	
	        	mDbHelper.deleteCacheItems();
	        	close();
	        }
			if (mExternalStorageCacheDir != null) {
	        	FileUtils.deleteRecursive(mExternalStorageCacheDir);
			}
			if (mInternalStorageCacheDir != null) {
	        	FileUtils.deleteRecursive(mInternalStorageCacheDir);
	        }
        }
        catch (Exception ex) {}
        FileManager.initCacheDir(callingActivity);
    }

	/**
	 * Returns 0 until initCacheDir has set both directories. Worked example: 10000 bytes of files
	 * and a 6144-byte database give 10000; an empty cache with a 4096-byte database gives -2048,
	 * clamped to 0.
	 */
	public static long getCacheSize(Context ctx) {
		long size = 0;
		if (mExternalStorageCacheDir != null && mInternalStorageCacheDir != null)
		{
			size += FileUtils.sizeOfDirectory(mExternalStorageCacheDir);
			size += FileUtils.sizeOfDirectory(mInternalStorageCacheDir);
			// Count how much the database takes up, subtracting the size of an empty DB
			// (6144 bytes).
			size += (PDbAdapter.getDbFile(ctx).length() - 6144);
			if (size < 0)
			{
				// In case size < 6144.
				size = 0;
			}
		}
		return size;
	}
	
	/**
	 * An interrupt cuts the wait short and is logged; the thread's interrupt flag is set again for
	 * its owner to see.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// An interrupted retry loop keeps going; with the flag set again, each later
			// Thread.sleep throws at once, so the remaining retries run without delay.
			Thread.currentThread().interrupt();
		}
	}
}
