/*
 * Produces an AAC audio track for a video that has no usable sound. The encoder is fed either
 * zero-filled PCM or PCM read from an external file, and the encoded buffers go to the shared
 * QueuedMuxer. setup starts the encoder and builds a silence stream sized to the video's duration.
 * Each stepPipeline call then queues at most one input buffer and drains at most one output
 * buffer. The silence stream also limits how much external PCM is used. Output times are shifted
 * by a fixed offset before muxing, while the unshifted value is kept for
 * getWrittenPresentationTimeUs.
 */
package com.obsatro.malibu.mediakit.transcoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.obsatro.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Performs transcoding for audio track that contains no audio data and musique.
 */
public class EmptyTrackTranscoder implements TrackTranscoder {

    private static final String TAG = "EmptyTrackTranscoder";

    /**
     * Fixed step added to the input timestamp after every queued data buffer, whatever number of
     * bytes was actually read into that buffer.
     */
    private static final long SAMPLE_DURATION_MICROSECONDS = 21334L;

    private final QueuedMuxer mMuxer;

    /**
     * Microseconds added to each encoded sample's presentation time before it reaches the muxer;
     * it is never added to mWrittenPresentationTimeUs.
     */
    private final long mTimestampOffset;

    /**
     * Sizes the silence stream at 4 bytes per frame times 48 frames per millisecond. A 10,000 ms
     * video gives 1,920,000 zero bytes, so both paths stop feeding the encoder after that much
     * PCM.
     */
    private final long mCorrespondingVideoFileDurationMillis;

    private MediaFormat mActualOutputFormat;

    private MediaCodec mEncoder;

    private ByteBuffer[] mEncoderInputBuffers;

    private ByteBuffer[] mEncoderOutputBuffers;

    /**
     * Time of the last sample handed to the muxer, before mTimestampOffset is added.
     */
    private long mWrittenPresentationTimeUs;

    /**
     * Input timestamp for the next queued buffer; it starts at 0 and grows by
     * SAMPLE_DURATION_MICROSECONDS each time data is queued.
     */
    private long mSampleTime;

    /**
     * Set once the encoder emits its end-of-stream output buffer. After that, the muted path stops
     * stepping and isFinished returns true.
     */
    private boolean mIsFinished;

    // Silence byte stream
    private ByteArrayInputStream mSilencePcmByteArrayStream;

    // Music or external audio file external byte stream
    private FileInputStream mPcmExternalFileInputStream;

    /**
     * Chosen once in the constructor; it selects stepPipelineMusic or stepPipelineMuted for every
     * step.
     */
    private boolean mShouldPlayExternalPcm;

    /**
     * Each flag is set when its path queues the end-of-stream input buffer. From then on, input is
     * no longer fed but output keeps being drained.
     */
    private boolean mIsEOSMuted;

    private boolean mIsEOSMusic;

    public EmptyTrackTranscoder(final MediaFormat outputFormat, final QueuedMuxer muxer, final long timeStampOffset,
                                final long correspondingVideoDurationMillis,
                                final FileInputStream pcmExternalFileInputStream) {
        mActualOutputFormat = outputFormat;
        mMuxer = muxer;
        mTimestampOffset = timeStampOffset;
        mCorrespondingVideoFileDurationMillis = correspondingVideoDurationMillis;

        // A null stream selects the silence-only path.
        if (pcmExternalFileInputStream != null) {
            mPcmExternalFileInputStream = pcmExternalFileInputStream;
            mShouldPlayExternalPcm = true;
        } else {
            mShouldPlayExternalPcm = false;
        }
    }

