/*
 * Merges several source videos, each described by a VideoTranscodeModel, into one MP4 file by
 * transcoding them one after another into a single shared QueuedMuxer. For each model it opens a
 * MediaExtractor, reads rotation and duration metadata, and builds a video track transcoder and an
 * audio track transcoder. When the clip has no audio track, the audio transcoder is an
 * EmptyTrackTranscoder. It then steps both transcoders until they finish. Separate video and audio
 * timestamp offsets add up what each clip wrote, so each later clip is placed after the ones
 * before it. The models must be set before mergeVideos is called; an optional external audio file
 * is first decoded to a temporary PCM file that feeds the audio transcoders.
 */
package com.obsatro.malibu.mediakit.engine;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.model.VideoTranscodeModel;
import com.obsatro.malibu.mediakit.transcoder.AudioTrackTranscoder;
import com.obsatro.malibu.mediakit.transcoder.EmptyTrackTranscoder;
import com.obsatro.malibu.mediakit.transcoder.QueuedMuxer;
import com.obsatro.malibu.mediakit.transcoder.TrackTranscoder;
import com.obsatro.malibu.mediakit.transcoder.VideoTrackTranscoder;
import com.obsatro.malibu.mediakit.transcoder.format.Android720pFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.MediaFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.OutputFormatUnavailableException;
import com.obsatro.malibu.mediakit.utils.MediaExtractorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Internal engine, do not use this directly.
 */
@SuppressWarnings("all")
public class MediaTranscoderEngine {
    private static final String TAG = "MediaTranscoderEngine";

    /**
     * Negative marker reported once per clip when the duration is missing or not positive,
     * matching the ProgressCallback contract.
     */
    private static final double PROGRESS_UNKNOWN = -1.0;
    /**
     * Progress is computed only on every tenth loop of runPipelines, for example at loopCount 10,
     * 20 and 30.
     */
    private static final long PROGRESS_INTERVAL_STEPS = 10;

    // Sleep time when no track transcoder made progress in a step.
    private static final long SLEEP_TO_WAIT_TRACK_TRANSCODERS = 10;

    // Timestamp offset added between merged videos when using the 720p format strategy
    private static final int TRANSCODE_720P_MICROSECS_OFFSET_FIX = 22;

    /**
     * Extractor for the clip now being merged; it is created per model and released after that
     * clip, or in the finally block if the clip fails.
     */
    private MediaExtractor mExtractor;

    /**
     * One muxer for the whole output, created at the start of a merge and handed to every track
     * transcoder so all clips land in one file.
     */
    private QueuedMuxer mQueuedMuxer;
    /**
     * Per-clip transcoders, rebuilt for each model by setupTrackTranscoders and set to null after
     * release, so the finally block only releases what is still open.
     */
    private TrackTranscoder mVideoTrackTranscoder;
    private TrackTranscoder mAudioTrackTranscoder;
    /**
     * Both listeners are optional; each call site checks for null.
     */
    private ProgressCallback mProgressCallback;
    private OnStartedProcessing mOnStartedProcessing;

    /**
     * Current clip duration in microseconds from metadata, or -1 if it could not be parsed; the
     * divisor for progress ratios.
     */
    private long mDurationUs;
    /**
     * Volatile so that getProgress, called from another thread, sees the latest value that
     * runPipelines wrote.
     */
    private volatile double mProgress;

    private VideoTranscodeModel[] mVideoTranscodeModels;

    public void setVideoTranscodeModels(VideoTranscodeModel[] videoTranscodeModels) {
        mVideoTranscodeModels = videoTranscodeModels;
    }

    public ProgressCallback getProgressCallback() {
        return mProgressCallback;
    }

    public void setProgressCallback(final ProgressCallback progressCallback) {
        mProgressCallback = progressCallback;
    }

    public void setOnStartedProcessing(OnStartedProcessing onStartedProcessing) {
        mOnStartedProcessing = onStartedProcessing;
    }

    /**
     * Returns the last value runPipelines reported: a fraction up to 1.0, or -1.0 when the
     * duration is unknown.
     */
    public double getProgress() {
        return mProgress;
    }

