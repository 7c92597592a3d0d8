/*
 * Callback for each image id that ImageManager's worker has processed.
 */
package com.dalvera.poikilia;

public interface ImageObserver {
    public void onImageLoaded(String imageId);
}
