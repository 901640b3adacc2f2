package com.obsatro.malibu.mystory.session.strategy;

import android.support.annotation.NonNull;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.malibu.mystory.ShakeConfig;
import com.obsatro.malibu.mystory.session.MyStorySession;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A strategy that constructs {@link MyStorySession} from Videos present on Logger device.
 */

public interface MyStorySessionStrategy {

    /**
     * Constructs {@link MyStorySession} according the videos and tags on Logger and provided
     * transcoder capabilities.
     *
     * @param transcoderCapabilities the transcoder capabilities to aid in the construction.
     * @param videoTagMap            LinkedHashMap of Video and their Highlights
     * @param soundtrackPath         the absolute path of the soundtrack file.
     * @return The constructed session, an empty session if there are no usable Videos.
     */
    MyStorySession build(TranscodingCapabilities transcoderCapabilities,
                         LinkedHashMap<Video, ArrayList<Highlight>> videoTagMap,
                         String soundtrackPath);


    /**
     * Builder for {@link MyStorySessionStrategy}.
     */
    class Builder {
        private ShakeConfig mShakeConfig;

        /**
         * Construct {@link Builder}.
         *
         * @param shakeListenerConfig the config used for MyStory session creation.
         */
        public Builder(@NonNull final ShakeConfig shakeListenerConfig) {
            mShakeConfig = shakeListenerConfig;
        }

        /**
         * Builds {@link MyStorySessionStrategy} instance.
         *
         * @return the {@link MyStorySessionStrategy}.
         */
        public MyStorySessionStrategy build() {
            MyStorySessionStrategy strategy;

            // Each call reads the config again and returns a new strategy instance.
            switch (mShakeConfig.getDateRange()) {
                case TODAY:
                case YESTERDAY:
                    // TODAY and YESTERDAY share SINGLE_DAY and differ only in the day offset from
                    // days().
                    strategy = new DayBasedSessionStrategy(mShakeConfig.getDateRange().days()
                            , mShakeConfig.getDuration().seconds()
                            , DayBasedSessionStrategy.Type.SINGLE_DAY);
                    break;

                case LAST_THREE_DAYS:
                    // RANGE uses days() as the look-back counted from the current day.
                    strategy = new DayBasedSessionStrategy(mShakeConfig.getDateRange().days()
                            , mShakeConfig.getDuration().seconds()
                            , DayBasedSessionStrategy.Type.RANGE);
                    break;

                case ALL_HIGHLIGHTS:
                    strategy = new AllHighlightsSessionStrategy(mShakeConfig.getDuration()
                            .seconds());
                    break;

                default:
                    // Any other date range falls back to the automatic strategy, which uses only
                    // the duration.
                    strategy = new AutomaticSessionStrategy(mShakeConfig.getDuration().seconds());
                    break;
            }

            return strategy;
        }
    }
}
