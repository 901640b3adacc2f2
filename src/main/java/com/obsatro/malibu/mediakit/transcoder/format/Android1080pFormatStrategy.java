/*
 * Picks fixed 1080p output formats for a transcode: an H.264 video format sized 1920x1080 or
 * 1080x1920 to match the input's orientation, and one AAC audio format. Only the frame rate can be
 * chosen, through the constructor. The other values come from the defaults in MediaFormatStrategy.
 */
package com.obsatro.malibu.mediakit.transcoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.obsatro.logger.Logger;

public class Android1080pFormatStrategy implements MediaFormatStrategy {
    private static final String TAG = "1080pFormatStrategy";

    private static final int LONGER_LENGTH = 1920;
    /**
     * Works out to 1920 * 9 / 16 = 1080.
     */
    private static final int SHORTER_LENGTH = LONGER_LENGTH * 9 / 16;
    /**
     * Video bit rate of 19,500,000 bits per second, shared by every instance.
     */
    private final int mBitRate = DEFAULT_BITRATE;
    private final int mFrameRate;

    public Android1080pFormatStrategy() {
        this.mFrameRate = DEFAULT_FRAME_RATE;
    }

    public Android1080pFormatStrategy(int frameRateInput) {
        this.mFrameRate = frameRateInput;
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) throws OutputFormatUnavailableException {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int longer;
        int shorter;
        int outWidth;
        int outHeight;
        // Square input such as 1080x1080 takes this branch and is treated as landscape.
        if (width >= height) {
            longer = width;
            shorter = height;
            outWidth = LONGER_LENGTH;
            outHeight = SHORTER_LENGTH;
        } else {
            shorter = width;
            longer = height;
            outWidth = SHORTER_LENGTH;
            outHeight = LONGER_LENGTH;
        }

        // Non-16:9 input is only reported, the output format is still created
        if (shorter * 16 / longer != 9) {
            final String msg = "This video is not 16:9, and is not able to transcode. ("+width+"x"+height+")";
            Logger.exception(new OutputFormatUnavailableException(msg));
        }


        // Output size depends only on orientation, never on the input resolution, so 1280x720
        // input is still encoded at 1920x1080.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_KEY_FRAME_INTERVAL_SECONDS); // seconds
        // Surface color format means the encoder takes frames from an input Surface rather than
        // from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat() {
        // Mono AAC-LC at 48 kHz and 128 kbps, the same for any input.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return format;
    }
}
