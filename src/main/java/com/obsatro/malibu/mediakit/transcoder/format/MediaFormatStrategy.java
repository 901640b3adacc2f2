/*
 * Contract for building encoder output formats from an input video format, plus defaults shared by
 * implementations and by codec probing code.
 */
package com.obsatro.malibu.mediakit.transcoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    int DEFAULT_SAMPLE_RATE = 48000;
    int DEFAULT_BIT_RATE = 128000;
    int DEFAULT_CHANNEL_COUNT = 1;
    /**
     * Video bit rate, separate from DEFAULT_BIT_RATE above, which is the audio bit rate.
     */
    int DEFAULT_BITRATE = 19500000;
    int DEFAULT_FRAME_RATE = 30;
    int DEFAULT_KEY_FRAME_INTERVAL_SECONDS = 1;

    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) throws OutputFormatUnavailableException;
    public MediaFormat createAudioOutputFormat();
}