    /**
     * With a null or empty audioFilePath it delegates to the private overload. Otherwise it
     * decodes the external audio to PCM at 48 kHz once, opens that file as one stream, and hands
     * this same stream to every clip's audio transcoder.
     */
    public void mergeVideos(String outputPath, String audioFilePath, MediaFormatStrategy formatStrategy) throws IOException, OutputFormatUnavailableException {
        if (outputPath == null) {
            throw new NullPointerException("Output path cannot be null.");
        }

        if (mVideoTranscodeModels == null || mVideoTranscodeModels.length == 0) {
            throw new IllegalStateException("Video transcode models not set.");
        }

        // Handling with the use of external audio.
        if (TextUtils.isEmpty(audioFilePath)) {
            // This path is the only one that adds the 720p timestamp adjustment; the
            // external-audio path below does not.
            mergeVideos(outputPath, formatStrategy);
            return;
        }

        String pcmFilePath = null;
        FileInputStream pcmFileInputStream = null;
        // The finally block closes and deletes the PCM file and releases the codecs, extractor and
        // muxer even if a clip throws halfway.
        try {
            // TODO : Create MediaMuxer by given paramters. Support other file format than MP4.
            mQueuedMuxer = new QueuedMuxer(new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            // Timestamp offsets
            long videoTimestampOffset = 0L;
            // Both offsets start at 0 for the first clip and grow by what each finished clip
            // wrote.
            long audioTimstampOffset = 0L;

            // Decoding the external audio file to .pcm format so that it can be reconstructed as needed when
            // transcoding the video.
            // Decoding with sample rate 48kHz
            pcmFilePath = AudioTrackTranscoder.decodeAudioToPcm(audioFilePath, 48000);
            // Opened once before the loop, so every clip reads from the same stream position
            // onward instead of reopening the file.
            pcmFileInputStream = new FileInputStream(pcmFilePath);

            for (int i = 0; i < mVideoTranscodeModels.length; i++) {

                //Set up MediaExtractor to read from the source.
                mExtractor = new MediaExtractor();
                // Must come before setupTrackTranscoders, which reads track formats from this
                // extractor and selects its tracks.
                mExtractor.setDataSource(mVideoTranscodeModels[i].getFilePath());

                // Set up metadata
                setupMetadata(mVideoTranscodeModels[i].getFilePath());

                //Set up the tracks.
                setupTrackTranscoders(formatStrategy, mVideoTranscodeModels[i], videoTimestampOffset, audioTimstampOffset, pcmFileInputStream);

                // Fired after the transcoders are set up and before any sample is processed, with
                // the model index i.
                if (mOnStartedProcessing != null) {
                    mOnStartedProcessing.onStartedProcessing(i);
                }

                runPipelines(i);

                // Example: if clip 0 wrote 5,000,000 us of video, clip 1's video timestamps are
                // shifted by 5,000,000 us; audio keeps its own running total.
                videoTimestampOffset += mVideoTrackTranscoder.getWrittenPresentationTimeUs();
                audioTimstampOffset += mAudioTrackTranscoder.getWrittenPresentationTimeUs();

                // Released and nulled right away so the next clip gets fresh objects and the
                // finally block does not release them a second time.
                mVideoTrackTranscoder.release();
                mVideoTrackTranscoder = null;
                mAudioTrackTranscoder.release();
                mAudioTrackTranscoder = null;
                mExtractor.release();
                mExtractor = null;
            }

            /*
             * Forces muxing to stop.
             */
            mQueuedMuxer.getMuxer().stop();

        } finally {
            // Closing the .pcm file
            if (pcmFileInputStream != null) {
                // A failed close is only logged, so the PCM delete and codec release below still
                // run.
                try {
                    pcmFileInputStream.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }

            // Deleting the .pcm file after merging is complete
            if (!TextUtils.isEmpty(pcmFilePath)) {
                // The temporary PCM file is removed whether the merge succeeded or not; the result
                // of delete is ignored.
                new File(pcmFilePath).delete();
            }

            // These fields are non-null here only when a clip failed before its own release, since
            // the loop nulls them after each finished clip.
            try {
                if (mVideoTrackTranscoder != null) {
                    mVideoTrackTranscoder.release();
                    mVideoTrackTranscoder = null;
                }
                if (mAudioTrackTranscoder != null) {
                    mAudioTrackTranscoder.release();
                    mAudioTrackTranscoder = null;
                }
                if (mExtractor != null) {
                    mExtractor.release();
                    mExtractor = null;
                }
            } catch (RuntimeException e) {
                // Too fatal to make alive the app, because it may leak native resources.
                //noinspection ThrowFromFinallyBlock
                throw new Error("Could not shutdown extractor, codecs and muxer pipeline.", e);
            }
            // Kept in its own try so a muxer release failure is only logged, after the codec and
            // extractor cleanup has already run.
            try {
                if (mQueuedMuxer != null && mQueuedMuxer.getMuxer() != null) {
                    mQueuedMuxer.getMuxer().release();
                    mQueuedMuxer = null;
                }
            } catch (RuntimeException e) {
                // muxer might never fully start with such a input and thus throw an exception when
                // released.
                Logger.error(TAG, "Failed to release muxer." + e);
            }
        }
    }

    /**
     * Same per-clip loop as the public method, but it passes no PCM stream, so the audio comes
     * from each source file or from an EmptyTrackTranscoder.
     */
    private void mergeVideos(String outputPath, MediaFormatStrategy formatStrategy) throws IOException, OutputFormatUnavailableException {
        if (outputPath == null) {
            throw new NullPointerException("Output path cannot be null.");
        }

        if (mVideoTranscodeModels == null || mVideoTranscodeModels.length == 0) {
            throw new IllegalStateException("Video transcode models not set.");
        }

        try {
            // TODO : Create MediaMuxer by given paramters. Support other file format than MP4.
            mQueuedMuxer = new QueuedMuxer(new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            // Timestamp offsets
            long videoTimestampOffset = 0L;
            long audioTimstampOffset = 0L;

            for (int i = 0; i < mVideoTranscodeModels.length; i++) {

                //Set up MediaExtractor to read from the source.
                mExtractor = new MediaExtractor();
                mExtractor.setDataSource(mVideoTranscodeModels[i].getFilePath());

                // Set up metadata
                setupMetadata(mVideoTranscodeModels[i].getFilePath());

                //Set up the tracks.
                setupTrackTranscoders(formatStrategy, mVideoTranscodeModels[i], videoTimestampOffset, audioTimstampOffset, null);

                if (mOnStartedProcessing != null) {
                    mOnStartedProcessing.onStartedProcessing(i);
                }

                runPipelines(i);
                // Example: with Android720pFormatStrategy and a first clip that wrote 3,000,000
                // us, the second clip's offset is 3,000,022 us; any other strategy adds 0.
                int timestampAdjustment = 0;
                if (formatStrategy instanceof Android720pFormatStrategy) {
                    timestampAdjustment = TRANSCODE_720P_MICROSECS_OFFSET_FIX;
                }
                videoTimestampOffset += mVideoTrackTranscoder.getWrittenPresentationTimeUs() + timestampAdjustment;
                audioTimstampOffset += mAudioTrackTranscoder.getWrittenPresentationTimeUs() + timestampAdjustment;

                mVideoTrackTranscoder.release();
                mVideoTrackTranscoder = null;
                mAudioTrackTranscoder.release();
                mAudioTrackTranscoder = null;
                mExtractor.release();
                mExtractor = null;
            }

            /*
             * Forces muxing to stop.
             */
            mQueuedMuxer.getMuxer().stop();

        } finally {
            try {
                if (mVideoTrackTranscoder != null) {
                    mVideoTrackTranscoder.release();
                    mVideoTrackTranscoder = null;
                }
                if (mAudioTrackTranscoder != null) {
                    mAudioTrackTranscoder.release();
                    mAudioTrackTranscoder = null;
                }
                if (mExtractor != null) {
                    mExtractor.release();
                    mExtractor = null;
                }
            } catch (RuntimeException e) {
                // Too fatal to make alive the app, because it may leak native resources.
                //noinspection ThrowFromFinallyBlock
                throw new Error("Could not shutdown extractor, codecs and muxer pipeline.", e);
            }
            try {
                if (mQueuedMuxer != null && mQueuedMuxer.getMuxer() != null) {
                    mQueuedMuxer.getMuxer().release();
                    mQueuedMuxer = null;
                }
            } catch (RuntimeException e) {
                // muxer might never fully start with such a input and thus throw an exception when
                // released.
                Logger.error(TAG, "Failed to release muxer." + e);
            }
        }
    }

    /**
     * Reads rotation and duration through a separate MediaMetadataRetriever. It passes rotation to
     * the muxer only while the muxer has not started, since MediaMuxer accepts an orientation hint
     * only before start.
     */
    private void setupMetadata(String filePath) throws IOException {

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(filePath);

            String rotationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            try {
                if (!mQueuedMuxer.isStarted()) {
                    // A missing rotation makes parseInt get null, and a non-numeric one fails to
                    // parse; both throw NumberFormatException, which is ignored, leaving no hint.
                    mQueuedMuxer.getMuxer().setOrientationHint(Integer.parseInt(rotationString));
                }
            } catch (NumberFormatException e) {
                // skip
            }

            try {
                // Metadata duration is in milliseconds, so "4200" becomes 4,200,000 us; a missing
                // value makes parseLong throw, and the duration is then -1.
                mDurationUs = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            } catch (NumberFormatException e) {
                mDurationUs = -1;
            }
        } finally {
            // Released in finally so the retriever is freed even when setDataSource throws.
            mediaMetadataRetriever.release();
        }
        Logger.debug(TAG, "Duration (us): " + mDurationUs);
    }

    /**
     * Takes the first video and audio tracks of mExtractor, asks the strategy for output formats,
     * and builds transcoders that write into the shared muxer at the given offsets. Tracks are
     * selected only after both transcoders have been set up.
     */
    private void setupTrackTranscoders(MediaFormatStrategy formatStrategy, VideoTranscodeModel videoTranscodeModel, long videoTimestampOffset, long audioTimestampOffset, FileInputStream pcmExternalInputStream) throws OutputFormatUnavailableException {
        MediaExtractorUtils.TrackResult trackResult = MediaExtractorUtils.getFirstVideoAndAudioTrack(mExtractor);
        MediaFormat videoOutputFormat = formatStrategy.createVideoOutputFormat(trackResult.mVideoTrackFormat);
        MediaFormat audioOutputFormat = formatStrategy.createAudioOutputFormat();

        // Setup video track
        long videoDurationMillis = MediaExtractorUtils.getVideoDuration(videoTranscodeModel.getFilePath());

        mVideoTrackTranscoder = new VideoTrackTranscoder(mExtractor,
                trackResult.mVideoTrackIndex,
                videoOutputFormat,
                mQueuedMuxer,
                videoTimestampOffset,
                videoTranscodeModel);
        mVideoTrackTranscoder.setup();

        // Setup audio track
        if (trackResult.mAudioTrackIndex < 0) {
            mAudioTrackTranscoder = new EmptyTrackTranscoder(audioOutputFormat,
                    mQueuedMuxer,
                    audioTimestampOffset,
                    videoDurationMillis,
                    pcmExternalInputStream);
        } else {
            mAudioTrackTranscoder = new AudioTrackTranscoder(mExtractor,
                    trackResult.mAudioTrackIndex,
                    audioOutputFormat,
                    mQueuedMuxer,
                    audioTimestampOffset,
                    videoTranscodeModel,
                    pcmExternalInputStream);
        }
        mAudioTrackTranscoder.setup();
        // The audio track is selected only when it exists, so selectTrack never gets a negative
        // index.
        mExtractor.selectTrack(trackResult.mVideoTrackIndex);
        if (trackResult.mAudioTrackIndex >= 0) {
            mExtractor.selectTrack(trackResult.mAudioTrackIndex);
        }
    }


    /**
     * Loops until both transcoders finish. Each pass steps the video transcoder first, and steps
     * audio only when video made no progress. When neither stepped, it sleeps 10 ms.
     */
    private void runPipelines(int currentlyProcessingVideoIndex) {
        long loopCount = 0;
        // With an unknown duration, -1 is reported once here, and the periodic updates below are
        // skipped by their mDurationUs > 0 check.
        if (mDurationUs <= 0) {
            double progress = PROGRESS_UNKNOWN;
            mProgress = progress;
            if (mProgressCallback != null) {
                mProgressCallback.onProgress(currentlyProcessingVideoIndex, progress);
            } // unknown
        }
        while (!(mVideoTrackTranscoder.isFinished() && mAudioTrackTranscoder.isFinished())) {
            // The || short-circuits, so audio is stepped only in passes where the video step
            // returned false.
            boolean stepped = mVideoTrackTranscoder.stepPipeline()
                    || mAudioTrackTranscoder.stepPipeline();
            loopCount++;
            if (mDurationUs > 0 && loopCount % PROGRESS_INTERVAL_STEPS == 0) {
                // Example: duration 10,000,000 us, video written 4,000,000 us and audio finished
                // gives (0.4 + 1.0) / 2 = 0.7; Math.min caps a track at 1.0 when written time
                // passes the metadata duration.
                double videoProgress = mVideoTrackTranscoder.isFinished() ? 1.0 : Math.min(1.0, (double) mVideoTrackTranscoder.getWrittenPresentationTimeUs() / mDurationUs);
                double audioProgress = mAudioTrackTranscoder.isFinished() ? 1.0 : Math.min(1.0, (double) mAudioTrackTranscoder.getWrittenPresentationTimeUs() / mDurationUs);
                double progress = (videoProgress + audioProgress) / 2.0;
                mProgress = progress;
                if (mProgressCallback != null) {
                    mProgressCallback.onProgress(currentlyProcessingVideoIndex, progress);
                }
            }
            // Sleeping only when no transcoder advanced stops a busy spin while the codecs catch
            // up; an interrupt is swallowed and the loop goes on.
            if (!stepped) {
                try {
                    Thread.sleep(SLEEP_TO_WAIT_TRACK_TRANSCODERS);
                } catch (InterruptedException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Creates progress listener with current progress as parameter.
     */

    public interface ProgressCallback {
        /**
         * Called to notify progress.
         *
         * @param videoIndex Video which reports progress. Same index as in video transcode models array.
         * @param progress   Progress in [0.0, 1.0] range, or negative value if progress is unknown.
         */
        void onProgress(int videoIndex, double progress);
    }

    /**
     * Listener interface for callback when video processing starts.
     * Can be used to track when each video from provided models is being processed.
     */
    public interface OnStartedProcessing {

        /**
         * Called when new video processing starts.
         *
         * @param videoIndex Index of the video processing just started.
         */
        void onStartedProcessing(int videoIndex);
    }
}
