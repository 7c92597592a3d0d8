/*
 * Draws the map's raster tiles onto a canvas, and fills gaps with a generated grid placeholder
 * while a tile is not yet available. draw skips the shadow pass, stores half the larger of map
 * size and view size for each axis, copies the screen rect and then calls drawTiles. drawTiles
 * walks tiles row by row from the top-left of the world, asks the tile provider for each tile that
 * touches the view port, and passes it to onTileReadyToDraw. The placeholder bitmap is built
 * lazily and cached in mLoadingTile, and either colour setter discards it so the next draw
 * rebuilds it in the new colours.
 */
package com.dalvera.poikilia.map.overlay.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dalvera.poikilia.map.MapView;
import com.dalvera.poikilia.map.osm.tile.PoikiliaTileSource;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;

public class TilesOverlay extends Overlay {

    // ===========================================================
    // Fields
    // ===========================================================

    protected final Paint mPaint = new Paint();
    /**
     * Reused for every tile's bounds so that drawing allocates no Rect per tile.
     */
    private final Rect mTileRect = new Rect();
    /**
     * Reused copy of the projection's screen rect, refreshed on each draw.
     */
    private final Rect mViewPort = new Rect();


    protected final MapTileProviderBase mTileProvider;

    /**
     * Cached placeholder; it is null until first needed, and null again after a colour change or a
     * failed build.
     */
    private BitmapDrawable mLoadingTile = null;
    
    /**
     * A background colour of 0 turns the placeholder off entirely (see getLoadingTile).
     */
    private int mLoadingBackgroundColor = Color.rgb(215, 213, 211);
    private int mLoadingLineColor = Color.rgb(194, 192, 188);

    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Creates a TilesOverlay to display the specified tile source
     */
    public TilesOverlay(MapTileProviderBase aTileProvider, ResourceProxy pResourceProxy) {
        super(pResourceProxy);

        // Checked up front because the getters, draw and onDetach all dereference the provider
        // without a check.
        if (aTileProvider == null) {
            throw new IllegalArgumentException("You must pass a valid tile provider to the tiles overlay.");
        }
        this.mTileProvider = aTileProvider;

    }
    
    public TilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
        this(aTileProvider, new DefaultResourceProxyImpl(aContext));
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    public void onDetach(MapView pMapView) {
        // Releases the tile provider when the overlay is removed from the map view.
        this.mTileProvider.detach();
    }

    /**
     * Minimum zoom level supported by the tile provider.
     */
    public int getMinimumZoomLevel()
    {
        return this.mTileProvider.getMinimumZoomLevel();
    }

    /**
     * Maximum zoom level supported by the tile provider.
     */
    public int getMaximumZoomLevel()
    {
        return this.mTileProvider.getMaximumZoomLevel();
    }

    /**
     * Whether to use the network connection if it's available.
     */
    public boolean useDataConnection() {
        return this.mTileProvider.useDataConnection();
    }

