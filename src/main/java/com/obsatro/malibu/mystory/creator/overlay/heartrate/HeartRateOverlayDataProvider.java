/*
 * Turns a presentation time into a heart-rate frame that pulses like a beat. Each beat grows the
 * scale from 0.8 to 1.0 over 70 ms, shrinks it back over 110 ms, then pauses until the next beat.
 * The bpm comes from the nearest sample in a time-keyed map, and the alpha from where that bpm
 * lies in the range set by setMinValue and setMaxValue. Phase state is kept between calls, so
 * getValue expects rising times; a jump backwards restarts the beat.
 */
package com.obsatro.malibu.mystory.creator.overlay.heartrate;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;

import java.util.Map;
import java.util.TreeMap;

public class HeartRateOverlayDataProvider implements OverlayDataProvider<HeartRateOverlayData> {
    private static final String TAG = "HeartRateOverlayDataProvider";
    private static final int MAXIMUM_ALPHA = 255;
    private static final int MINIMUM_ALPHA = 0;
    /**
     * Over the 70 ms up phase this adds 70 / 3.5 = 20 to the base of 80, so the scale rises from
     * 0.8 to 1.0.
     */
    private static final float SCALE_UP_RATIO = 1 / 3.5f;
    private static final int MAXIMUM_SCALE = 100;
    private static final int MINIMUM_SCALE = 80;
    /**
     * Over the 110 ms down phase this removes 110 / 5.5 = 20, so the scale returns from 1.0 to
     * 0.8.
     */
    private static final float SCALE_DOWN_RATIO = 1 / 5.5f;
    /**
     * Tolerance in milliseconds for matching phase ends, because frame times rarely fall exactly
     * on them.
     */
    private static final int EQUALITY_TOLERANCE = 15;
    private static final int ANIMATION_UP_MILLIS = 70;
    private static final int ANIMATION_DOWN_MILLIS = 110;
    private static final float MINUTE_IN_SECONDS = 60f;
    private int mMinHeartRate;
    private int mMaxHeartRate;
    private HeartRateOverlayData mHeartRateOverlayData;
    private int mCurrentBpm;
    /**
     * Start of the current phase in milliseconds; 0 means no beat has started yet.
     */
    private int mCurrentPtsMillis;
    private boolean mIsUp = true;
    private boolean mIsAnimationFinished;
    private int mPauseLength;

    /**
     * Keys are milliseconds and values are bpm, as calculateBpm looks them up with a millisecond
     * time.
     */
    TreeMap<Integer, Integer> mHeartRateDataMap;

    public HeartRateOverlayDataProvider(TreeMap<Integer, Integer> hearRateDataMap) {
        mHeartRateDataMap = hearRateDataMap;
    }

    @Override
    public HeartRateOverlayData getValue(long presentationTimeMicroseconds) {
        // Converts microseconds to milliseconds.
        int ptsMillis = (int) (presentationTimeMicroseconds / 1000);
        int bpm = calculateBpm(ptsMillis);

        Logger.debug(TAG, "BPM "+bpm + " millis "+ ptsMillis + " current millis " +mCurrentPtsMillis);

        // Restarts the beat when time went backwards, on the first call, when a phase or the pause
        // overran its length plus the tolerance (for example after skipped frames), or when the
        // bpm changed.
        if (mCurrentPtsMillis > ptsMillis ||
            mCurrentPtsMillis == 0 ||
            !mIsAnimationFinished && mIsUp && ptsMillis > mCurrentPtsMillis+ANIMATION_UP_MILLIS+ EQUALITY_TOLERANCE ||
            !mIsAnimationFinished && !mIsUp && ptsMillis > mCurrentPtsMillis+ANIMATION_DOWN_MILLIS+ EQUALITY_TOLERANCE ||
            ptsMillis > mCurrentPtsMillis + mPauseLength + EQUALITY_TOLERANCE || bpm != mCurrentBpm) {
                mCurrentBpm = bpm;
                mPauseLength = calculatePauseLength(getBps(bpm));
                mCurrentPtsMillis = ptsMillis;
                reset();
        }
        if (!mIsAnimationFinished) {
            int delta = ptsMillis - mCurrentPtsMillis;

            if (mIsUp) {
                // Near the end of the up phase, switch to down, start that phase now and clamp
                // delta to 70 so this frame is exactly 1.0.
                if(isAlmostEqual(ANIMATION_UP_MILLIS, delta)) {
                    mCurrentPtsMillis = ptsMillis;
                    mIsUp = false;
                    delta = ANIMATION_UP_MILLIS;
                }
                // Example: delta 35 gives (80 + 35 / 3.5) / 100 = 0.9.
                float scale = (MINIMUM_SCALE + SCALE_UP_RATIO * (delta)) / MAXIMUM_SCALE;
                mHeartRateOverlayData = getHeartRateData(bpm, scale);
            } else {
                // When the down phase is within tolerance of its end, the animation finishes and
                // delta is clamped so the scale is exactly 0.8.
                if (isAlmostEqual(0, ANIMATION_DOWN_MILLIS - delta)) {
                    mCurrentPtsMillis = ptsMillis;
                    mIsAnimationFinished = true;
                    delta = ANIMATION_DOWN_MILLIS;
                }
                // Example: delta 55 gives (80 + (110 - 55) / 5.5) / 100 = 0.9.
                float scale = (MINIMUM_SCALE + SCALE_DOWN_RATIO * (ANIMATION_DOWN_MILLIS - (delta))) / MAXIMUM_SCALE;
                mHeartRateOverlayData = getHeartRateData(bpm, scale);
            }
        } else {
            // During the pause the last frame is returned again; once the pause has elapsed, a new
            // beat starts at this time.
            if(isAlmostEqual(mCurrentPtsMillis + mPauseLength, ptsMillis)) {
                mCurrentPtsMillis = ptsMillis;
                mPauseLength = calculatePauseLength(getBps(bpm));
                reset();
            }
        }

        return mHeartRateOverlayData;
    }

