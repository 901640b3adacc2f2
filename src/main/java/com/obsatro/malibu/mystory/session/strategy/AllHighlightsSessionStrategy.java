/*
 * Builds a MyStory session by pooling every highlight of the videos that MyStoryUtil accepts for
 * the given transcoder capabilities. It then draws from that pool at random until the next draw
 * would overrun the duration budget, and sorts the picks chronologically. An empty pool yields a
 * plain new MyStorySession. Every random draw goes through getRandom, so a subclass can make the
 * draws predictable.
 */
package com.obsatro.malibu.mystory.session.strategy;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mystory.MyStoryUtil;
import com.obsatro.malibu.mystory.session.MyStorySession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * An {@link MyStorySessionStrategy} that constructs MyStory session by picking up Highlights
 * from Videos present on Logger device.
 */
public class AllHighlightsSessionStrategy implements MyStorySessionStrategy {

    private static final String TAG = "AllHighlightsSessionStrategy";

    /**
     * The duration of the session.
     */
    private final int mDurationSecs;

    /**
     * Source of the random picks.
     */
    private Random mRandom = new Random();


    /**
     * Construct {@link AllHighlightsSessionStrategy}.
     *
     * @param durationSecs the duration of the session.
     */
    public AllHighlightsSessionStrategy(final int durationSecs) {
        mDurationSecs = durationSecs;
    }

    @Override
    public MyStorySession build(final TranscodingCapabilities transcoderCapabilities,
                                final LinkedHashMap<Video, ArrayList<Highlight>> videoTagMap,
                                final String soundtrackPath) {

        // Highlights of rejected videos never enter the pool. The map's iteration order sets the
        // pool order but not the result order, which is sorted again at the end.
        final ArrayList<Highlight> poolOfTags = new ArrayList<>();

        for (final Map.Entry<Video, ArrayList<Highlight>> entry : videoTagMap.entrySet()) {
            if (MyStoryUtil.isValidMyStorySessionVideo(transcoderCapabilities, entry.getKey())) {
                poolOfTags.addAll(entry.getValue());
            } else {
                Logger.warning(TAG, "Invalid mystory video, proceed...");
            }
        }

        final int size = poolOfTags.size();

        if (size > 0) {
            final ArrayList<Highlight> sessionTagList = new ArrayList<>();
            float totalDurationSecs = 0.0f;

            // The first draw that does not fit ends the loop, even if shorter highlights remain.
            // With a 30 second budget, 25 used and a 10 second draw, 35 > 30, so selection stops.
            // A duplicate that fits is removed from the pool without adding its duration.
            while (!poolOfTags.isEmpty()) {
                final int randomTagIndex = getRandom(poolOfTags.size());
                final Highlight randomTag = poolOfTags.get(randomTagIndex);

                if (totalDurationSecs + randomTag.getDurationSecs() <= mDurationSecs) {
                    if (!sessionTagList.contains(randomTag)) {
                        totalDurationSecs += randomTag.getDurationSecs();
                        sessionTagList.add(randomTag);
                    }
                    poolOfTags.remove(randomTagIndex);
                } else {
                    break;
                }
            }

            /*
             *  We sort only chosen tags, no need to sort all tags.
             */
            MyStoryUtil.sortChronologically(sessionTagList);

            final MyStorySession.Builder sessionBuilder = new MyStorySession.Builder();
            sessionBuilder.highlights(sessionTagList).soundtrackPath(soundtrackPath);
            return sessionBuilder.build();

        }

        return new MyStorySession();
    }

    /**
     * Returns a value in [0, bound), and bound must be positive. The only caller draws from a
     * non-empty pool, so it is.
     */
    protected int getRandom(final int bound) {
        return mRandom.nextInt(bound);
    }
}