    @Override
    public void setup() {
        try {
            // The encoder is always AAC; the given format is only used to configure it.
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (final IOException e) {
            Logger.exception(e);
        }

        // The buffer arrays are fetched only after start, since MediaCodec hands them out only
        // once it is running.
        mEncoder.configure(mActualOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();

        mEncoderInputBuffers = mEncoder.getInputBuffers();
        mEncoderOutputBuffers = mEncoder.getOutputBuffers();

        // Create silence byte stream
        // PCM_FORMAT: 2 bytes per sample, 2 number of channels
        mSilencePcmByteArrayStream =
                new ByteArrayInputStream(new byte[(int) (4 * 48 * mCorrespondingVideoFileDurationMillis)]);
    }

    @Override
    public boolean stepPipeline() {
        boolean trackFinished = false;

        // In the music path this returns true after every call, even when a read throws and is
        // logged, so completion has to be read from isFinished. The muted path returns true only
        // on the call that sees the encoder's end-of-stream.
        if (mShouldPlayExternalPcm) {
            try {
                stepPipelineMusic();
            } catch (final IOException e) {
                Logger.exception(e);
            }
            trackFinished = true;
        } else if (!mIsFinished) {
            // On the step that sees end-of-stream, an empty buffer flagged end-of-stream is
            // written for the audio track. Later calls skip everything and return false.
            mIsFinished = stepPipelineMuted();
            if (mIsFinished) {
                final ByteBuffer buffer = ByteBuffer.allocate(0);
                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, buffer, bufferInfo);
            }
            trackFinished = mIsFinished;
        }

        return trackFinished;
    }

    /**
     * Reads up to one input buffer of external PCM and the same amount from the silence stream,
     * queues only the music bytes, then drains one encoder output buffer.
     */
    private void stepPipelineMusic() throws IOException {
        final int index = mEncoder.dequeueInputBuffer(0);
        if (!mIsEOSMusic && index >= 0) {
            final ByteBuffer buffer = mEncoderInputBuffers[index];
            buffer.clear();

            // Use buffer.remaining() instead of buffer.capacity() for byte array
            final byte[] tmp = new byte[buffer.remaining()];
            // The control buffer has the same length as the music buffer, so the silence stream is
            // consumed at the full buffer size on every step.
            final byte[] tmpControl = new byte[tmp.length];

            // Read sample data from FileInputStream
            final int actualReadFromInputStream = mPcmExternalFileInputStream.read(tmp, 0, tmp.length);

            // The silence stream limits the music to the duration of the video: once it reaches its end,
            // the encoder input is closed even if the music stream still has data
            final int actualReadFromControlInputStream = mSilencePcmByteArrayStream.read(tmpControl, 0, tmpControl.length);

            // Either stream reaching its end queues an empty end-of-stream input buffer. A short
            // read from the music still queues just the bytes that were read.
            if (actualReadFromInputStream != -1 && actualReadFromControlInputStream != -1) {
                buffer.put(tmp, 0, actualReadFromInputStream);
                mEncoder.queueInputBuffer(index, 0, actualReadFromInputStream, mSampleTime, 0);
                mSampleTime += SAMPLE_DURATION_MICROSECONDS;
            } else {
                Logger.debug(TAG, "Encoder InputBuffer end of stream reached.");
                mEncoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mIsEOSMusic = true;
            }
        }

        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final int outIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
        switch (outIndex) {
            // The buffer array is fetched again when the codec replaces its output buffers;
            // otherwise later indexes would refer to the old array.
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Logger.debug(TAG, "Encoder - output buffers changed.");
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
                break;
            // The muxer receives the encoder's real audio format here and nowhere else in this
            // class.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Logger.debug(TAG, "Encoder - Output format changed. New format: " + mEncoder.getOutputFormat().toString());
                mActualOutputFormat = mEncoder.getOutputFormat();
                mMuxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, mActualOutputFormat);
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                Logger.debug(TAG, "Encoder - dequeueOutputBuffer timed out!");
                break;
            default:
                // Only buffers with no flags set are written. Codec-config and end-of-stream
                // output is released without reaching the muxer, because the muxer gets the format
                // through setOutputFormat.
                if (bufferInfo.flags == 0) {
                    mWrittenPresentationTimeUs = bufferInfo.presentationTimeUs;
                    bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs + mTimestampOffset;
                    mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, mEncoderOutputBuffers[outIndex], bufferInfo);
                }

                mEncoder.releaseOutputBuffer(outIndex, false);
                break;
        }

        // A new BufferInfo starts with flags 0 and is only filled by a real dequeued buffer, so
        // status codes never end the track.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Logger.debug(TAG, "Encoder OutputBuffer end of stream reached.");
            mIsFinished = true;
        }
    }

    /**
     * Same input-then-output step as stepPipelineMusic, but fed from the silence stream alone. It
     * returns true on the step where the encoder emits end-of-stream, and the caller stores that
     * in mIsFinished.
     */
    private boolean stepPipelineMuted() {
        boolean trackFinished = false;
        final int index = mEncoder.dequeueInputBuffer(0);
        if (!mIsEOSMuted && index >= 0) {
            final ByteBuffer buffer = mEncoderInputBuffers[index];
            buffer.clear();

            // Use buffer.remaining() instead of buffer.capacity() for byte array
            final byte[] tmp = new byte[buffer.remaining()];

            // Read silence sample data
            final int actualReadFromInputStream = mSilencePcmByteArrayStream.read(tmp, 0, tmp.length);
            // read returns -1 only after all zero bytes are consumed; a final partial read is
            // still queued as data.
            if (actualReadFromInputStream != -1) {
                buffer.put(tmp, 0, actualReadFromInputStream);
                mEncoder.queueInputBuffer(index, 0, actualReadFromInputStream, mSampleTime, 0);
                mSampleTime += SAMPLE_DURATION_MICROSECONDS;
            } else {
                Logger.debug(TAG, "Encoder InputBuffer end of stream reached.");
                mEncoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mIsEOSMuted = true;
            }
        }

        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final int outIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Logger.debug(TAG, "Encoder - output buffers changed.");
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Logger.debug(TAG, "Encoder - Output format changed. New format: " + mEncoder.getOutputFormat().toString());
                mActualOutputFormat = mEncoder.getOutputFormat();
                mMuxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, mActualOutputFormat);
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                Logger.debug(TAG, "Encoder - dequeueOutputBuffer timed out!");
                break;
            default:
                if (bufferInfo.flags == 0) {
                    mWrittenPresentationTimeUs = bufferInfo.presentationTimeUs;
                    bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs + mTimestampOffset;
                    mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, mEncoderOutputBuffers[outIndex], bufferInfo);
                }

                mEncoder.releaseOutputBuffer(outIndex, false);
                break;
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Logger.debug(TAG, "Encoder OutputBuffer end of stream reached.");
            trackFinished = true;
        }
        return trackFinished;
    }

    @Override
    public long getWrittenPresentationTimeUs() {
        return mWrittenPresentationTimeUs;
    }

    @Override
    public boolean isFinished() {
        return mIsFinished;
    }

    @Override
    public void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
        }
    }
}
