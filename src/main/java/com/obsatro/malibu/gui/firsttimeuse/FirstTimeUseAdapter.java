/*
 * Pager adapter that turns each first-time-use item into a page showing its title, message and
 * video. It remembers the live page views by position, so the activity can show or hide a page's
 * still video frame. The page count is the size of the list it was given, or 0 if that list is
 * null.
 */
package com.obsatro.malibu.gui.firsttimeuse;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.viewkit.FirstTimeUseItemView;

import java.util.ArrayList;

public class FirstTimeUseAdapter extends PagerAdapter {

    private static final String TAG = "FTUAdapter";

    /**
     * Sized to the slide count, so page positions must stay below it. A slot is null for a page
     * that the pager has not created or has already destroyed.
     */
    private FirstTimeUseItemView[] mViews = new FirstTimeUseItemView[FirstTimeUseConfig.NUMBER_OF_SLIDES];
    private ArrayList<FirstTimeUseItem> mFirstTimeUseItemList;

    public FirstTimeUseAdapter(@NonNull ArrayList<FirstTimeUseItem> firstTimeUseItemList) {
        mFirstTimeUseItemList = firstTimeUseItemList;

    }

    @Override
    public int getCount() {
        return mFirstTimeUseItemList == null ? 0 : mFirstTimeUseItemList.size();
    }

    public ArrayList<FirstTimeUseItem> getItems() {
        return mFirstTimeUseItemList;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a key matches a view only
        // when they are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug(TAG, "Instantiating item at position + " + position);
        FirstTimeUseItem firstTimeUseItem = mFirstTimeUseItemList.get(position);
        FirstTimeUseItemView firstTimeUseItemView = new FirstTimeUseItemView(container.getContext());
        firstTimeUseItemView.setTitle(firstTimeUseItem.getTitle());
        firstTimeUseItemView.setMessage(firstTimeUseItem.getMessage());
        firstTimeUseItemView.setVideoFilePath(firstTimeUseItem.getVideoPath());
        // Recorded before the page is added, so getView can reach it as soon as the pager holds
        // it.
        mViews[position] = firstTimeUseItemView;
        container.addView(firstTimeUseItemView);
        return firstTimeUseItemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.debug(TAG, "Destroying item at position " + position);
        mViews[position] = null;
        container.removeView((View) object);
    }

    /**
     * Returns null for a position whose page is not currently instantiated.
     */
    public FirstTimeUseItemView getView(int position) {
        return mViews[position];
    }
}
