/*
 * Indicator view that registers itself as the bound pager's page-change listener, keeps the
 * selected index in mCurrentPage and redraws on each selection. Scroll and scroll-state callbacks
 * pass unchanged to an optional outer listener. Drawing reads the page count from the pager's
 * adapter each time, so circles show only once a pager with an adapter is bound.
 */
package com.obsatro.malibu.gui.firsttimeuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.malibu.R;

/**
 * A row of circles, one a page of the bound ViewPager, the current page's filled. It listens to the
 * pager's page changes and forwards them to the listener set with setOnPageChangeListener.
 */
public class CircleViewPagerIndicator extends View implements PageIndicator {

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Set both by setCurrentItem and by onPageSelected; onDraw compares it with each circle's
     * index.
     */
    private int mCurrentPage;

    public CircleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public CircleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPagePaint.setColor(ContextCompat.getColor(context, R.color.silver));
        mCurrentPagePaint.setColor(ContextCompat.getColor(context, R.color.tomtom_green));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so the indicator is not added as its
        // listener twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaching from the previous pager stops that pager's page changes from moving this
            // indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a bound pager. The pager may call onPageSelected itself; the assignment after it
        // keeps mCurrentPage equal to item either way.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No pager or no adapter counts as zero pages, and then nothing is drawn.
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Sizes come from the view height: the radius is a sixth of it and centres are four radii
        // apart, leaving two radii between circles.
        float radius = getHeight() / 6f;
        float gap = radius * 4;
        // The row is centred. For example, width 300, height 60 and 3 pages give radius 10, gap 40
        // and a first centre at (300 - 80) / 2 = 110, then 150 and 190.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        for (int page = 0; page < count; page++, x += gap) {
            canvas.drawCircle(x, getHeight() / 2f, radius, page == mCurrentPage ? mCurrentPagePaint : mPagePaint);
        }
    }
}
