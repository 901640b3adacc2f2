package com.obsatro.malibu.gui.firsttimeuse;

/**
 * The activity calls onViewAttached on every resume and onViewDetached on every pause.
 */
public interface FirstTimeUsePresenter {

    /**
     * Callback that should be called by View when it is ready to present FirstTimeUse
     */
    void onViewAttached();

    /**
     * Callback that should be called by View when it will no longer use this Presenter
     */
    void onViewDetached();

    /**
     * Callback that should be called by View when it is scrolled to a slide position
     */
    void onScrolledToPosition(int position);

    /**
     * Callback that should be called by View when it has started to swipe
     */
    void onScrollStarted();

    /**
     * Callback that should be called by View when 'Done' button is clicked
     */
    void onGotItClicked();
}
