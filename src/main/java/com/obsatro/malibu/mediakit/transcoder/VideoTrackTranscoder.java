/*
 * Re-encodes one video track. Samples from a MediaExtractor go into a decoder that renders onto an
 * OutputSurface, where overlays are drawn. The result is swapped into the encoder's input surface,
 * and the encoder's output goes to the shared QueuedMuxer. setup must run first: it selects the
 * track, creates both codecs, and works out how many frames to skip or repeat when source and
 * output frame rates differ. Each stepPipeline drains the encoder, then the decoder, then feeds
 * the extractor, all with zero timeouts, and reports whether anything moved. End-of-stream passes
 * from extractor to decoder to encoder, and isFinished turns true only when the encoder emits it.
 */
package com.obsatro.malibu.mediakit.transcoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.obsatro.malibu.mediakit.model.VideoTranscodeModel;
import com.obsatro.malibu.mediakit.transcoder.surface.InputSurface;
import com.obsatro.malibu.mediakit.transcoder.surface.OutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Performs video decoding and re-encoding for transcoding
 */
public class VideoTrackTranscoder implements TrackTranscoder {

    private static final String TAG = "VideoTrackTranscoder";

    /**
     * A drain step returns one of three results: nothing happened, a status change was seen and
     * the stage should be called again, or a buffer was handled.
     */
    private static final int DRAIN_STATE_NONE = 0;

    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;

    private static final int DRAIN_STATE_CONSUMED = 2;

    private final MediaExtractor mExtractor;
    private final MediaFormat mOutputFormat;

    private final QueuedMuxer mMuxer;
    /**
     * Shared by drainDecoder and drainEncoder. Each method fills it and reads it within one call,
     * so no value carries over between calls.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final int mTrackIndex;
    private VideoTranscodeModel mVideoTranscodeModel;
    private boolean mIsExtractorEOS;
    private boolean mIsDecoderEOS;
    private boolean mIsEncoderEOS;
    private boolean mDecoderStarted;
    private boolean mEncoderStarted;
    private MediaCodec mDecoder;
    private MediaCodec mEncoder;
    private MediaFormat mActualOutputFormat;
    private OutputSurface mDecoderOutputSurfaceWrapper;
    private InputSurface mEncoderInputSurfaceWrapper;
    private ByteBuffer[] mDecoderInputBuffers;
    private ByteBuffer[] mEncoderOutputBuffers;

    /**
     * Added to every encoder output time before it is muxed.
     */
    private long mTimestampOffset;
    /**
     * Largest encoder output time seen so far, without the offset.
     */
    private long mWrittenPresentationTimeUs;

    /**
     * When down-converting, the number of decoded frames skipped after each drawn one; when
     * up-converting, the number of times each decoded frame is drawn.
     */
    private int mWriteFrameThreshold;
    /**
     * Counts down to the next drawn frame, or through the remaining copies of the current frame.
     */
    private int mWriteFrameCountdown;
    private boolean mUpScaleFramerate;

    public VideoTrackTranscoder(final MediaExtractor extractor, final int trackIndex, final MediaFormat outputFormat,
                                final QueuedMuxer muxer, final long timestampOffset, final VideoTranscodeModel videoTranscodeModel) {
        mExtractor = extractor;
        mTrackIndex = trackIndex;
        mOutputFormat = outputFormat;
        mMuxer = muxer;

        mTimestampOffset = timestampOffset;

        mVideoTranscodeModel = videoTranscodeModel;
    }

