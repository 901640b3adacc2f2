/*
 * Supplies the title, message and video for each first-time-use slide from Android resources, and
 * records that the walkthrough is finished. Three parallel arrays hold resource ids by slide
 * index, so index i in each array belongs to the same slide. Each getter resolves the id at the
 * given index through the application context.
 */
package com.obsatro.malibu.gui.firsttimeuse;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.StringRes;

import com.obsatro.malibu.R;

/**
 * Android specific implementation of the {@link FirstTimeUseDataProvider}
 */
public class AndroidFirstTimeUseDataProvider implements FirstTimeUseDataProvider {

    /**
     * Array order is slide order, so a slide must sit at the same index in all three arrays, and
     * each array's length must equal the slide count for the constructor's asserts to pass when
     * assertions are enabled.
     */
    @StringRes
    private final int[] mTitles = new int[]{
            R.string.first_time_use_slide_one_title,
            R.string.first_time_use_slide_two_title,
            R.string.first_time_use_slide_three_title,
            R.string.first_time_use_slide_four_title};
    @StringRes
    private final int[] mMessages = new int[]{
            R.string.first_time_use_slide_one_message,
            R.string.first_time_use_slide_two_message,
            R.string.first_time_use_slide_three_message,
            R.string.first_time_use_slide_four_message};
    private final int[] mVideoPaths = new int[]{
            R.raw.firsttimeuse_slideshow_01_720,
            R.raw.firsttimeuse_slideshow_02_720,
            R.raw.firsttimeuse_slideshow_03_720,
            R.raw.firsttimeuse_slideshow_04_720
    };
    private Context mContext;

    public AndroidFirstTimeUseDataProvider(Context context) {
        assert mTitles.length == FirstTimeUseConfig.NUMBER_OF_SLIDES;
        assert mMessages.length == FirstTimeUseConfig.NUMBER_OF_SLIDES;
        assert mVideoPaths.length == FirstTimeUseConfig.NUMBER_OF_SLIDES;

        // Only the application context is kept, so an activity passed in is not retained by this
        // provider.
        mContext = context.getApplicationContext();
    }

    @Override
    public String getTitle(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES) int slideIndex) {
        return mContext.getString(mTitles[slideIndex]);
    }

    @Override
    public String getMessage(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES) int slideIndex) {
        return mContext.getString(mMessages[slideIndex]);
    }

    @Override
    public Uri getVideoUri(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES) int slideIndex) {
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/" + mVideoPaths[slideIndex]);
    }

    @Override
    public void setFirstTimeUseDone() {
        // Writes the done flag to preferences, where FirstTimeUseSharedPrefs.isFirstTimeUseDone
        // reads it back.
        FirstTimeUseSharedPrefs.setFirstTimeUseDone(true);
    }
}
