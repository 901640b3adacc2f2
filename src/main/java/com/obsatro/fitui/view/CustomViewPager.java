/*
 * ViewPager that, while paging is off, neither intercepts nor handles touches. A swipe then leaves
 * child views their events and moves no page.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, so that pages then change only from code.
 */
public class CustomViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit: while disabled, the superclass never sees the event, so it starts no drag
        // and children keep their touches.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false reports the touch as not consumed.
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
