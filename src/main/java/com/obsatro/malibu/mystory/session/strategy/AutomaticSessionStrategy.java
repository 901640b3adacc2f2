/*
 * Builds a MyStory session from one run of recordings. Valid videos are taken in map order and
 * grouped into days until a video lands more than DAYS_THRESHOLD days after the current day's key,
 * which ends the run. With at least MINIMUM_DAYS_FOR_DAY_BASED_ALGORITHM day groups, an opening
 * highlight comes from the first day and a closing one from the last day; otherwise they come from
 * the first and last video. The remaining candidates form a pool that is drawn at random within
 * the duration budget, and the result is sorted chronologically. The fields hold per-call state
 * that build resets first, so build calls on one instance must not overlap.
 */
package com.obsatro.malibu.mystory.session.strategy;

import android.support.annotation.NonNull;

import com.google.common.collect.Iterables;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.util.DateUtil;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mystory.MyStoryUtil;
import com.obsatro.malibu.mystory.session.MyStorySession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Implementation of automatic MyStory session creation strategy.
 */
public class AutomaticSessionStrategy implements MyStorySessionStrategy {
    private static final String TAG = "AutomaticSessionStrategy";
    /**
     * Number of days a later video may fall after its day group's key date before grouping stops;
     * isValidSessionDate applies it.
     */
    private static final int DAYS_THRESHOLD = 5;
    /**
     * Fewer day groups than this send build to the per-video selection. Three or more make it pick
     * from the first and last day instead.
     */
    private static final int MINIMUM_DAYS_FOR_DAY_BASED_ALGORITHM = 3;
    private final int mDurationSecs;
    Random mRandom = new Random();
    /**
     * Videos accepted into the run, in map order. Its first and last entries drive the per-video
     * branch.
     */
    LinkedList<Video> mSessionVideoList;
    /**
     * Day groups keyed by the creation date of the video that opened each day, in the order the
     * days were opened.
     */
    LinkedHashMap<Date, ArrayList<Video>> mDateVideoMap;
    /**
     * Same keys as mDateVideoMap, each holding the combined highlights of that day's videos in
     * video order.
     */
    LinkedHashMap<Date, ArrayList<Highlight>> mDateTagMap;
    /**
     * The map passed to the current build, kept so the helpers can look up each video's
     * highlights.
     */
    LinkedHashMap<Video, ArrayList<Highlight>> mVideoTagMap;

    /**
     * Constructs {@link AutomaticSessionStrategy} with duration.
     *
     * @param durationSecs duration of the session in seconds.
     */
    public AutomaticSessionStrategy(final int durationSecs) {
        mDurationSecs = durationSecs;
        mSessionVideoList = new LinkedList<>();
        int initialCapacity = 0;
        mDateVideoMap = new LinkedHashMap<>(initialCapacity);
        mDateTagMap = new LinkedHashMap<>(initialCapacity);
    }

