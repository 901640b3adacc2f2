/*
 * Drives the first-time-use screen. At construction it reads every slide's title, message and
 * video URI once into a list. On each view attach it hands that list to the view, selects slide 0
 * and plays its video. While a swipe is being dragged it stops the video and hides the done
 * control. When scrolling settles it plays the new slide and shows the done control only on the
 * last slide. The done click marks first-time use finished and asks the view to exit.
 */
package com.obsatro.malibu.gui.firsttimeuse;

import android.net.Uri;

import java.util.ArrayList;

public class BanditFirstTimeUsePresenter implements FirstTimeUsePresenter {

    private FirstTimeUseView mFirstTimeUseView;
    private FirstTimeUseDataProvider mFirstTimeUseDataProvider;
    private ArrayList<FirstTimeUseItem> mFirstTimeUseItems;

    public BanditFirstTimeUsePresenter(FirstTimeUseView firstTimeUseView,
                                       FirstTimeUseDataProvider firstTimeUseDataProvider) {
        mFirstTimeUseView = firstTimeUseView;
        mFirstTimeUseDataProvider = firstTimeUseDataProvider;
        initFirstTimeUseItems();
    }

    private void initFirstTimeUseItems() {
        mFirstTimeUseItems = new ArrayList<>(FirstTimeUseConfig.NUMBER_OF_SLIDES);
        // Builds one item per index from 0 up to the slide count, so the list order matches the
        // provider's array order.
        for (int i = 0; i < FirstTimeUseConfig.NUMBER_OF_SLIDES; i++) {
            String title = mFirstTimeUseDataProvider.getTitle(i);
            String message = mFirstTimeUseDataProvider.getMessage(i);
            Uri videoUri = mFirstTimeUseDataProvider.getVideoUri(i);
            FirstTimeUseItem firstTimeUseItem = new FirstTimeUseItem(title, message, videoUri);
            mFirstTimeUseItems.add(firstTimeUseItem);
        }
    }

    @Override
    public void onViewAttached() {
        mFirstTimeUseView.setItems(mFirstTimeUseItems);
        mFirstTimeUseView.setCurrentItem(0);
        mFirstTimeUseView.playItemVideo(0);
    }

    @Override
    public void onViewDetached() {
    }

    @Override
    public void onScrolledToPosition(int position) {
        mFirstTimeUseView.playItemVideo(position);
        // With four slides, only position 3 shows the done control, and positions 0 to 2 hide it.
        if (position == FirstTimeUseConfig.NUMBER_OF_SLIDES - 1) {
            mFirstTimeUseView.showDoneButton();
        } else {
            mFirstTimeUseView.hideDoneButton();
        }
    }

    @Override
    public void onScrollStarted() {
        mFirstTimeUseView.stopCurrentItemVideo();
        mFirstTimeUseView.hideDoneButton();
    }

    @Override
    public void onGotItClicked() {
        mFirstTimeUseDataProvider.setFirstTimeUseDone();
        mFirstTimeUseView.exitFirstTimeUse();
    }
}