    /**
     * Set whether to use the network connection if it's available.
     * 
     * @param aMode if true use the network connection if it's available. if false don't use the
     *            network connection even if it's available.
     */
    public void setUseDataConnection(boolean aMode) {
        this.mTileProvider.setUseDataConnection(aMode);
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void draw(final Canvas c, final MapView osmv, final boolean shadow) {
        // Tiles have no shadow, so the shadow pass draws nothing.
        if (shadow) {
            return;
        }

        final MapView.Projection pj = osmv.getProjection();
        final int zoomLevel = pj.getZoomLevel();        
        // Calculate the half-world size
        
        mWorldSize_2_W = Math.max(osmv.MapSizeW() / 2, osmv.getWidth() / 2);
        // Using the larger of map and view means a map smaller than the screen is still iterated
        // across the whole view; e.g. a 512x512 map in an 800x600 view gives 400 and 300.
        mWorldSize_2_H = Math.max(osmv.MapSizeH() / 2, osmv.getHeight() / 2);

        // Copy the screen to get the bounds for drawing tiles
        mViewPort.set(pj.getScreenRect());
        
        // Tile sizes come from MapView statics, not from the provider's tile source.
        drawTiles(c, zoomLevel, MapView.getTileSizeW(), MapView.getTileSizeH(), mViewPort, osmv);
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private int mWorldSize_2_W; // half world size
    /**
     * draw writes both half-sizes before drawTiles reads them; if drawTiles runs before any draw,
     * both are 0, the row loop never starts and nothing is drawn.
     */
    private int mWorldSize_2_H; // half world size
    
    public void drawTiles(final Canvas c, final int zoomLevel, final int tileSizePx, final int tileSizePy,
            final Rect viewPort, final MapView osmv) {
        // Draws the tiles row by row, skipping those outside the view port.
        final Point UpperLeftTileXY = osmv.PixelXYToTileXY(viewPort.left, viewPort.top, null);
        // The corner tile indices only size the cache; the loop below finds visible tiles with its
        // own pixel test.
        final Point LowerRightTileXY = osmv.PixelXYToTileXY(viewPort.right, viewPort.bottom, null);
        // e.g. corners at tiles (2,1) and (5,3) give 3 rows by 4 columns, 12 tiles.
        final int tilesNeeded = (LowerRightTileXY.y - UpperLeftTileXY.y + 1)
                * (LowerRightTileXY.x - UpperLeftTileXY.x + 1);

        // make sure the cache is big enough for all the tiles
        // Sized before any tile is requested so all visible tiles can be held in the cache at
        // once.
        this.mTileProvider.ensureCapacity(tilesNeeded);

        int tileY = 0;
        // Rows start at the top edge of a frame centred on zero, and tileY counts from 0 there, so
        // each tile index is its count of whole tiles from the world's top.
        int y = -mWorldSize_2_H;
        
        
        
        // if map is smaller than view port, adjust position
        int mapOffsetX = Math.max(0, (osmv.getWidth() - osmv.MapSizeW()) / 2);
        // Half the spare space centres the map: an 800-wide view with a 512-wide map gives
        // (800-512)/2 = 144, while a map wider than the view gives 0.
        int mapOffsetY = Math.max(0, (osmv.getHeight() - osmv.MapSizeH()) / 2);
        
        y += mapOffsetY;
        
        while (y < mWorldSize_2_H) {
            int tileX = 0;
            int x = -mWorldSize_2_W;
            x+=mapOffsetX;
            while (x < mWorldSize_2_W) {
                // The edge test is inclusive, so a tile that only touches the view port edge is
                // still fetched.
                if (x + tileSizePx >= viewPort.left && x <= viewPort.right
                        && y + tileSizePy >= viewPort.top && y <= viewPort.bottom)
                {
                    final MapTile tile = new MapTile(zoomLevel, tileX, tileY);
                    Drawable currentMapTile = this.mTileProvider.getMapTile(tile);
                    if (currentMapTile == null) {
                        // Missing tiles show the placeholder; if that is also null (background
                        // colour 0, or the bitmap could not be allocated), the cell is left
                        // undrawn.
                        currentMapTile = getLoadingTile();
                    }
                    if (currentMapTile != null) {
                        // Check if not go over borders
                    	int right = x + tileSizePx;
                        int bottom = y + tileSizePy;
                        // Caps the tile at the map's right and bottom edges so it does not spill
                        // into the centring margin; in the 512/800 example, right is capped at
                        // 400-144 = 256.
                        if (right > mWorldSize_2_W-mapOffsetX) {
                        	right = mWorldSize_2_W-mapOffsetX;
                        }
                        if (bottom > mWorldSize_2_H-mapOffsetY) {
                        	bottom = mWorldSize_2_H-mapOffsetY;
                        }
                        
                        

                        mTileRect.set(x, y, right, bottom);
                        // Subclasses can override this hook to change how each tile is painted.
                        onTileReadyToDraw(c, currentMapTile, mTileRect);
                    }
                }

                x += tileSizePx;
                tileX++;
            }
            y += tileSizePy;
            tileY++;
        }
    }

    protected void onTileReadyToDraw(final Canvas c, final Drawable currentMapTile, final Rect tileRect) {
        // Setting the bounds makes the drawable render stretched or shrunk to fill tileRect,
        // including a rect shortened at the map edge.
        currentMapTile.setBounds(tileRect);
        currentMapTile.draw(c);
    }

    public int getLoadingBackgroundColor() {
        return this.mLoadingBackgroundColor;
    }

    public void setLoadingBackgroundColor(final int pColor) {
        // Only a real change drops the cached placeholder, so setting the same colour keeps the
        // existing bitmap.
        if (this.mLoadingBackgroundColor != pColor) {
            this.mLoadingBackgroundColor = pColor;
            clearLoadingTile();
        }
    }

    public int getLoadingLineColor() {
        return this.mLoadingLineColor;
    }

    public void setLoadingLineColor(final int pColor) {
        if (this.mLoadingLineColor != pColor) {
            this.mLoadingLineColor = pColor;
            clearLoadingTile();
        }
    }

    private Drawable getLoadingTile() {
        // The placeholder is built once and reused; with a background colour of 0 it is never
        // built, and null is returned.
        if (this.mLoadingTile == null && this.mLoadingBackgroundColor!=0) {
            try {
            	int w = 256;
            	int h = 256;
                if(mTileProvider.getTileSource() !=null) {
                	// Uses the tile source's pixel size when a source exists, and the cast
                	// requires it to be a PoikiliaTileSource; otherwise the size is 256x256.
                	w = ((PoikiliaTileSource) mTileProvider.getTileSource()).getTileSizePixelsW();
                	h = ((PoikiliaTileSource) mTileProvider.getTileSource()).getTileSizePixelsH();
                }
            	                
                Bitmap bitmap =  Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                
                canvas.drawColor(this.mLoadingBackgroundColor);
                paint.setColor(this.mLoadingLineColor);
                // A stroke width of 0 draws one-pixel hairlines regardless of canvas scale.
                paint.setStrokeWidth(0);

                // Grid spacing is a tenth of the width and is used for both directions; a 256-wide
                // tile gives lines every 25 px, at 0, 25, ... 250.
                int step = w / 10;
                for (int a = 0; a < h; a += step) {
                    canvas.drawLine(0, a, w, a, paint);
                }
                for (int a = 0; a < w; a += step) {
                    canvas.drawLine(a, 0, a, h, paint);
                }
                mLoadingTile = new BitmapDrawable(bitmap);
            }catch(OutOfMemoryError e) {
                // On allocation failure mLoadingTile stays null, so the caller draws nothing for
                // that cell and the next call tries again.
                System.gc();
                
            }
        }
        
        return mLoadingTile;
    }

    private void clearLoadingTile() {
        final BitmapDrawable bitmapDrawable = mLoadingTile;
        // The field is cleared before the bitmap is recycled, so a later getLoadingTile builds a
        // fresh bitmap instead of returning a recycled one.
        mLoadingTile = null;
        if (bitmapDrawable != null) {
            bitmapDrawable.getBitmap().recycle();
        }
    }
}
