/*
 * Serves map tiles from image files under the app's external cache directory, reading only local
 * storage. The osmdroid base class runs TileLoader on its worker threads. Each load asks the
 * current tile source for the tile's relative file name, joins it to the cache directory, and
 * decodes the file if it is younger than mMaximumCachedFileAge. A stale file is still decoded and
 * handed on through tileLoadedExpired, while a missing file, a missing tile source or unavailable
 * external storage ends with null. setTileSource replaces the source that later loads read.
 */
package com.dalvera.poikilia.map.osm.tile;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.dalvera.poikilia.FileManager;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileFilesystemProvider extends MapTileFileStorageProviderBase {
    private ITileSource mTileSource;

    /**
     * Age limit in milliseconds, since loadTile subtracts it from System.currentTimeMillis and
     * compares the result with File.lastModified.
     */
    private final long mMaximumCachedFileAge;
    /**
     * Kept so the cache directory can be resolved on every load, the same directory TileWriter
     * writes into.
     */
    Activity ctx;

    public MapTileFilesystemProvider(final Activity ctx, final IRegisterReceiver aRegisterReceiver, final ITileSource aTileSource) {
        // Falls back to the base class's ONE_YEAR age limit.
        this(ctx, aRegisterReceiver, aTileSource, ONE_YEAR);
    }

    public MapTileFilesystemProvider(final Activity ctx,
            final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource, final long pMaximumCachedFileAge) {
        super(pRegisterReceiver, NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);

        mTileSource = pTileSource;
        mMaximumCachedFileAge = pMaximumCachedFileAge;
        this.ctx = ctx;
    }

    @Override
    public boolean getUsesDataConnection() {
        // False because tiles come only from files already on the device.
        return false;
    }

    @Override
    protected String getName() {
        return "File System Cache Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "filesystem";
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }

    @Override
    public int getMinimumZoomLevel() {
        // With no tile source the minimum (MAXIMUM_ZOOMLEVEL) is above the maximum
        // (MINIMUM_ZOOMLEVEL), so no zoom level falls in range.
        return mTileSource != null ? mTileSource.getMinimumZoomLevel() : MAXIMUM_ZOOMLEVEL;
    }

    @Override
    public int getMaximumZoomLevel() {
        return mTileSource != null ? mTileSource.getMaximumZoomLevel() : MINIMUM_ZOOMLEVEL;
    }

    @Override
    public void setTileSource(final ITileSource pTileSource) {
        mTileSource = pTileSource;
    }

    private class TileLoader extends MapTileModuleProviderBase.TileLoader {
        @Override
        public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {

            if (mTileSource == null) {
                return null;
            }

            final MapTile tile = pState.getMapTile();
            if (!getSdCardAvailable()) {
                return null;
            }

            // Uses the same directory and file-name rule as TileWriter.saveFile, so a tile saved
            // after a download is found here on the next request.
            final File file = new File(FileManager.getExternalCacheDir(ctx),
                    mTileSource.getTileRelativeFilenameString(tile));

            if (file.exists()) {
                // The comparison is strict: with a one-year limit, a file exactly one year old
                // still counts as fresh, and one older by a millisecond is expired.
                boolean fileExpired = file.lastModified() < System.currentTimeMillis() - mMaximumCachedFileAge;

                if (!fileExpired) {
                    // not expired: return the cached tile directly
                    try {
                        return mTileSource.getDrawable(file.getPath());
                    } catch (Exception e) {
                        // A decode failure surfaces as CantContinueException, the checked
                        // exception that loadTile declares.
                        throw new CantContinueException(e);
                    }
                } else {
                    // expired: offer the cached tile as a candidate only
                    try {
                        // The stale tile is shown for now. tileLoadedExpired also hands the
                        // request on to the next provider in the chain, which fetches a fresh one.
                        Drawable d = mTileSource.getDrawable(file.getPath());
                        tileLoadedExpired(pState, d);
                    } catch (Exception e) {
                        throw new CantContinueException(e);
                    }
                }
            }

            // A missing file and an expired file both end here with null.
            return null;
        }
    };
}
