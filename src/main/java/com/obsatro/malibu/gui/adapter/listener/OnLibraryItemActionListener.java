package com.obsatro.malibu.gui.adapter.listener;

import com.obsatro.camera.api.model.CameraFile;

/**
 * Listener used to notify user interactions with library items.
 */
public interface OnLibraryItemActionListener<T extends CameraFile>
{
    /**
     * Each callback receives the camera file of the library item the user acted on.
     */
    void onLibraryItemShareClick(T cameraFile);

    void onLibraryItemClick(T cameraFile);

    void onLibraryItemDelete(T cameraFile);

    void onLibraryItemAddToMyStoryClick(T cameraFile);
}
