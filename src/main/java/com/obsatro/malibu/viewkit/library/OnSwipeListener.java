package com.obsatro.malibu.viewkit.library;

/**
 * Interface responsible for sending Swipe mechanism.
 */
public interface OnSwipeListener {
    /**
     * Called when the view is swiped.
     */
    void onSwiped();

}
