package com.obsatro.malibu.gui.adapter.listener;

/**
 * Listener used to notify camera file select status.
 */
public interface OnLibraryItemSelectChanged<CameraFile>
{
    /**
     * @param cameraFile  the camera file model assigned to the view item
     * @param isSelected the selection state of the view item
     */
    void onLibraryItemSelection(CameraFile cameraFile, boolean isSelected);
}
