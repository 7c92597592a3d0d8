package com.dalvera.poikilia.map.osm.tile;

import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.FileManager;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.model.Layer;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class PoikiliaTileSource extends OnlineTileSourceBase {

    /**
     * Poikilia Layer in use
     */
    private Layer mLayer;

    /**
     * Create a new tile source for the given layer.
     *
     * @param aLayer               The layer; its id is used as the tile source name.
     * @param aZoomMinLevel
     * @param aZoomMaxLevel
     * @param aTilePixelsW
     * @param aTilePixelsH
     * @param aImageFilenameEnding
     * @param aBaseUrl
     */
    public PoikiliaTileSource(Layer aLayer, int aZoomMinLevel, final int aZoomMaxLevel,
            final int aTilePixelsW, final int aTilePixelsH,
            final String aImageFilenameEnding, final String... aBaseUrl) {

        // aLayer must be non-null; its id becomes the source name. Passing null as the resource id
        // leaves the source without a localized name.
        super(aLayer.mId, null, aZoomMinLevel, aZoomMaxLevel, aTilePixelsW,
                aImageFilenameEnding, aBaseUrl);

        mLayer = aLayer;
        mTilePixelsW = aTilePixelsW;
        mTilePixelsH = aTilePixelsH;
    }

    /**
     * Tiles may be wider than high, so the source keeps both sizes itself.
     */
    private final int mTilePixelsW;
    private final int mTilePixelsH;

    public int getTileSizePixelsW() {
        return mTilePixelsW;
    }

    public int getTileSizePixelsH() {
        return mTilePixelsH;
    }

    @Override
    public String getTileURLString(final MapTile aTile) {
        // The map list is indexed by zoom level minus one, so zoom 1 uses mMaps[0]. Zoom 0, or a
        // zoom above the list size, throws. Tile sizes are divided by
        // RootActivity.mSoftwareTileZoom using integer division: a 512 px tile with a factor of 2
        // requests w=256.
        String url = String.format(Config.mapTileImageUrl,
                        mLayer.mId, mLayer.mMaps.get(aTile.getZoomLevel() - 1).mZoom, aTile.getX(),
                        aTile.getY(), getTileSizePixelsW() / RootActivity.mSoftwareTileZoom,
                        getTileSizePixelsH() / RootActivity.mSoftwareTileZoom);
        return url;
    }

    @Override
    public String getTileRelativeFilenameString(MapTile tile) {
        // The cache filename is derived from the full URL. Any change to the URL parameters
        // changes the key, so files written under the old URLs are no longer found.
        String url = getTileURLString(tile);
        return FileManager.getLocalFilename(url);
    }

}
