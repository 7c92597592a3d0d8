/*
 * Keeps one process-wide manager that turns image ids into bitmaps, looking first in an in-memory
 * map, then in the on-disk public cache, and finally fetching through FileManager.cacheFile.
 * Callers queue ids with addItem and then call startLoading, which starts a WorkerThread if none
 * is running. The worker takes ids in FIFO order, runs loadImage on each, and calls every
 * registered ImageObserver with the id on the worker thread. The static mThread field is how the
 * worker, startLoading and cancelLoading coordinate. Queue access locks mPendingItems, while
 * getImage, saveImage and the observer list lock the manager itself.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dalvera.poikilia.model.FileItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageManager {
    // Singleton
    private static ImageManager mInstance = new ImageManager();

    /**
     * Each call overwrites the shared context, so the most recently passed Activity is the one
     * getImage and loadImage use, including on a worker that is already running.
     */
    public static ImageManager getInstance(Activity ctx) {
        mInstance.ctx = ctx;
        return mInstance;
    }

    // Variables
    Activity ctx;
    private HashMap<String, Bitmap> mMap = new HashMap<String, Bitmap>();
    /**
     * Raw FIFO of image ids, read and written only while holding its own monitor. That same lock
     * also covers clearing mThread in cancelLoading and in run, and the worker skips any entry
     * that is not a String.
     */
    private final LinkedList mPendingItems = new LinkedList();

    /**
     * The copy-on-write list lets the worker iterate observers while register or unregister run on
     * other threads, with no ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ImageObserver> mImageObservers = new CopyOnWriteArrayList<ImageObserver>();

    private boolean mOfflineMode = false;

    // Constructor
    public ImageManager() {
        super();
    }

    // region Thread

    private static WorkerThread mThread;

    /**
     * Only queues the id, and nothing loads until startLoading runs. The same id queued twice is
     * processed twice, and the second pass is served from the map.
     */
    public void addItem(String imageId) {
        synchronized (mPendingItems) {
            mPendingItems.addLast(imageId);
        }
    }

    private class WorkerThread extends Thread {
        @Override
        public void run() {
            // Runs until cancelLoading clears mThread (or a later startLoading replaces it) or the
            // queue is found empty after an item. Ids queued after the thread exits wait for the
            // next startLoading.
            while (mThread == this) {
                String request = null;
                synchronized (mPendingItems) {
                    if (mPendingItems.size() > 0) {
                        Object item = mPendingItems.removeFirst();
                        if (item instanceof String) {
                            request = (String) item;
                        }
                    }
                }
                if (request != null) {
                    // The return value is ignored, so observers get onImageLoaded even when no
                    // bitmap was produced.
                    loadImage(request);
                    for (ImageObserver observer: mImageObservers) {
                        if (observer != null) {
                            observer.onImageLoaded(request);
                        }
                    }
                }
                synchronized (mPendingItems) {
                    if (mPendingItems.size() == 0) {
                        mThread = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * The offline flag is stored even when a worker is already running, so it affects loadImage
     * calls made after this point.
     */
    public void startLoading(boolean offlineMode) {
        mOfflineMode = offlineMode;
        if (mThread == null) {
            mThread = new WorkerThread();
            mThread.start();
        }
    }

    /**
     * Clearing the field makes the worker's loop condition fail at its next check. An image
     * already being loaded still finishes, and its observers are still notified.
     */
    public void cancelLoading() {
        synchronized (mPendingItems) {
            mThread = null;
        }
    }

    // endregion


    // Methods
    public synchronized void register(ImageObserver observer) {
        mImageObservers.add(observer);
    }

    public synchronized void unregister(ImageObserver observer) {
        mImageObservers.remove(observer);
    }

    /**
     * Checks the memory map first, then FileManager.getCachedPublicImage, and puts any disk hit
     * into the map. A null id or a miss returns null without touching the network.
     */
    public synchronized Bitmap getImage(String sUrl) {
        Bitmap bitmap = null;
        if (sUrl != null) {
            if (mMap.containsKey(sUrl)) {
                bitmap = mMap.get(sUrl);
            } else {
                // attempt getting image from cached directory
                Bitmap bmp = FileManager.getCachedPublicImage(ctx, sUrl);
                if (bmp != null) {
                    mMap.put(sUrl, bmp);
                    bitmap = bmp;
                }
            }
        }
        return bitmap;
    }

    public synchronized void saveImage(String imageId, Bitmap bmp) {
        mMap.put(imageId, bmp);
    }
    /**
     * Not synchronized as a whole: getImage and saveImage each lock separately, so two threads
     * loading the same missing id can both fetch it. Any exception is printed and leaves bm as it
     * was, often null.
     */
    public Bitmap loadImage(final String imageId) {
        Bitmap bm = null;

        try {
            bm = getImage(imageId);
            if (bm == null) {
                // cache the image from the web to file
                boolean cached = FileManager.cacheFile(ctx, new FileItem(false, FileItem.ContentType.IMAGE, imageId, -1), null, mOfflineMode);
                if (cached) {
                    // retrieve image from file
                    bm = FileManager.getCachedBitmap(ctx, new FileItem(false, FileItem.ContentType.IMAGE, imageId, -1));
                    if (bm != null) {
                        // save the image to the map cache
                        saveImage(imageId, bm);
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return bm;
    }
}
