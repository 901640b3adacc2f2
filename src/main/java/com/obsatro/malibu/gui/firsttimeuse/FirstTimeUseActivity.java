/*
 * Hosts the first-time-use slideshow: a pager of slide pages, a page indicator, one VideoView
 * shared by all slides, and a done control. The activity builds the presenter with an Android data
 * provider and acts as the presenter's view. Pager scroll states, forwarded through the indicator,
 * become presenter calls. Starting a video also posts a delayed runnable on a main-thread handler
 * that hides the current page's still frame, and stopping cancels that runnable and shows the
 * frame again.
 */
package com.obsatro.malibu.gui.firsttimeuse;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.CustomViewPager;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.BaseActivity;
import com.obsatro.malibu.gui.HomeActivity;

import java.util.ArrayList;

/**
 * First Time Use View Activity
 */
public class FirstTimeUseActivity extends BaseActivity implements FirstTimeUseView,
        ViewPager.OnPageChangeListener {

    private static final String TAG = "FTUActivity";
    /**
     * Time between starting playback and hiding the page's still frame, giving the video time to
     * begin before the frame is removed.
     */
    private static final int VIDEO_COVER_DISMISS_DELAY_MILLIS = 500;
    /**
     * Static and bound to the main looper, so the posted runnable runs on the UI thread;
     * stopCurrentItemVideo removes any pending post.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    private VideoView mVideoView;
    private FirstTimeUseAdapter mFtuSlideAdapter;
    private CustomViewPager mFtuSlidePager;
    private RelativeLayout mTopContainer;
    private TextView mGotIt;
    private CircleViewPagerIndicator mFtuSlidePagerIndicator;
    /**
     * Reads the pager's current item when it runs, not when it was posted, and hides that page's
     * still frame.
     */
    private Runnable mHideVideoFrameRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "Starting video");
            mFtuSlideAdapter.getView(mFtuSlidePager.getCurrentItem()).hideVideoFrame();
        }
    };
    private FirstTimeUsePresenter mFirstTimeUsePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFtuSlidePager = (CustomViewPager) findViewById(R.id.ftu_pager);
        mVideoView = (VideoView) findViewById(R.id.ftu_video);
        mTopContainer = (RelativeLayout) findViewById(R.id.top_container);
        mGotIt = (TextView) findViewById(R.id.ftu_got_it);
        mGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirstTimeUsePresenter.onGotItClicked();
            }
        });

        //configure TextView to use bold Gotham font.
        mGotIt.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        mFtuSlidePagerIndicator = (CircleViewPagerIndicator) findViewById(R.id.ftu_pager_indicator);

        //enables pager paging.
        mFtuSlidePager.setPagingEnabled(true);

        // The presenter is created here but does not reach the view until onResume, so the adapter
        // does not exist before then.
        FirstTimeUseDataProvider firstTimeUseDataProvider = new AndroidFirstTimeUseDataProvider(this);
        mFirstTimeUsePresenter = new BanditFirstTimeUsePresenter(this, firstTimeUseDataProvider);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Registers this as ViewPager Page Change listener.
        mFtuSlidePagerIndicator.setOnPageChangeListener(this);
        // Leads to setItems, which creates the adapter that playItemVideo and stopCurrentItemVideo
        // use; every resume rebuilds the pages and returns to slide 0 with its video playing.
        mFirstTimeUsePresenter.onViewAttached();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Unregisters this as ViewPager Page Change listener.
        mFtuSlidePagerIndicator.setOnPageChangeListener(null);
        mFirstTimeUsePresenter.onViewDetached();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear the prepared listener of the video view
        mVideoView.setOnPreparedListener(null);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected int getLayoutId() {
        return R.layout.activity_first_time_use;
    }

    @Override
    public void setCurrentItem(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES)
                               int itemPosition) {
        mFtuSlidePager.setCurrentItem(itemPosition);
    }

    @Override
    public void playItemVideo(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES)
                              int itemPosition) {
        // Plays the item's clip in the shared VideoView and schedules the still-frame hide. For
        // example, 500 ms later the current page's frame is hidden.
        startPlayback(mFtuSlideAdapter.getItems().get(itemPosition));
        sHandler.postDelayed(mHideVideoFrameRunnable, VIDEO_COVER_DISMISS_DELAY_MILLIS);
    }

    @Override
    public void stopCurrentItemVideo() {
        // The background is painted white before stopping, and the pending hide is cancelled so it
        // cannot remove the frame after playback has stopped; the current page's still frame is
        // then shown again.
        mVideoView.setBackgroundColor(Color.WHITE);
        mVideoView.stopPlayback();
        sHandler.removeCallbacks(mHideVideoFrameRunnable);

        // Show first frame of current selected video.
        mFtuSlideAdapter.getView(mFtuSlidePager.getCurrentItem()).showVideoFrame();
    }

    @Override
    public void exitFirstTimeUse() {
        // Opens the home screen and finishes this activity, so back navigation does not return to
        // the slideshow.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        this.finish();
        //fade in animation
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    @Override
    public void showDoneButton() {
        mTopContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Invisible, not gone, keeps the container's layout space, so surrounding views do not shift
     * when the control toggles.
     */
    @Override
    public void hideDoneButton() {
        //invisible instead of gone
        mTopContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setItems(ArrayList<FirstTimeUseItem> firstTimeUseItems) {
        mFtuSlideAdapter = new FirstTimeUseAdapter(firstTimeUseItems);
        mFtuSlidePager.setAdapter(mFtuSlideAdapter);
        // Binds the indicator to the pager at page 0 and registers this activity for the page
        // events the indicator forwards.
        mFtuSlidePagerIndicator.setViewPager(mFtuSlidePager, 0);

        mFtuSlidePagerIndicator.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Logger.debug(TAG, "Page " + position + " scrolled");
    }

    @Override
    public void onPageSelected(int position) {
        Logger.debug(TAG, "Selected page " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only two states reach the presenter: DRAGGING stops the video and hides the done
        // control, and IDLE reports the settled page so its video plays. SETTLING is only logged.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                Logger.debug(TAG, "Scroll went idle, current pos " + mFtuSlidePager.getCurrentItem());
                mFirstTimeUsePresenter.onScrolledToPosition(mFtuSlidePager.getCurrentItem());
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                mFirstTimeUsePresenter.onScrollStarted();
                Logger.debug(TAG, "Scroll went dragging, current pos " + mFtuSlidePager.getCurrentItem());
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                Logger.debug(TAG, "Scroll went settling, current pos " + mFtuSlidePager.getCurrentItem());
                break;
            default:
                break;
        }
    }

    /** helper function to start/wake up video playback */
    private void startPlayback(FirstTimeUseItem firstTimeUseItem) {
        //remove the background to start video
        mVideoView.setBackground(null);
        // Each call loads the given item's URI into the same VideoView, replacing whatever clip it
        // held before.
        mVideoView.setVideoURI(firstTimeUseItem.getVideoPath());
        // When the clip is prepared, looping is turned on so it repeats until stopped; onDestroy
        // clears this listener.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // Starting right after setting the URI is allowed, because VideoView begins playback once
        // preparation finishes.
        mVideoView.start();
    }
}
