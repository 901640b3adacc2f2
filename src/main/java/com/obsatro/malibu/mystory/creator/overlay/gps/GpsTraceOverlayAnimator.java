package com.obsatro.malibu.mystory.creator.overlay.gps;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Handles the changing of transparency and scale factor of the dot which
 * marks the current position on an gps trace overlay.
 */
public class GpsTraceOverlayAnimator {

    public static final int NONE = 0;
    public static final int FADE_IN = 1;
    public static final int FADE_OUT = 2;
    /**
     * 1 | 2 = 3. The checks use != FADE_OUT and != FADE_IN, so BOTH applies both fades.
     */
    public static final int BOTH = FADE_IN | FADE_OUT;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, FADE_IN, FADE_OUT, BOTH})
    public @interface Type {}

    public static final int MAX_ALPHA = 255;

    private static final long MILISECONDS_IN_SECONDS = 1000;

    private static final int HIGHLIGHT_ANIMATION_DURATION_MS = 2000;
    private static final int FADE_IN_FADE_OUT_BOUNDARY_MS = 300;

    private static final int MIN_ALPHA = 0;
    private static final int MAX_ALPHA_HIGHLIGHT = MAX_ALPHA;

    private static final double MIN_SCALE_RATIO = 0.75;
    private static final double MAX_SCALE_RATIO = 4.5;

    private float mHighlightDuration;

    /**
     * Constructor.
     *
     * @param highlightDuration duration (in seconds) to highlight
     */
    public GpsTraceOverlayAnimator(float highlightDuration) {
        // Seconds to milliseconds, for example 5.5 becomes 5500.
        this.mHighlightDuration = highlightDuration * MILISECONDS_IN_SECONDS;
    }

    /**
     * @param ptsMs the pts in milliseconds
     * @return the value of the Alpha for the circle
     */
    public int getAlphaForCircle(long ptsMs) {
        // Repeating 2000 ms cycle: full alpha for the first 1000 ms, then a linear fade. Example:
        // 1500 gives 255 - 500 * 255 / 1000 = 255 - 127 = 128.
        long normalisedPtsMs = ptsMs % HIGHLIGHT_ANIMATION_DURATION_MS;

        // Uses the raw time, not the cycle time, so the dot stays hidden for the first and last
        // 300 ms of the highlight.
        if (ptsMs > FADE_IN_FADE_OUT_BOUNDARY_MS
                && !(ptsMs >= mHighlightDuration - FADE_IN_FADE_OUT_BOUNDARY_MS)) {
            if (normalisedPtsMs <= HIGHLIGHT_ANIMATION_DURATION_MS / 2) {
                return MAX_ALPHA_HIGHLIGHT;
            } else {
                return MAX_ALPHA_HIGHLIGHT - Math.round(
                        (normalisedPtsMs - HIGHLIGHT_ANIMATION_DURATION_MS / 2) * MAX_ALPHA_HIGHLIGHT
                                / (HIGHLIGHT_ANIMATION_DURATION_MS / 2));
            }
        } else {
            return MIN_ALPHA;
        }
    }

    /**
     * @param fadingType enum with the fading type (fade-in, fade-out or both)
     * @param ptsMs pts in milliseconds
     * @return the value of the Alpha for both fading operations
     */
    public int getFadeInFadeOutAlpha(@Type int fadingType, long ptsMs) {
        int alpha = 0;
        if (fadingType == NONE) {
            return MAX_ALPHA;
        }
        // At or before zero, fade-in types start transparent.
        if (ptsMs <= 0) {
            if (fadingType != FADE_OUT) {
                alpha = MIN_ALPHA;
            } else {
                alpha = MAX_ALPHA;
            }
        } else if (ptsMs <= FADE_IN_FADE_OUT_BOUNDARY_MS) {
            if (fadingType != FADE_OUT) {
                // Integer division happens before rounding: 150 ms gives 150 * 255 / 300 = 127.
                alpha = Math.round(ptsMs * MAX_ALPHA / FADE_IN_FADE_OUT_BOUNDARY_MS);
            } else {
                alpha = MAX_ALPHA;
            }
        } else if (ptsMs >= mHighlightDuration) {
            if (fadingType != FADE_IN) {
                alpha = MIN_ALPHA;
            } else {
                alpha = MAX_ALPHA;
            }
        } else if (ptsMs >= mHighlightDuration - FADE_IN_FADE_OUT_BOUNDARY_MS) {
            // Reached only while ptsMs < mHighlightDuration, because the previous branch catches
            // later times; alpha stays within 0..255. Example: duration 5000 at 4850 gives 150 *
            // 255 / 300 = 127.5, rounded to 128.
            if (fadingType != FADE_IN) {
                alpha = Math.round((mHighlightDuration - ptsMs) * MAX_ALPHA_HIGHLIGHT
                        / ((float) FADE_IN_FADE_OUT_BOUNDARY_MS));
            } else {
                alpha = MAX_ALPHA;
            }
        } else {
            alpha = MAX_ALPHA;
        }
        return alpha;
    }

    /**
     * @param ptsMs the pts in milliseconds
     * @return the value of the ScaleRatio for the circle
     */
    public double getScaleRatioForCircle(long ptsMs) {
        // Same 2000 ms cycle as the alpha. The scale grows from 0.75 to 4.5 during the second
        // half, while the alpha fades. Example: 1500 gives 0.75 + 500 * 3.75 / 1000 = 2.625.
        ptsMs %= HIGHLIGHT_ANIMATION_DURATION_MS;

        if (ptsMs > (HIGHLIGHT_ANIMATION_DURATION_MS / 2)) {
            return MIN_SCALE_RATIO + ((ptsMs - HIGHLIGHT_ANIMATION_DURATION_MS / 2) *
                    (MAX_SCALE_RATIO - MIN_SCALE_RATIO) / (HIGHLIGHT_ANIMATION_DURATION_MS / 2));
        } else {
            return MIN_SCALE_RATIO;
        }
    }
}