    @Override
    public MyStorySession build(@NonNull final TranscodingCapabilities transcoderCapabilities,
                                @NonNull final LinkedHashMap<Video, ArrayList<Highlight>> videoTagMap,
                                final String soundtrackPath) {
        // All collections are reset first so that day groups from an earlier call do not carry
        // into this one.
        mVideoTagMap = videoTagMap;
        mSessionVideoList.clear();
        mDateVideoMap.clear();
        mDateTagMap.clear();

        extractSessionVideosAndTags(transcoderCapabilities, videoTagMap);

        // Empty when the map is null or no key passes isValidMyStorySessionVideo, because the
        // first valid video is always accepted.
        if (mSessionVideoList.size() != 0) {
            final ArrayList<Highlight> sessionTagList = new ArrayList<>();
            float totalDuration = 0.0f;
            ArrayList<Highlight> poolOfTags = new ArrayList<>();

            final int days = mDateVideoMap.keySet().size();
            Logger.debug(TAG, "MyStory session spans over "
                    + days
                    + (days == 1 ? "day" : "days"));

            if (mDateVideoMap.keySet().size() < MINIMUM_DAYS_FOR_DAY_BASED_ALGORITHM) {
                Logger.debug(TAG, "Not enough videos for day based...Move to video based");

                // With a single video, its first and last highlights open and close the story, and
                // the ones between them form the pool. For highlights A, B, C, D that gives A and
                // D, with B and C pooled. The list must hold at least one highlight, because
                // get(0) is not guarded.
                if (mSessionVideoList.size() == 1) {
                    final Video onlyVideo = mSessionVideoList.getFirst();
                    final ArrayList<Highlight> onlyVideoHighlightList
                            = new ArrayList<>(mVideoTagMap.get(onlyVideo));
                    Logger.debug(TAG,"Session has one video and " + onlyVideoHighlightList.size() + " highlights");

                    final Highlight firstHighlight = onlyVideoHighlightList.get(0);
                    sessionTagList.add(firstHighlight);
                    totalDuration += firstHighlight.getDurationSecs();

                    onlyVideoHighlightList.remove(0);

                    if (onlyVideoHighlightList.size() > 0) {
                        final int lastHighlightIndex = onlyVideoHighlightList.size() - 1;
                        final Highlight lastHighlight = onlyVideoHighlightList.get(lastHighlightIndex);
                        sessionTagList.add(lastHighlight);
                        totalDuration += lastHighlight.getDurationSecs();
                        onlyVideoHighlightList.remove(lastHighlightIndex);

                        if (onlyVideoHighlightList.size() > 0) {
                            final int restSize = onlyVideoHighlightList.size();
                            for (int i = 0; i < restSize; i++) {
                                poolOfTags.add(onlyVideoHighlightList.get(i));
                            }
                        }
                    }

                    Logger.debug(TAG, "Pool contains " + poolOfTags.size() + " highlights");
                } else {
                    //first video
                    final Video firstVideo = mSessionVideoList.getFirst();
                    final ArrayList<Highlight> firstVideoHighlightList
                            = new ArrayList<>(mVideoTagMap.get(firstVideo));
                    final int firstVideoHighlightListSize = firstVideoHighlightList.size();

                    Logger.debug(TAG, "First video has " + firstVideoHighlightListSize + " highlights");

                    // nextInt(size - 1) never picks the final index: with four highlights the
                    // index is 0 to 2. Highlights after the pick go to the pool and those before
                    // it are left out, so picking 1 drops index 0 and pools 2 and 3.
                    int firstHighlightIndex = 0;
                    if (firstVideoHighlightListSize > 1) {
                        firstHighlightIndex = getRandom(firstVideoHighlightList.size() - 1);
                    }

                    Logger.debug(TAG, "Picked " + firstHighlightIndex + " index as first highlight");

                    final Highlight firstHighlight = firstVideoHighlightList.get(firstHighlightIndex);
                    sessionTagList.add(firstHighlight);
                    totalDuration += firstHighlight.getDurationSecs();

                    //the other ones are moved into pool
                    if (firstHighlightIndex < firstVideoHighlightListSize) {
                        for (int i = firstHighlightIndex + 1; i < firstVideoHighlightListSize; i++) {
                            Logger.debug(TAG, "Adding highlight to pool");
                            poolOfTags.add(firstVideoHighlightList.get(i));
                        }
                    }

                    Logger.debug(TAG, "Pool contains " + poolOfTags.size() + " highlights");

                    //last video
                    final Video lastVideo = mSessionVideoList.getLast();
                    final ArrayList<Highlight> lastVideoHighlightList
                            = new ArrayList<>(mVideoTagMap.get(lastVideo));
                    final int lastVideoHighlightListSize = lastVideoHighlightList.size();

                    Logger.debug(TAG, "Last video" +
                            " has " + lastVideoHighlightListSize + " highlights");

                    // Same range as the first pick, but here the highlights before the pick are
                    // pooled and those after it are left out. With four highlights and index 2,
                    // indices 0 and 1 are pooled and index 3 is dropped. With exactly two videos,
                    // this is the second one.
                    int lastHighlightIndex = 0;

                    if (lastVideoHighlightListSize > 1) {
                        lastHighlightIndex = getRandom(lastVideoHighlightListSize - 1);
                    }

                    Logger.debug(TAG, "Picked " + lastHighlightIndex + " index as last highlight");

                    final Highlight lastHighlight = lastVideoHighlightList.get(lastHighlightIndex);
                    // The opening and closing highlights are added without checking mDurationSecs.
                    // totalDuration may therefore already exceed it, and the fill loop then adds
                    // nothing.
                    sessionTagList.add(lastHighlight);
                    totalDuration += lastHighlight.getDurationSecs();

                    //the other ones are moved into pool
                    for (int i = 0; i < lastHighlightIndex; i++) {
                        Logger.debug(TAG, "Adding highlight to pool");
                        poolOfTags.add(lastVideoHighlightList.get(i));
                    }

                    Logger.debug(TAG, "Pool contains " + poolOfTags.size() + " highlights");

                    //Move all other videos into highlight pool
                    for (int i = 1; i < mSessionVideoList.size() - 1; i++) {
                        final Video vf = mSessionVideoList.get(i);
                        poolOfTags.addAll(new ArrayList<>(mVideoTagMap.get(vf)));
                    }
                    Logger.debug(TAG, "Pool finally contains " + poolOfTags.size() + " highlights");
                }
            } else {
                Logger.debug(TAG, "Using day based algorithm");
                //if there are at least 3 days
                //get first day video and pick random tag, add tag to final session list
                // move rest of tags into the pool

                final Map.Entry<Date, ArrayList<Highlight>> firstEntry
                        = mDateTagMap.entrySet().iterator().next();

                // The first day's combined highlights are copied and handled like the first video
                // above: a pick in 0 to size - 2, the later highlights pooled and the earlier ones
                // left out.
                final ArrayList<Highlight> firstDayTagList = new ArrayList<>(firstEntry.getValue());
                final int firstDayTagListSize = firstDayTagList.size();

                Logger.debug(TAG, "First day has " + firstDayTagListSize + " highlights");

                int firstHighlightIndex = 0;
                if (firstDayTagListSize > 1) {
                    firstHighlightIndex = getRandom(firstDayTagListSize - 1);
                }

                Logger.debug(TAG, "Picked " + firstHighlightIndex + " as first");

                final Highlight firstHighlight = firstDayTagList.get(firstHighlightIndex);
                sessionTagList.add(firstHighlight);
                totalDuration += firstHighlight.getDurationSecs();

                //the other ones are moved into pool
                if (firstHighlightIndex < firstDayTagListSize) {
                    for (int i = firstHighlightIndex + 1; i < firstDayTagListSize; i++) {
                        poolOfTags.add(firstDayTagList.get(i));
                        Logger.debug(TAG, "Adding highlight to pool");
                    }
                }

                //the last day
                final Collection<Highlight> lastDayHighlightCollection =
                        Iterables.getLast(mDateTagMap.values());

                // The last day group follows the last-video rule: highlights before the pick are
                // pooled and those after it are left out.
                final ArrayList<Highlight> lastDayTagList
                        = new ArrayList<>(lastDayHighlightCollection);
                final int lastDayTagListSize = lastDayTagList.size();

                Logger.debug(TAG, "Last day has " + lastDayTagListSize + " highlights");

                int lastHighlightIndex = 0;
                if (lastDayTagListSize > 1) {
                    lastHighlightIndex = getRandom(lastDayTagListSize - 1);
                }

                Logger.debug(TAG, "Last tag is " + lastHighlightIndex);

                final Highlight lastHighlight = lastDayTagList.get(lastHighlightIndex);
                sessionTagList.add(lastHighlight);
                totalDuration += lastHighlight.getDurationSecs();

                //rest of tags moved in to the highlight pool
                for (int i = 0; i < lastHighlightIndex; i++) {
                    poolOfTags.add(lastDayTagList.get(i));
                    Logger.debug(TAG, "Adding to pool last day highlight.");
                }

                //get the rest of the HighlightCollections into the pool
                for (int i = 1; i < mDateTagMap.size() - 1; i++) {
                    // Adds every middle day's highlights. Iterables.get walks the values from the
                    // start on each call.
                    poolOfTags.addAll(Iterables.get(mDateTagMap.values(), i));
                }

                Logger.debug(TAG, "Pool of tags contains " + poolOfTags.size());
            }

            // Draws until the pool is empty or a draw would overrun the budget, and the first
            // misfit stops the loop even if shorter highlights remain. With 60 seconds allowed, 52
            // used and an 11 second draw, 63 > 60 ends selection.
            while (!poolOfTags.isEmpty()) {
                final int randomNext = getRandom(poolOfTags.size());
                Logger.debug(TAG, "Picked " + randomNext + " from the pool of " + poolOfTags.size());
                final Highlight nextHighlight = poolOfTags.get(randomNext);

                if (totalDuration + nextHighlight.getDurationSecs() <= mDurationSecs) {
                    // A draw equal to a highlight already chosen is removed from the pool without
                    // adding its duration.
                    if (!sessionTagList.contains(nextHighlight)) {
                        sessionTagList.add(nextHighlight);
                        totalDuration += nextHighlight.getDurationSecs();

                        Logger.debug(TAG, "Total duration : " + totalDuration);
                    } else {
                        Logger.info(TAG, "Ignoring and removing Tag which already exists in session.");
                    }
                    poolOfTags.remove(randomNext);
                } else {
                    break;
                }
            }

            // Selection order is random, so sorting puts the highlights back in chronological
            // order before the session is assembled.
            MyStoryUtil.sortChronologically(sessionTagList);

            final MyStorySession myStorySession = new MyStorySession();
            int sessionSize = sessionTagList.size();

            for (int i = 0; i < sessionSize; i++) {
                final Highlight highlight = sessionTagList.get(i);
                final boolean isAudioMuted = highlight.isMuted();
                // The second argument is the inverse of isMuted, so a muted highlight is added
                // with that flag off.
                myStorySession.addHighlight(highlight, !isAudioMuted);
            }

            myStorySession.setSoundtrackPath(soundtrackPath);

            return myStorySession;
        }

        Logger.debug(TAG, "Logger doesn't have any videos in list, return empty session");
        return new MyStorySession();
    }

