package com.obsatro.malibu.gui.firsttimeuse;

import android.support.annotation.IntRange;

import java.util.ArrayList;

/**
 * In the activity, setItems must run before setCurrentItem or playItemVideo, since both read the
 * adapter it creates.
 */
public interface FirstTimeUseView {

    /**
     * Sets a {@link FirstTimeUseItem} list which needs to be presented
     *
     * @param firstTimeUseItems FirstTimeUseItems
     */
    void setItems(ArrayList<FirstTimeUseItem> firstTimeUseItems);

    /**
     * Should set current slide to given position
     *
     * @param itemPosition item position
     */
    void setCurrentItem(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES)
                        int itemPosition);

    /**
     * Should start playing current slide video
     *
     * @param itemPosition item position
     */
    void playItemVideo(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES)
                       int itemPosition);

    /**
     * Should stop current slide video
     */
    void stopCurrentItemVideo();

    /**
     * Close FirstTimeUse screen
     */
    void exitFirstTimeUse();

    /**
     * Show 'Done' button
     */
    void showDoneButton();

    /**
     * Hide 'Done' button
     */
    void hideDoneButton();
}
