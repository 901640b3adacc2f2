/*
 * Adapter over a fixed set of ready-made views. Each page's key object is the view itself, which
 * is added to and removed from the pager as the pager asks.
 */
package com.obsatro.malibu.gui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The library's pages: the given views, in the order given (videos, photos, highlights).
 */
public class MyLibraryPagerAdapter extends PagerAdapter {

    private final View[] mPages;

    public MyLibraryPagerAdapter(View... pages) {
        // The varargs array is kept as given, so the page count never changes after construction.
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the view itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mPages[position]);
        return mPages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached, so a later instantiateItem adds the same instance again.
        container.removeView((View) object);
    }
}
