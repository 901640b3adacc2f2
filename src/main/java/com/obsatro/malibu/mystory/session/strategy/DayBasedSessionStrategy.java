/*
 * Builds a MyStory session from the highlights of videos recorded on days counted back from the
 * current date. SINGLE_DAY keeps only the day mDays back, and RANGE keeps that day and everything
 * after it. Matching highlights are pooled, drawn at random while they fit the duration budget,
 * and sorted chronologically. An empty pool gives a plain new MyStorySession.
 */
package com.obsatro.malibu.mystory.session.strategy;

import android.support.annotation.VisibleForTesting;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.util.DateUtil;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mystory.MyStoryUtil;
import com.obsatro.malibu.mystory.session.MyStorySession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A {@link MyStorySessionStrategy} that constructs MyStory session by picking up Highlights
 * from Videos present on Logger device for a given number of days.
 * It can be a single day or range of days.
 */

public class DayBasedSessionStrategy implements MyStorySessionStrategy {

    private static final String TAG = "DayBasedSessionStrategy";
    /**
     * The duration of the session.
     */
    private int mDurationSecs;

    /**
     * The number of days for which the strategy should create MyStory.
     */
    private int mDays;

    /**
     * The type of the DayBasedSessionStrategy
     */
    private Type mType;

    /**
     * Source of the random picks.
     */
    private Random mRandom = new Random();

    /**
     * The type of the DayBasedSessionStrategy
     */
    public enum Type {
        /*
         * Range based strategy
         */
        RANGE,
        /*
         * Day(Today, Yesterday) based strategy
         */
        SINGLE_DAY
    }

    /**
     * Construct {@link DayBasedSessionStrategy}.
     *
     * @param days         the number of days for which the strategy should create MyStory.
     * @param durationSecs the duration of the session.
     * @param type         the type of strategy
     */
    public DayBasedSessionStrategy(final int days, final int durationSecs, final Type type) {
        // Nothing is checked here. mDays is subtracted from the current date, so it counts days
        // back, and mType selects the filter in isValidSessionDate.
        mDays = days;
        mDurationSecs = durationSecs;
        mType = type;
    }

    @Override
    public MyStorySession build(final TranscodingCapabilities transcoderCapabilities,
                                final LinkedHashMap<Video, ArrayList<Highlight>> videoTagMap,
                                final String soundtrackPath) {

        // The pool holds every highlight of each matching video, in the map's iteration order.
        ArrayList<Highlight> poolOfTags = extractSessionVideosAndTags(transcoderCapabilities, videoTagMap);
        final int size = poolOfTags.size();

        if (size > 0) {
            final ArrayList<Highlight> sessionTagList = new ArrayList<>();
            float totalDurationSecs = 0.0f;

            while (!poolOfTags.isEmpty()) {
                final int randomTagIndex = getRandom(poolOfTags.size());
                final Highlight randomTag = poolOfTags.get(randomTagIndex);

                // Stops at the first draw that would overrun mDurationSecs, even if shorter
                // highlights remain. With 20 seconds allowed, 18 used and a 3 second draw, 21 > 20
                // ends selection. A duplicate that fits is removed without adding its duration.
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
            // Sorting replaces the random selection order with chronological order.
            MyStoryUtil.sortChronologically(sessionTagList);

            final MyStorySession.Builder sessionBuilder = new MyStorySession.Builder();
            sessionBuilder.highlights(sessionTagList).soundtrackPath(soundtrackPath);
            return sessionBuilder.build();

        }

        return new MyStorySession();
    }

    /**
     * Returns a new list with the highlights of every video that passes both MyStoryUtil's check
     * for these capabilities and the date filter. A null map gives an empty list, and build then
     * returns an empty session.
     */
    @VisibleForTesting
    private ArrayList<Highlight> extractSessionVideosAndTags(final TranscodingCapabilities transcoderCapabilities,
                                                             final LinkedHashMap<Video, ArrayList<Highlight>> videoTagMap) {

        final ArrayList<Highlight> sessionTags;

        if (videoTagMap == null) {
            Logger.debug(TAG, "List or map is null, return...");
            sessionTags = new ArrayList<>(0);
        } else {
            sessionTags = new ArrayList<>();

            for (final Map.Entry<Video, ArrayList<Highlight>> entry : videoTagMap.entrySet()) {
                final Video checkingFile = entry.getKey();

                if (MyStoryUtil.isValidMyStorySessionVideo(transcoderCapabilities, checkingFile)
                        && isValidSessionDate(checkingFile)) {
                    if (isValidSessionDate(checkingFile)) {
                        sessionTags.addAll(entry.getValue());
                    }
                } else {
                    Logger.debug(TAG, "Video doesn't have highlights, move to next.");
                }
            }
        }

        return sessionTags;
    }

    @VisibleForTesting
    private boolean isValidSessionDate(final Video videoFile) {
        // The current time is read on every call, so each video is compared against the moment it
        // is checked.
        final Date currentDate = Calendar.getInstance().getTime();
        Date videoFileDate = videoFile.getDateCreated();
        boolean isValid = false;
        switch (mType) {
            case RANGE:
                // With mDays 0 the range is only the current day, matched by DateUtil.isSameDay
                // against now.
                if (mDays == 0) {
                    isValid = DateUtil.isSameDay(currentDate, videoFileDate);
                } else {
                    // For mDays 3 the limit is the current time shifted back three days. A video
                    // passes if DateUtil.isSameDay matches it to the limit's day or it is after
                    // the limit, so later dates pass too, including any future ones.
                    final Date rangeLimitDate = DateUtil.addDays(currentDate, 0 - mDays);
                    isValid = DateUtil.isSameDay(rangeLimitDate, videoFileDate)
                            || videoFileDate.after(rangeLimitDate);
                }
                break;
            // SINGLE_DAY, and any other type, matches only the one day mDays back: 0 is the
            // current day and 1 the day before.
            case SINGLE_DAY:
            default:
                final Date givenDate = DateUtil.addDays(currentDate, 0 - mDays);
                isValid = DateUtil.isSameDay(givenDate, videoFileDate);
                break;
        }
        return isValid;
    }

    /**
     * Returns a value in [0, bound). build only calls it with a non-empty pool, so bound is
     * positive.
     */
    private int getRandom(final int bound) {
        return mRandom.nextInt(bound);
    }
}
