package com.obsatro.malibu.viewkit.library;

/**
 * Interface responsible for sending mechanism of click callback.
 */
public interface OnLibraryItemClickListener {

    /**
     * Called when a library thumbnail view is clicked.
     *
     * @param libraryThumbnailView view
     */
    void onClick(LibraryThumbnailView libraryThumbnailView);

}
