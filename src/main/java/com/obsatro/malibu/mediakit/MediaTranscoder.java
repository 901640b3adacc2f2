package com.obsatro.malibu.mediakit;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.engine.MediaTranscoderEngine;
import com.obsatro.malibu.mediakit.model.VideoTranscodeModel;
import com.obsatro.malibu.mediakit.transcoder.format.MediaFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.OutputFormatUnavailableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MediaTranscoder is the core class of this library.
 * It provides all the interface you need to transcode your media files.
 */
public class MediaTranscoder {
    private static final String TAG = "MediaTranscoder";

    /**
     * Transcodes and merges video files using Android's MediaCodec and MediaMuxer.
     * <p/>
     * <p>
     * Note that in current implementation, if rotation metadata is found in file, {@link android.media.MediaMuxer#setOrientationHint(int)}
     * will be called and the file's rotation data will be removed.
     * Therefore, if you want to correct orientation of video, remember to transform rotation correction for
     * pixels you want to pass to muxer (draw for Surface input, or extract ByteBuffer and access pixels). <br>
     * </p>
     *
     * @param videoTranscodeModels video models containing the transcoding parameters
     * @param outPath              File path to output transcoded video file
     * @param outFormatStrategy    Strategy for output video format
     */
    public static void mergeVideos(final VideoTranscodeModel[] videoTranscodeModels, final String outPath, final MediaFormatStrategy outFormatStrategy) {

        // A new single-thread executor is created on each call, so this method returns at once and
        // the merge runs off the calling thread. No result or completion is reported back to the
        // caller.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Failures are only logged, so a caller cannot tell from here whether the output
                // file was fully written.
                try {
                    MediaTranscoderEngine engine = new MediaTranscoderEngine();
                    engine.setVideoTranscodeModels(videoTranscodeModels);
                    // A null audio path makes the engine keep each clip's own audio track.
                    engine.mergeVideos(outPath, null, outFormatStrategy);
                } catch (IOException e) {
                    Logger.error(TAG, "Transcode failed: " + e);
                } catch (OutputFormatUnavailableException e) {
                    Logger.error(TAG, "Transcode failed: " + e.toString());
                } catch (RuntimeException e) {
                    // Catching RuntimeException keeps a bad input from escaping the worker thread
                    // as an uncaught exception.
                    Logger.error(TAG, "Fatal error while transcoding, this might be invalid format or bug in engine or Android." + e);
                }
            }
        });
        executor.shutdown();
    }
}