    private HeartRateOverlayData getHeartRateData(int bpm, float scale) {
        return new HeartRateOverlayData(bpm, getAlpha(bpm), scale);
    }

    private int getAlpha(int bpm) {
        // Example: min 60, max 180, bpm 120 gives 255 / 120 = 2.125, and 60 * 2.125 = 127.5, which
        // rounds to 128; a bpm outside the range is not clamped.
        float alphaRatio = MAXIMUM_ALPHA / (float) (mMaxHeartRate - mMinHeartRate);
        int alpha = Math.round((float) (bpm - mMinHeartRate) * alphaRatio);

        return alpha;
    }

    private void reset() {
        mIsUp = true;
        mIsAnimationFinished = false;
    }

    private int calculateBpm(int pts) {
        // Picks the nearer sample, with ties going to the later one: samples at 1000 and 2000 ms
        // with pts 1500 give the 2000 ms value. The map needs at least one entry, since both
        // lookups are null when it is empty.
        Map.Entry<Integer,Integer> floorEntry = mHeartRateDataMap.floorEntry(pts);
        Map.Entry<Integer,Integer> ceilEntry = mHeartRateDataMap.ceilingEntry(pts);
        int bpm;

        if (floorEntry == null || ceilEntry == null) {
            bpm = ceilEntry != null ? ceilEntry.getValue() : floorEntry.getValue();
        } else {
            int floor = floorEntry.getKey();
            int ceil = ceilEntry.getKey();

            float middle = (floor+ceil)/2f;

            if(pts >= middle) {
                bpm = ceilEntry.getValue();
            } else {
                bpm = floorEntry.getValue();
            }
        }

        return bpm;
    }

    private int calculatePauseLength(int bps) {
        // The pause is the part of each beat's share of a second left after the 180 ms animation.
        // At 2 beats per second: (1000 - 360) / 2 = 320 ms.
        // Below 30 bpm the rounded rate is 0, so at least one beat per second is used.
        bps = Math.max(bps, 1);
        int millis = Math.round((1000L - bps * (ANIMATION_DOWN_MILLIS + ANIMATION_UP_MILLIS)) / bps);
        return millis;
    }

    private boolean isAlmostEqual(int expected, int actual) {
        return Math.abs(expected - actual) <= EQUALITY_TOLERANCE;
    }

    private int getBps(int bpm) {
        // Rounds to whole beats per second: 90 bpm is 1.5, which rounds to 2.
        return Math.round(bpm / MINUTE_IN_SECONDS);
    }

    @Override
    public HeartRateOverlayData getMaxValue() {
        return new HeartRateOverlayData(mMaxHeartRate,MAXIMUM_ALPHA,MAXIMUM_SCALE);
    }

    @Override
    public HeartRateOverlayData getMinValue() {
        return new HeartRateOverlayData(mMinHeartRate,MINIMUM_ALPHA,MINIMUM_SCALE);
    }

    public void setMaxValue(int maxValue) {
        mMaxHeartRate = maxValue;
    }

    public void setMinValue(int minValue) {
        mMinHeartRate = minValue;
    }
}
