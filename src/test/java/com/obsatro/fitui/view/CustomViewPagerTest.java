/*
 * Puts a CustomViewPager with two pages into a Robolectric activity and lays it out at 800 by 800.
 * It then sends the same drag to the left twice: with paging off the current item must stay 0, and
 * with paging on it must become 1.
 */
package com.obsatro.fitui.view;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's pages change only from the drawer: a pager with paging off ignores swipes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomViewPagerTest {

    /**
     * The side of the square layout; the drag from x 700 to x 100 at y 400 stays inside it.
     */
    private static final int WIDTH_PX = 800;

    @Test
    public void swipesChangePagesOnlyWhilePagingIsEnabled() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CustomViewPager pager = new CustomViewPager(activity);
        // Two plain views. isViewFromObject compares by identity because instantiateItem returns
        // the page view itself as its key.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        activity.setContentView(pager, new ViewGroup.LayoutParams(WIDTH_PX, WIDTH_PX));
        // Idling runs the layout passes, so the pager has its width before any touch is sent.
        shadowOf(Looper.getMainLooper()).idle();

        pager.setPagingEnabled(false);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        pager.setPagingEnabled(true);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * DOWN at x 700, then 12 MOVEs every 50 px from 650 to 100, each timed 1 ms per pixel
     * travelled, then UP at 100 after 700 ms: a 600 px drag to the left.
     */
    private static void swipeLeft(View view) {
        final long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 700, 400, 0));
        for (int x = 650; x >= 100; x -= 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + (700 - x), MotionEvent.ACTION_MOVE, x, 400, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 700, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
