/*
 * Stores tile images fetched by MapTileDownloader as files under the external cache directory, at
 * the relative path the tile source gives, which is where MapTileFilesystemProvider looks for
 * them. saveFile creates missing parent folders, copies the stream into the file and returns true
 * only once the copy has finished.
 */
package com.dalvera.poikilia.map.osm.tile;

import android.app.Activity;

import com.dalvera.poikilia.FileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class TileWriter implements IFilesystemCache {

    Activity ctx;

    public TileWriter(final Activity ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean saveFile(final ITileSource pTileSource, final MapTile pTile,
            final InputStream pStream) {

        boolean result = false;

        File file = new File(new File(FileManager.getExternalCacheDir(ctx)), 
                pTileSource.getTileRelativeFilenameString(pTile));
        File parent = file.getParentFile();

        // Short-circuit: folders are created only when the parent is missing, and if that fails
        // nothing is written and the result stays false.
        if (parent.exists() || createFolderAndCheckIfExists(parent)) {
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file.getPath()),
                        StreamUtils.IO_BUFFER_SIZE);
                StreamUtils.copy(pStream, bos);
            } catch (final IOException e) {
                // An IOException reports false, and the finally block still closes the output
                // stream.
                return result;
            } finally {
                if (bos != null) {
                    StreamUtils.closeStream(bos);
                }
                // do not close pStream here as we didn't open it
            }
            result = true;
        }
        return result;
    }

    private boolean createFolderAndCheckIfExists(final File pFile) {
        // mkdirs also returns false when the folder already exists, for example when another save
        // created it meanwhile, so a false result leads to a wait and an existence check.
        if (pFile.mkdirs()) {
            return true;
        }
        try {
            // An interrupt only cuts the wait short; the existence check still decides the result.
            Thread.sleep(500);
        } catch (final InterruptedException ie) {

        }
        return pFile.exists();
    }
}
