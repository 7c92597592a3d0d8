/*
 * Assembles an osmdroid provider chain for one tile source. A MapTileFilesystemProvider reads
 * cached tile files, and a MapTileDownloader after it fetches tiles online and saves them through
 * a TileWriter into the same cache directory. The shorter constructors fill in the default tile
 * source, a SimpleRegisterReceiver and a NetworkAvailabliltyCheck built from the activity.
 */
package com.dalvera.poikilia.map.osm.tile;

import android.app.Activity;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class PoikiliaMapTileProvider extends MapTileProviderArray implements IMapTileProviderCallback {

    public PoikiliaMapTileProvider(final Activity pContext) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    public PoikiliaMapTileProvider(final Activity pContext, final ITileSource pTileSource) {
        this(pContext, new SimpleRegisterReceiver(pContext),
                new NetworkAvailabliltyCheck(pContext), pTileSource);
    }

    public PoikiliaMapTileProvider(final Activity pContext, final IRegisterReceiver pRegisterReceiver,
            final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource) {

        super(pTileSource, pRegisterReceiver);

        final TileWriter tileWriter = new TileWriter(pContext);

        final MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pContext, 
                pRegisterReceiver, pTileSource);
        // Added first so that a cached tile is tried before any download starts.
        mTileProviderList.add(fileSystemProvider);

        final MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource,
                tileWriter, aNetworkAvailablityCheck);
        // The downloader gets the same tile source, so the file names TileWriter writes match what
        // the filesystem provider looks up.
        mTileProviderList.add(downloaderProvider);
    }
}
