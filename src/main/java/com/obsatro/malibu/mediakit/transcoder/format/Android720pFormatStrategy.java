/*
 * Builds the encoder formats for 720p output. The video format keeps the input's orientation,
 * choosing 1280x720 or 720x1280, with the shared default bit rate and key-frame interval, the
 * chosen frame rate and Surface input. The audio format ignores the input and asks for AAC LC with
 * the default channel count, sample rate and bit rate.
 */
package com.obsatro.malibu.mediakit.transcoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.obsatro.logger.Logger;

/**
 * Output at 1280x720 (720x1280 for portrait input), AVC at the fixed video bit rate, with the
 * same AAC audio as {@link Android1080pFormatStrategy}. The engine adds a 22 us gap between the
 * clips merged with this strategy.
 */
public class Android720pFormatStrategy implements MediaFormatStrategy {
    private static final String TAG = "720pFormatStrategy";

    private static final int LONGER_LENGTH = 1280;
    /**
     * Integer math gives 1280 * 9 / 16 = 720 exactly.
     */
    private static final int SHORTER_LENGTH = LONGER_LENGTH * 9 / 16;
    private final int mBitRate = DEFAULT_BITRATE;
    /**
     * Frame rate is the only setting a caller chooses; the no-argument constructor uses the
     * default.
     */
    private final int mFrameRate;

    public Android720pFormatStrategy() {
        this.mFrameRate = DEFAULT_FRAME_RATE;
    }

    public Android720pFormatStrategy(int frameRateInput) {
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
        // Square input counts as landscape and gets 1280x720.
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

        // As in the 1080p strategy, non-16:9 input is only reported
        if (shorter * 16 / longer != 9) {
            final String msg = "This video is not 16:9, and is not able to transcode. (" + width + "x" + height + ")";
            Logger.exception(new OutputFormatUnavailableException(msg));
        }

        // The input size decides only the orientation; the output dimensions are always one of the
        // two fixed pairs.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormatExtraConstants.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_KEY_FRAME_INTERVAL_SECONDS);
        // COLOR_FormatSurface means the encoder takes its frames from an input Surface rather than
        // from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat() {
        // Starts from an empty MediaFormat, so the keys set here make up the whole audio request.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormatExtraConstants.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return format;
    }
}