    /**
     * Fills mSessionVideoList and both day maps from the map's keys in iteration order. Each valid
     * video is compared with the newest day key. The same day appends to that group, and a later
     * day within the threshold opens a new group. A video past the boundary ends the scan, so it
     * and every video after it are ignored.
     */
    private void extractSessionVideosAndTags(final TranscodingCapabilities transcoderCapabilities,
                                             final LinkedHashMap<Video, ArrayList<Highlight>> videoTagMap) {

        // A null map leaves every collection empty, which build turns into an empty session.
        if (videoTagMap == null) {
            Logger.debug(TAG, "List or map is null, return...");
            return;
        }

        for (final Video checkingFile : videoTagMap.keySet()) {

            if (MyStoryUtil.isValidMyStorySessionVideo(transcoderCapabilities, checkingFile)) {
                try {
                    // Iterables.getLast throws NoSuchElementException while mDateVideoMap is
                    // empty. This sends the first valid video to the catch block, which opens the
                    // first day.
                    final Date lastSessionDate = Iterables.getLast(mDateVideoMap.keySet());

                    if (isValidSessionDate(lastSessionDate, checkingFile)) {
                        if (DateUtil.isSameDay(lastSessionDate, checkingFile.getDateCreated())) {
                            addLastDayVideo(checkingFile);
                        } else {
                            addAnotherDayVideo(checkingFile);
                        }
                    } else {
                        Logger.debug(TAG, "Detected gap of more than 5 days, stop" +
                                " iterating and move to creation.");
                        break;
                    }
                } catch (NoSuchElementException exception) {
                    Logger.debug(TAG, "No day to compare current videofile to, add it.");
                    addAnotherDayVideo(checkingFile);
                }

                Logger.debug(TAG,"Video has " + checkingFile.getNumberOfHighlights() + " highlights");
                // The break above skips this line, so the list holds exactly the videos that were
                // grouped into days.
                mSessionVideoList.add(checkingFile);
            } else {
                Logger.debug(TAG, "Video doesn't have highlights, move to next.");
            }
        }
    }