    @Override
    public void setup() {
        mExtractor.selectTrack(mTrackIndex);
        try {
            // The encoder's MIME type comes from the requested output format; the decoder's comes
            // from the track's own format.
            mEncoder = MediaCodec.createEncoderByType(mOutputFormat.getString(MediaFormat.KEY_MIME));
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }

        // MediaCodec requires configure before createInputSurface, and the surface before start,
        // for surface input.
        mEncoder.configure(mOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoderInputSurfaceWrapper = new InputSurface(mEncoder.createInputSurface());
        mEncoderInputSurfaceWrapper.makeCurrent();
        mEncoder.start();
        mEncoderStarted = true;
        mEncoderOutputBuffers = mEncoder.getOutputBuffers();

        final MediaFormat inputFormat = mExtractor.getTrackFormat(mTrackIndex);
        if (inputFormat.containsKey("rotation-degrees")) {
            // Reset rotation so the decoded frames are not encoded rotated.
            inputFormat.setInteger("rotation-degrees", 0);
        }

        mDecoderOutputSurfaceWrapper = new OutputSurface(mVideoTranscodeModel.getOverlayRenderProviderMap());
        try {
            mDecoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }

        // The decoder renders into the output surface wrapper rather than returning pixel data in
        // buffers.
        mDecoder.configure(inputFormat, mDecoderOutputSurfaceWrapper.getSurface(), null, 0);
        mDecoder.start();
        mDecoderStarted = true;
        mDecoderInputBuffers = mDecoder.getInputBuffers();

        // Rates are compared as integers. With source 60 and output 30, the threshold is 1. With
        // source 30 and output 24, 30/24 is 1, so the threshold is 0 and every frame is drawn.
        final int outputFrameRate = mOutputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        if (mVideoTranscodeModel.getSourceFrameRate() != outputFrameRate) {
            if (mVideoTranscodeModel.getSourceFrameRate() > outputFrameRate) {
                mWriteFrameThreshold = (mVideoTranscodeModel.getSourceFrameRate() / outputFrameRate) - 1;
                mUpScaleFramerate = false;
            } else {
                // With source 30 and output 60, the threshold and the starting countdown are both
                // 2, so each decoded frame is drawn twice.
                mUpScaleFramerate = true;
                mWriteFrameThreshold = (outputFrameRate / mVideoTranscodeModel.getSourceFrameRate());
                mWriteFrameCountdown = mWriteFrameThreshold;
            }
        } else {
            mWriteFrameThreshold = 0;
            mWriteFrameCountdown = 0;
            mUpScaleFramerate = false;
        }
    }

    @Override
    public boolean stepPipeline() {
        boolean stepped = false;
        // Encoder output is drained first, freeing space before the decoder renders new frames
        // into the encoder's input surface.
        while (drainEncoder(0) != DRAIN_STATE_NONE) {
            stepped = true;
        }

        int status;
        do {
            status = drainDecoder(0);
            if (status != DRAIN_STATE_NONE) {
                stepped = true;
            }
            // NOTE: not repeating to keep from deadlock when encoder is full.
        } while (status == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY);

        // The extractor is fed until the decoder has no free input buffer, the samples run out, or
        // the current sample belongs to another track.
        while (drainExtractor(0) != DRAIN_STATE_NONE) {
            stepped = true;
        }

        return stepped;
    }

    @Override
    public long getWrittenPresentationTimeUs() {
        return mWrittenPresentationTimeUs;
    }

    @Override
    public boolean isFinished() {
        return mIsEncoderEOS;
    }

    @Override
    public void release() {
        // Surfaces are released before the codecs, and stop is called only on a codec whose start
        // ran.
        if (mDecoderOutputSurfaceWrapper != null) {
            mDecoderOutputSurfaceWrapper.release();
            mDecoderOutputSurfaceWrapper = null;
        }
        if (mEncoderInputSurfaceWrapper != null) {
            mEncoderInputSurfaceWrapper.release();
            mEncoderInputSurfaceWrapper = null;
        }
        if (mDecoder != null) {
            if (mDecoderStarted) {
                mDecoder.stop();
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (mEncoder != null) {
            if (mEncoderStarted) {
                mEncoder.stop();
            }
            mEncoder.release();
            mEncoder = null;
        }
    }

    private int drainExtractor(final long timeoutUs) {
        if (mIsExtractorEOS) {
            return DRAIN_STATE_NONE;
        }

        // A negative index means no samples remain. A sample from another track is left unread,
        // and this step returns without feeding the decoder.
        final int trackIndex = mExtractor.getSampleTrackIndex();
        if (trackIndex >= 0 && trackIndex != mTrackIndex) {
            return DRAIN_STATE_NONE;
        }

        final int result = mDecoder.dequeueInputBuffer(timeoutUs);
        if (result < 0) {
            return DRAIN_STATE_NONE;
        }
        // An empty end-of-stream buffer is queued once, after which this method returns
        // immediately.
        if (trackIndex < 0) {
            mIsExtractorEOS = true;
            mDecoder.queueInputBuffer(result, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return DRAIN_STATE_NONE;
        }

        final int sampleSize = mExtractor.readSampleData(mDecoderInputBuffers[result], 0);
        // Only the key-frame flag is passed on. advance moves to the next sample only after this
        // one has been queued.
        final boolean isKeyFrame = (mExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        mDecoder.queueInputBuffer(result, 0, sampleSize, mExtractor.getSampleTime(), isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);

        mExtractor.advance();
        return DRAIN_STATE_CONSUMED;
    }

    private int drainDecoder(final long timeoutUs) {
        if (mIsDecoderEOS) {
            return DRAIN_STATE_NONE;
        }

        final int result = mDecoder.dequeueOutputBuffer(mBufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            // These statuses need no handling because the decoder outputs to a surface; the caller
            // simply calls again.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            default:
        }

        // Because the encoder takes input from a surface, the decoder's end-of-stream is forwarded
        // with signalEndOfInputStream. Size is zeroed so the final buffer is not rendered.
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mEncoder.signalEndOfInputStream();
            mIsDecoderEOS = true;
            mBufferInfo.size = 0;
        }

        // Releasing with render set sends the frame to the output surface, and awaitNewImage waits
        // for it before drawing.
        final boolean doRender = (mBufferInfo.size > 0);
        mDecoder.releaseOutputBuffer(result, doRender);
        if (doRender) {
            mDecoderOutputSurfaceWrapper.awaitNewImage();
            // For example, with output 60 and threshold 2, a frame at 100,000 µs yields encoder
            // frames at 100,000 and 100,000 + 16,666 = 116,666 µs, then the countdown resets to 2.
            // setPresentationTime takes nanoseconds, hence the ×1000.
            if (mUpScaleFramerate) {
                while (mWriteFrameCountdown > 0) {
                    mDecoderOutputSurfaceWrapper.drawImage();
                    mDecoderOutputSurfaceWrapper.drawOverlay(mBufferInfo.presentationTimeUs);
                    final long curentFrameTimeUs =
                            mBufferInfo.presentationTimeUs + ((1000000 / mOutputFormat.getInteger(MediaFormat.KEY_FRAME_RATE)) * (mWriteFrameThreshold - mWriteFrameCountdown));
                    mEncoderInputSurfaceWrapper.setPresentationTime(curentFrameTimeUs * 1000);
                    mEncoderInputSurfaceWrapper.swapBuffers();
                    mWriteFrameCountdown--;
                }
                mWriteFrameCountdown = mWriteFrameThreshold;
            } else {
                // With threshold 1, a countdown of 0 draws the frame and resets it to 1, and the
                // next frame only decrements it back to 0, so frames alternate between drawn and
                // skipped.
                if (mWriteFrameCountdown == 0) {
                    mDecoderOutputSurfaceWrapper.drawImage();
                    mDecoderOutputSurfaceWrapper.drawOverlay(mBufferInfo.presentationTimeUs);
                    mEncoderInputSurfaceWrapper.setPresentationTime(mBufferInfo.presentationTimeUs * 1000);
                    mEncoderInputSurfaceWrapper.swapBuffers();
                    mWriteFrameCountdown = mWriteFrameThreshold;
                } else {
                    mWriteFrameCountdown--;
                }
            }
        }
        return DRAIN_STATE_CONSUMED;
    }

    private int drainEncoder(final long timeoutUs) {
        if (mIsEncoderEOS) {
            return DRAIN_STATE_NONE;
        }

        final int result = mEncoder.dequeueOutputBuffer(mBufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The muxer is given the encoder format once, and a second change throws.
                if (mActualOutputFormat != null) {
                    throw new RuntimeException("Video output format changed twice.");
                }
                mActualOutputFormat = mEncoder.getOutputFormat();
                mMuxer.setOutputFormat(QueuedMuxer.SampleType.VIDEO, mActualOutputFormat);
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            default:
        }

        // A data buffer that arrives before any format change throws.
        if (mActualOutputFormat == null) {
            throw new RuntimeException("Could not determine actual output format.");
        }

        // The end-of-stream buffer keeps its flags but has offset, size and time zeroed, and is
        // still written to the muxer.
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mIsEncoderEOS = true;
            mBufferInfo.set(0, 0, 0, mBufferInfo.flags);
        }

        // Codec-config output is released without being written, and the caller is told to drain
        // again.
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            mEncoder.releaseOutputBuffer(result, false);
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }

        // A separate BufferInfo carries the shifted time, leaving mBufferInfo with the encoder's
        // own time for the check below.
        final MediaCodec.BufferInfo buffInfoForMuxer = new MediaCodec.BufferInfo();
        buffInfoForMuxer.set(mBufferInfo.offset, mBufferInfo.size, mBufferInfo.presentationTimeUs + mTimestampOffset, mBufferInfo.flags);

        mMuxer.writeSampleData(QueuedMuxer.SampleType.VIDEO, mEncoderOutputBuffers[result], buffInfoForMuxer);

        // Only a larger time is kept, so an earlier time from a later buffer never moves the value
        // back.
        if (mWrittenPresentationTimeUs < mBufferInfo.presentationTimeUs) {
            mWrittenPresentationTimeUs = mBufferInfo.presentationTimeUs;
        }
        mEncoder.releaseOutputBuffer(result, false);
        return DRAIN_STATE_CONSUMED;
    }
}
