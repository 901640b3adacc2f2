/*
 * Probes which transcoding options the device's codecs can handle. For each option, it builds an
 * AVC decoder format from the input quality and an AVC encoder format from the output quality. It
 * then tries to create and configure a real decoder and encoder. Options whose codecs configure
 * without an exception are kept, in their original order, and every codec created is released
 * before moving on. The second method then chooses from that filtered list by matching the input
 * quality.
 */
package com.obsatro.malibu.mediakit.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.model.TranscodingOption;
import com.obsatro.malibu.mediakit.model.TranscodingOptions;
import com.obsatro.malibu.mediakit.model.VideoQuality;
import com.obsatro.malibu.mediakit.transcoder.format.MediaFormatExtraConstants;
import com.obsatro.malibu.mediakit.transcoder.format.MediaFormatStrategy;

import java.util.ArrayList;

public class DeviceTranscodingUtil {

    private static final String TAG = "DeviceTranscodingCapabilities";

    /**
     * Creates and configures real codec instances for each option, so it can be slow, and its
     * result depends on the device it runs on.
     */
    public static ArrayList<TranscodingOption> getAvailableDeviceTranscodingOptions(TranscodingOptions options) {
        ArrayList<TranscodingOption> availableTranscodingOptions = new ArrayList<>();

        for (TranscodingOption transcodingOption: options.getTranscodingOptions()) {
            Logger.debug(TAG, "Checking option: " + transcodingOption.name());
            MediaFormat decoderOutputVideoFormat;
            MediaCodec encoder = null;
            MediaCodec decoder = null;

            // The decoder format carries only size and frame rate, taken from the input quality.
            decoderOutputVideoFormat = MediaFormat.createVideoFormat(MediaFormatExtraConstants.MIMETYPE_VIDEO_AVC,
                    transcodingOption.getInputVideoQuality().getWidth(),
                    transcodingOption.getInputVideoQuality().getHeight());

            decoderOutputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, transcodingOption.getInputVideoQuality().getFramesPerSecond());


            // Encoder settings follow those of MediaFormatStrategy, except that size and frame
            // rate come from the option's output quality.
            MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(MediaFormatExtraConstants.MIMETYPE_VIDEO_AVC,
                    transcodingOption.getOutputVideoQuality().getWidth(),
                    transcodingOption.getOutputVideoQuality().getHeight());
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, MediaFormatStrategy.DEFAULT_BITRATE);
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, transcodingOption.getOutputVideoQuality().getFramesPerSecond());
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, MediaFormatStrategy.DEFAULT_KEY_FRAME_INTERVAL_SECONDS); // seconds
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            // An option is available only if both codecs can be configured
            try {
                String outputFormat = outputVideoFormat.getString(MediaFormat.KEY_MIME);
                encoder = MediaCodec.createEncoderByType(outputFormat);
                // A null surface and crypto are enough to test whether configuration is accepted.
                // Nothing is encoded here.
                encoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                String decoderFormat = decoderOutputVideoFormat.getString(MediaFormat.KEY_MIME);
                decoder = MediaCodec.createDecoderByType(decoderFormat);
                decoder.configure(decoderOutputVideoFormat, null, null, 0);

                availableTranscodingOptions.add(transcodingOption);
                Logger.info(TAG, "Available transcoding option: " + transcodingOption.name());
            } catch (Exception e) {
                Logger.info(TAG, "Unavailable transcoding option: " + transcodingOption.name());
            } finally {
                if (decoder != null) {
                    decoder.release();
                }
                if (encoder != null) {
                    encoder.release();
                }
            }

        }

        return availableTranscodingOptions;
    }

    /**
     * Returns the first option in list order whose input quality is the same reference as the one
     * given. It returns null for an empty list or when nothing matches.
     */
    public static TranscodingOption getBestTranscodingOption(ArrayList<TranscodingOption> options, VideoQuality inputVideoQuality) {
        for (TranscodingOption option: options) {
            if (option.getInputVideoQuality() == inputVideoQuality) {
                return option;
            }
        }
        return null;
    }

}