    /**
     * True when the video was created no later than the day key plus DAYS_THRESHOLD days, as
     * computed by DateUtil.addDays. A video exactly on the boundary passes, and one a millisecond
     * after it fails. Videos created before the key also pass.
     */
    private boolean isValidSessionDate(final Date lastSessionDate, final Video videoFile) {
        final Date boundaryDate = DateUtil.addDays(lastSessionDate, DAYS_THRESHOLD);
        return videoFile.getDateCreated().before(boundaryDate)
                || videoFile.getDateCreated().equals(boundaryDate);

    }

    /**
     * Appends to the newest day group in both maps. The lists are copied and put back under the
     * same key, which keeps that key's position in the LinkedHashMap.
     */
    private void addLastDayVideo(final Video sameDayVideo) {
        final Date lastDate = Iterables.getLast(mDateVideoMap.keySet());
        final ArrayList<Video> sameDayVideoList = new ArrayList<>(mDateVideoMap.get(lastDate));
        sameDayVideoList.add(sameDayVideo);
        mDateVideoMap.put(lastDate, sameDayVideoList);

        final ArrayList<Highlight> sameDayTagList = new ArrayList<>(mDateTagMap.get(lastDate));
        sameDayTagList.addAll(new ArrayList<>(mVideoTagMap.get(sameDayVideo)));
        mDateTagMap.put(lastDate, sameDayTagList);
    }

    /**
     * Opens a day group keyed by this video's exact creation date. Later videos join it only if
     * DateUtil.isSameDay matches that date.
     */
    private void addAnotherDayVideo(final Video anotherDayVideo) {
        final ArrayList<Video> dayVideoList = new ArrayList<>();
        dayVideoList.add(anotherDayVideo);
        mDateVideoMap.put(anotherDayVideo.getDateCreated(), dayVideoList);

        final ArrayList<Highlight> dayTagList = new ArrayList<>();
        dayTagList.addAll(new ArrayList<>(mVideoTagMap.get(anotherDayVideo)));
        mDateTagMap.put(anotherDayVideo.getDateCreated(), dayTagList);
    }

    /**
     * Protected so a subclass can supply the random draws. Returns a value in [0, bound), and
     * bound must be positive.
     */
    protected int getRandom(final int bound) {
        return mRandom.nextInt(bound);
    }
}
