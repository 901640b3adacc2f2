package com.obsatro.malibu.viewkit.timeline;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.tags.Tag;
import com.obsatro.malibu.viewkit.tags.TaggingSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The timeline rules that highlight editing and the preview controls rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimelineTest {

    private static final int WIDTH_PX = 800;

    private Timeline mTimeline;
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mTimeline = new Timeline(Robolectric.buildActivity(Activity.class).setup().get());
        mTimeline.setTimelineChangedListener(new Timeline.OnTimelineChangedListener() {
            @Override
            public void onTimeChanged(int currentTime, boolean fromUser) {
                mEvents.add(fromUser ? "user " + currentTime : "code " + currentTime);
            }

            @Override
            public void onStartTrackingTouch() {
                mEvents.add("start");
            }

            @Override
            public void onStopTrackingTouch() {
                mEvents.add("stop");
            }
        });
        layout();
    }

    private void layout() {
        mTimeline.measure(View.MeasureSpec.makeMeasureSpec(WIDTH_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mTimeline.layout(0, 0, WIDTH_PX, mTimeline.getMeasuredHeight());
    }

    private TaggingSlider taggingSlider() {
        for (int i = 0; i < mTimeline.getChildCount(); i++) {
            if (mTimeline.getChildAt(i) instanceof TaggingSlider) {
                return (TaggingSlider) mTimeline.getChildAt(i);
            }
        }
        throw new AssertionError("no slider");
    }

    private static int leftMargin(Tag tag) {
        return ((RelativeLayout.LayoutParams) tag.getLayoutParams()).leftMargin;
    }

    @Test
    public void pinsArePlacedByOffsetWithinTheMaxTimeDroppedBeyondItAndCleared() {
        mTimeline.setMaxTime(60000);
        mTimeline.tag(TagModel.createManualTag(15, 60));
        mTimeline.tag(TagModel.createManualTag(30, 60));
        mTimeline.tag(TagModel.createManualTag(45, 60));
        mTimeline.tag(TagModel.createManualTag(61, 90));
        layout();

        final List<Tag> tags = taggingSlider().getTags();
        assertEquals(3, tags.size());
        final SeekBar slider = (SeekBar) taggingSlider().findViewById(R.id.slider);
        final int track = slider.getMeasuredWidth()
                - mTimeline.getResources().getDimensionPixelSize(R.dimen.slider_thumb_width);
        // A quarter of the track between pins 15 s apart on a 60 s timeline.
        assertEquals(track / 4.0, leftMargin(tags.get(1)) - leftMargin(tags.get(0)), 1);
        assertEquals(track / 4.0, leftMargin(tags.get(2)) - leftMargin(tags.get(1)), 1);

        mTimeline.clear();
        assertEquals(0, taggingSlider().getTags().size());
    }

    @Test
    public void timeIsInMillisecondsAndTheListenerTellsCodeFromUser() {
        mTimeline.setMaxTime(60000);
        mEvents.clear();
        mTimeline.setTime(42350);
        assertEquals(42350, mTimeline.getCurrentProgress());
        assertEquals("[code 42350]", mEvents.toString());

        mEvents.clear();
        final SeekBar slider = (SeekBar) taggingSlider().findViewById(R.id.slider);
        final long now = SystemClock.uptimeMillis();
        final float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 4f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, slider.getWidth() / 2f, y, 0));

        assertEquals("start", mEvents.get(0));
        assertEquals("stop", mEvents.get(mEvents.size() - 1));
        assertTrue(mEvents.contains("user " + mTimeline.getCurrentProgress()));
        assertEquals(30000, mTimeline.getCurrentProgress(), 1000);
    }

    @Test
    public void buttonsToggleBeforeTheirClickListenersRead() {
        final List<Boolean> checked = new ArrayList<>();
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked.add(((CompoundButton) v).isChecked());
            }
        };
        mTimeline.setPlayButtonClickListener(listener);
        mTimeline.setAudioButtonClickedListener(listener);
        mTimeline.setPlay(true);
        mTimeline.setSound(false);

        mTimeline.findViewById(R.id.timeline_play_button).performClick();
        mTimeline.findViewById(R.id.timeline_audio_button).performClick();

        assertFalse(checked.get(0));
        assertTrue(checked.get(1));
    }
}
