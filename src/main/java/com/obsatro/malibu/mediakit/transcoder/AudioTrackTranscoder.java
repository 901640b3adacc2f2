/*
 * Moves one audio track from a MediaExtractor into a QueuedMuxer along one of three paths chosen
 * in the constructor. Compressed samples are copied straight through when the sample rates match
 * and no external PCM stream is given. A muted track is instead re-encoded to AAC, one step per
 * extracted sample, from a block of zero bytes. A differing rate or an external PCM stream makes
 * setup decode the model's file to a temporary PCM file at the output rate, with stereo reduced to
 * its first channel; this is optionally mixed with the external stream and then encoded to AAC.
 * Callers run the constructor, then setup, then stepPipeline repeatedly until isFinished is true,
 * then release. Encoded output gets timestamps counted in SAMPLE_DURATION_MICROSECONDS steps,
 * while passthrough keeps the extractor's sample times.
 */
package com.obsatro.malibu.mediakit.transcoder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.text.TextUtils;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.model.VideoTranscodeModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements audio transcoding, re-sampling via linear interpolation where needed.
 */
public class AudioTrackTranscoder implements TrackTranscoder {

    private static final String TAG = "AudioTrackTranscoder";
    /**
     * Weight for the original track in the external mix when the model is muted, so only the
     * external stream is heard.
     */
    private static final float MUTED_VOLUME_LEVEL = 0.0f;

    /**
     * Weight for the original track when not muted, and the external stream's weight on every
     * path, so an unmuted mix is an even half-and-half sum.
     */
    private static final float REGULAR_VOLUME_LEVEL = 0.5f;

    /**
     * Set, with mBuffer, only in the constructor when neither resampling nor an external stream is
     * needed; only those cases reach the passthrough branch of stepPipeline that reads into it.
     */
    private int mBufferSize;
    private ByteBuffer mBuffer;
    private final MediaExtractor mExtractor;
    private final QueuedMuxer mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Each encoded output buffer advances mWrittenPresentationTimeUs by this amount, so encoded
     * timestamps are counted rather than taken from the encoder: the first three buffers get 0,
     * 21334 and 42668, each plus mTimestampOffset.
     */
    public static final int SAMPLE_DURATION_MICROSECONDS = 21334; // Amount of microseconds
    // allocated for each sample.

    private MediaCodec mEncoder;
    /**
     * Starts as the requested format, becomes the source track format for passthrough, returns to
     * the requested format when muted, and is replaced by the encoder's format when it reports a
     * change; setup configures the encoder with whatever it holds at that moment.
     */
    private MediaFormat mActualOutputFormat;

    private ByteBuffer[] mEncoderInputBuffers;
    private ByteBuffer[] mEncoderOutputBuffers;

    private final int mTrackIndex;
    /**
     * Progress reported to the caller: the last extracted sample time on unmuted passthrough, or a
     * count of SAMPLE_DURATION_MICROSECONDS steps on the encoder paths, without mTimestampOffset
     * in both cases.
     */
    private long mWrittenPresentationTimeUs;
    /**
     * Set only in stepPipeline, once the extractor reports no more samples; isFinished returns it.
     */
    private boolean mIsEOS;
    /**
     * Set once end of stream has been queued into the encoder, after which no more PCM is read.
     */
    private boolean mIsEOSResampleEncoderInput;
    /**
     * Set once the encoder emits its end-of-stream buffer; from then on stepPipeline only moves
     * the extractor on until it runs out.
     */
    private boolean mIsEOSResampleEncoderOutput;
    /**
     * Set once the zero-filled stream is exhausted and end of stream is queued into the encoder.
     */
    private boolean mIsEOSMuted;

    private boolean mShouldResample;

    private VideoTranscodeModel mVideoTranscodeModel;

    private boolean mShouldPlayExternalPcm;
    private String mTmpPcmFilePath;
    private int mOutputSampleRate;
    /**
     * Decoded original audio at mOutputSampleRate, opened in setup from the temporary file.
     */
    private FileInputStream mPcmFileInputStream;
    private ByteArrayInputStream mSilencePcmByteArrayStream;
    /**
     * PCM supplied by the caller, read in step with mPcmFileInputStream; release leaves it open.
     */
    private FileInputStream mPcmExternalFileInputStream;
    /**
     * Added to every presentation time written to the muxer, passthrough samples included.
     */
    private long mTimestampOffset;
    private float mOriginalAudioVolumeFactor;

    /**
     * Constructor
     *
     * @param extractor               The extractor for the input media item.
     * @param trackIndex              The index of the audio track to be read.
     * @param outputFormat            The {@link MediaFormat} for writing.
     * @param muxer                   The QueuedMuxer to be used with writing.
     * @param timeStampOffset         The time stamp offset
     * @param pcmExternalFileInputStream audio file to be mixed with the original
     */
    public AudioTrackTranscoder(MediaExtractor extractor, int trackIndex,
            MediaFormat outputFormat, QueuedMuxer muxer, long timeStampOffset,
            VideoTranscodeModel videoTranscodeModel, FileInputStream pcmExternalFileInputStream) {
        mExtractor = extractor;
        mTrackIndex = trackIndex;
        mMuxer = muxer;
        mActualOutputFormat = outputFormat;
        mTimestampOffset = timeStampOffset;
        mVideoTranscodeModel = videoTranscodeModel;

        // The source format supplies the input rate; comparing it with the requested output rate
        // decides whether the PCM path must resample.
        MediaFormat trackFormat = mExtractor.getTrackFormat(mTrackIndex);

        int trackSampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mOutputSampleRate = mActualOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mShouldResample = trackSampleRate != mOutputSampleRate;

        if (pcmExternalFileInputStream != null) {
            mPcmExternalFileInputStream = pcmExternalFileInputStream;
            mShouldPlayExternalPcm = true;
        } else {
            mShouldPlayExternalPcm = false;
        }

        // Passthrough: the muxer receives the source format unchanged, and samples are later
        // copied into a direct buffer sized by the track's maximum input size.
        if (!mShouldResample && !mShouldPlayExternalPcm) {
            mActualOutputFormat = trackFormat;
            mBufferSize = mActualOutputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            mBuffer = ByteBuffer.allocateDirect(mBufferSize).order(ByteOrder.nativeOrder());
            mMuxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, mActualOutputFormat);
        }

        // Muting restores the requested output format because setup configures the AAC encoder
        // with mActualOutputFormat, which passthrough may have just replaced with the source track
        // format.
        if (mVideoTranscodeModel.isMuted()) {
            mActualOutputFormat = outputFormat;
            mOriginalAudioVolumeFactor = MUTED_VOLUME_LEVEL;
        } else {
            mOriginalAudioVolumeFactor = REGULAR_VOLUME_LEVEL;
        }
    }

    @Override
    public void setup() {
        // No encoder is created on plain passthrough.
        if (mVideoTranscodeModel.isMuted() || mShouldResample || mShouldPlayExternalPcm) {

            mExtractor.selectTrack(mTrackIndex);
            try {
                mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            } catch (IOException e) {
                Logger.exception(e);
            }
            mEncoder.configure(mActualOutputFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            // Array-based buffer access; the output array is refreshed when the encoder reports
            // INFO_OUTPUT_BUFFERS_CHANGED.
            mEncoderInputBuffers = mEncoder.getInputBuffers();
            mEncoderOutputBuffers = mEncoder.getOutputBuffers();

            if (mShouldResample || mShouldPlayExternalPcm) {
                try {
                    // The whole source file is decoded synchronously here, so setup takes longer
                    // as the file grows; release deletes the temporary file.
                    mTmpPcmFilePath = decodeAudioToPcm(mVideoTranscodeModel.getFilePath(),
                            mOutputSampleRate);
                    mPcmFileInputStream = new FileInputStream(mTmpPcmFilePath);
                } catch (IOException e) {
                    Logger.exception(e);
                }
            } else if (mVideoTranscodeModel.isMuted()) {
                // Zero bytes act as silent PCM; at two bytes per sample for one channel this spans
                // 80 seconds, e.g. 44100 * 2 * 80 = 7,056,000 bytes.
                mSilencePcmByteArrayStream = new ByteArrayInputStream(
                        new byte[mOutputSampleRate * 2 * 80]);
            }
        }
    }

    /**
     * Write available pcm data to encoder then write encoded data to muxer.
     */
    @Override
    @SuppressLint("Assert")
    public boolean stepPipeline() {

        boolean handledSomething = false;

        // Encoder path driven by the decoded PCM file rather than by extracted samples.
        if (mShouldResample || mShouldPlayExternalPcm) {
            try {
                int trackIndex = mExtractor.getSampleTrackIndex();

                // After the encoder has finished, extracted samples of this track are skipped
                // until the extractor returns a negative index; samples of other tracks are left
                // for their own transcoders.
                if (mIsEOSResampleEncoderOutput) {
                    if (trackIndex < 0) {
                        mIsEOS = true;
                        handledSomething = true;
                    } else if (trackIndex == mTrackIndex) {
                        mExtractor.advance();
                    }
                } else {
                    // One encoder step per call; the extractor is moved alongside so it keeps
                    // advancing and eventually reports no more samples, since the encoded audio
                    // itself comes from the PCM file.
                    mIsEOSResampleEncoderOutput = stepPipelineResample();
                    if (trackIndex == mTrackIndex) {
                        mExtractor.advance();
                    }
                    handledSomething = true;
                }
            } catch (IOException e) {
                Logger.exception(e);
            }
        } else if (!mIsEOS) {
            int trackIndex = mExtractor.getSampleTrackIndex();
            // An empty buffer flagged END_OF_STREAM ends the track in the muxer; in the muted case
            // the written time gets one last step first.
            if (trackIndex < 0) {
                if (mVideoTranscodeModel.isMuted()) {
                    mWrittenPresentationTimeUs += SAMPLE_DURATION_MICROSECONDS;
                }
                mBuffer.clear();
                mBufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, mBuffer, mBufferInfo);
                mIsEOS = true;
                handledSomething = true;
            } else if (trackIndex == mTrackIndex) {
                mBuffer.clear();
                // Copies one compressed sample into mBuffer from position 0; mBuffer's size comes
                // from the track's maximum input size.
                int size = mExtractor.readSampleData(mBuffer, 0);
                assert size <= mBufferSize;
                // The extractor's sync flag is mapped to the codec's key-frame flag, which the
                // muxer expects.
                boolean isKeyFrame = (mExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC)
                                != 0;
                int flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // The muxer timestamp is the source time shifted by mTimestampOffset, e.g.
                // 1,000,000 plus an offset of 500,000 gives 1,500,000.
                mBufferInfo.set(0, size, mExtractor.getSampleTime() + mTimestampOffset, flags);
                if (mVideoTranscodeModel.isMuted()) {
                    // The extracted sample is dropped: each one instead drives one encoder step
                    // with silence, and its return value is not used.
                    stepPipelineMuted();
                } else {
                    mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, mBuffer, mBufferInfo);
                    // Stored without the offset, unlike the muxer timestamp just written.
                    mWrittenPresentationTimeUs = mExtractor.getSampleTime();
                }
                mExtractor.advance();
                handledSomething = true;
            }
        }

        return handledSomething;
    }

    /**
     * Runs one non-blocking round of the AAC encoder fed from the zero-filled stream: it feeds at
     * most one input buffer, drains at most one output, and returns true when that output carries
     * end of stream.
     */
    private boolean stepPipelineMuted() {

        // Zero timeout: a negative index comes back at once when no input buffer is free, and that
        // step feeds nothing.
        int index = mEncoder.dequeueInputBuffer(0);
        if (!mIsEOSMuted) {
            if (index >= 0) {

                ByteBuffer inputBuffer = mEncoderInputBuffers[index];
                inputBuffer.clear();

                // Reads up to the buffer's capacity; once the stream is exhausted read returns -1
                // and end of stream is queued.
                byte[] tmp = new byte[inputBuffer.remaining()];
                int actualReadFromInputStream = mSilencePcmByteArrayStream.read(tmp, 0, tmp.length);

                if (actualReadFromInputStream != -1) {
                    inputBuffer.put(tmp, 0, actualReadFromInputStream);
                    // Input presentation time is 0 because output times are assigned below from
                    // mWrittenPresentationTimeUs.
                    mEncoder.queueInputBuffer(index, 0, actualReadFromInputStream, 0, 0);
                } else {
                    Logger.debug(TAG, "Encoder InputBuffer end of stream reached.");
                    mEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mIsEOSMuted = true;
                }
            }
        }

        // A fresh BufferInfo keeps the end-of-stream check below from seeing flags left over from
        // an earlier call when the dequeue returns an INFO_ code.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        index = mEncoder.dequeueOutputBuffer(bufferInfo, 0);

        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                Logger.debug(TAG, "Encoder - dequeueOutputBuffer timed out!");
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Logger.debug(TAG, "Encoder - Output format changed. New format: " +
                        mEncoder.getOutputFormat().toString());
                mActualOutputFormat = mEncoder.getOutputFormat();
                // The muxer is given the format the encoder actually produces.
                mMuxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, mActualOutputFormat);
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Logger.debug(TAG, "Encoder - output buffers changed.");
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
                break;
            default:
                // Any buffer with a flag set, such as codec config or end of stream, is released
                // without being written, and the timestamp counter does not move for it.
                if (bufferInfo.flags == 0) {
                    bufferInfo.presentationTimeUs =
                            mWrittenPresentationTimeUs + mTimestampOffset;
                    mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO,
                            mEncoderOutputBuffers[index], bufferInfo);
                    mWrittenPresentationTimeUs += SAMPLE_DURATION_MICROSECONDS;
                }
                // Every dequeued buffer is handed back to the encoder, written or not.
                mEncoder.releaseOutputBuffer(index, false);
                break;
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Logger.debug(TAG, "Encoder OutputBuffer end of stream reached.");
            return true;
        }

        return false;
    }

    /**
     * Same one-round encoder step as stepPipelineMuted, fed from the decoded PCM file, optionally
     * mixed with the external stream; when end of stream comes out it also writes the muxer's end
     * marker.
     */
    private boolean stepPipelineResample() throws IOException {
        int index = mEncoder.dequeueInputBuffer(0);
        if (!mIsEOSResampleEncoderInput) {
            if (index >= 0) {

                ByteBuffer inputBuffer = mEncoderInputBuffers[index];
                inputBuffer.clear();

                byte[] bytes = new byte[inputBuffer.remaining()];
                // Sized to the input buffer's capacity; the read may fill it only partly.
                int actualReadFromInputStream = mPcmFileInputStream.read(bytes, 0, bytes.length);

                // Mix of 16-bit little-endian samples: original times mOriginalAudioVolumeFactor
                // (0.5, or 0 when muted) plus external times 0.5. For example, 100 and 60 give
                // 50 + 30 = 80, and the short cast truncates toward zero.
                if (mShouldPlayExternalPcm) {

                    byte[] tmp = new byte[bytes.length];

                    // Reads as many external bytes as the original buffer can hold so both streams
                    // advance at the same byte rate.
                    int actualReadFromExternalInputStream = mPcmExternalFileInputStream
                            .read(tmp, 0, tmp.length);
                    float sampleOfResult;
                    byte[] result = new byte[tmp.length];

                    // Walks byte pairs up to the external count. Bytes of result past that count
                    // stay zero, and bytes past the original count stay zero in bytes, so a short
                    // read mixes against silence while the full result length is queued.
                    for (int i = 0; i + 1 < actualReadFromExternalInputStream; i += 2) {
                        if (actualReadFromExternalInputStream < bytes.length) {
                            sampleOfResult = readSample(bytes, i) * mOriginalAudioVolumeFactor
                                    + readSample(tmp, i % tmp.length) * REGULAR_VOLUME_LEVEL;
                        } else {
                            sampleOfResult = readSample(bytes, i) * mOriginalAudioVolumeFactor
                                    + readSample(tmp, i) * REGULAR_VOLUME_LEVEL;
                        }
                        // With both weights at most 0.5 the sum stays in short range: 32767 and
                        // 32767 give 32767, and -32768 and -32768 give -32768.
                        short mixed = (short) sampleOfResult;
                        // Written back little-endian, low byte first, the same layout readSample
                        // reads.
                        result[i] = (byte) (mixed & 0xFF);
                        result[i + 1] = (byte) ((mixed >> 8) & 0xFF);
                    }

                    // Either stream ending ends the encoder input, so the encoded output is no
                    // longer than the shorter stream; what was mixed in this call is not queued.
                    if (actualReadFromExternalInputStream == -1
                            || actualReadFromInputStream == -1) {
                        Logger.debug(TAG, "Encoder InputBuffer end of stream reached.");
                        mEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mIsEOSResampleEncoderInput = true;
                    } else {
                        inputBuffer.put(result, 0, result.length);
                        mEncoder.queueInputBuffer(index, 0, result.length, 0, 0);
                    }
                } else if (actualReadFromInputStream != -1) {
                    // Muted without an external stream: zeros replace the PCM but the read length
                    // is kept, so the silent track lasts as long as the decoded file.
                    if (mVideoTranscodeModel.isMuted()) {
                        bytes = new byte[bytes.length];
                    }
                    inputBuffer.put(bytes, 0, actualReadFromInputStream);
                    mEncoder.queueInputBuffer(index, 0, actualReadFromInputStream, 0, 0);
                } else {
                    Logger.debug(TAG, "Encoder InputBuffer end of stream reached.");
                    mEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mIsEOSResampleEncoderInput = true;
                }
            }
        }

        // Fresh per call for the same reason as in stepPipelineMuted.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        index = mEncoder.dequeueOutputBuffer(bufferInfo, 0);

        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                Logger.debug(TAG, "Encoder - dequeueOutputBuffer timed out!");
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Logger.debug(TAG, "Encoder - Output format changed. New format: " +
                        mEncoder.getOutputFormat().toString());
                mActualOutputFormat = mEncoder.getOutputFormat();
                mMuxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, mActualOutputFormat);
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Logger.debug(TAG, "Encoder - output buffers changed.");
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
                break;
            default:
                if (bufferInfo.flags == 0) {
                    bufferInfo.presentationTimeUs =
                            mWrittenPresentationTimeUs + mTimestampOffset;
                    mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO,
                            mEncoderOutputBuffers[index], bufferInfo);
                    mWrittenPresentationTimeUs += SAMPLE_DURATION_MICROSECONDS;
                }
                mEncoder.releaseOutputBuffer(index, false);
                break;
        }

        // The encoder's end-of-stream buffer was released without being written because its flags
        // are non-zero, so an empty buffer carrying the flag is written here to close the track in
        // the muxer.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Logger.debug(TAG, "Encoder OutputBuffer end of stream reached.");
            bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, ByteBuffer.allocate(0),
                    bufferInfo);
            return true;
        }

        return false;
    }

    /**
     * Signed 16-bit little-endian sample at i and i + 1: the low byte is masked and the high byte
     * keeps its sign, e.g. 0x34, 0x12 gives 4660 and 0xFF, 0xFF gives -1.
     */
    private static short readSample(byte[] data, int i) {
        return (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
    }

    /**
     * Decodes the first audio track of the given file to a temporary PCM file.
     * @param mp3FilePath the absolute path for the .mp3 file.
     * @param targetSampleRate the sample rate for the decoded pcm.
     * @return the absolute path of the PCM file, or null if no audio decoder could be created.
     * @throws IOException
     */
    public static String decodeAudioToPcm(String mp3FilePath, int targetSampleRate)
            throws IOException {

        MediaExtractor mediaExtractor = new MediaExtractor();
        mediaExtractor.setDataSource(mp3FilePath);

        // These values are read only after a decoder has been created, so their initial values are
        // never used.
        int sampleRate = -1;
        int channelCount = 1;
        String mime;

        MediaCodec mediaCodec = null;

        // Only the first track whose MIME type starts with "audio/" is selected and decoded.
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mediaExtractor.selectTrack(i);
                mediaCodec = MediaCodec.createDecoderByType(mime);
                mediaCodec.configure(format, null, null, 0);
                break;
            }
        }

        if (mediaCodec != null) {

            mediaCodec.start();
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean isEOS = false;

            // Temporary file with prefix "pcm" and, as File.createTempFile does with a null
            // suffix, ".tmp", placed in the external storage directory.
            File tmpPcmFile = File.createTempFile("pcm", null,
                    new File(Environment.getExternalStorageDirectory().getPath()));
            FileOutputStream fos = new FileOutputStream(tmpPcmFile);

            // Ends on output end of stream or interruption; Thread.interrupted also clears the
            // thread's interrupt flag.
            while (!Thread.interrupted()) {
                if (!isEOS) {
                    // Zero timeout on both dequeues, so the loop polls the decoder without
                    // waiting.
                    int inIndex = mediaCodec.dequeueInputBuffer(0);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            Logger.debug(TAG, "Decoder InputBuffer end of stream reached.");
                            mediaCodec.queueInputBuffer(inIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                        } else {
                            // Input keeps the extractor's sample times, but the PCM file stores
                            // only raw bytes without them.
                            mediaCodec.queueInputBuffer(inIndex, 0, sampleSize,
                                    mediaExtractor.getSampleTime(), 0);
                            mediaExtractor.advance();
                        }
                    }
                }

                int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

                switch (outIndex) {

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Logger.debug(TAG, "Decoder output buffers changed.");
                        outputBuffers = mediaCodec.getOutputBuffers();
                        break;
                    // Only logged: channelCount and sampleRate keep the values read from the track
                    // format.
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Logger.debug(TAG, "Decoder - Output format changed. New format: " +
                                mediaCodec.getOutputFormat().toString());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Logger.debug(TAG, "Decoder - dequeueOutputBuffer timed out!");
                        break;
                    default:
                        ByteBuffer outputBuffer = outputBuffers[outIndex];

                        // Restricts the buffer to the valid range the decoder reported before
                        // copying it out.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        byte[] data = new byte[bufferInfo.size];
                        outputBuffer.get(data);

                        byte[] finalData = data;

                        // Check whether stereo, then down sample to mono.
                        if (channelCount == 2) {
                            // For interleaved 16-bit stereo frames L0 L1 R0 R1, bytes 0 and 1 of
                            // every four are kept, so 4000 bytes become 2000 holding only the
                            // first channel.
                            ByteArrayOutputStream monoSampleData = new ByteArrayOutputStream();

                            int sampleCounter = 0;
                            for (int k = 0; k < data.length; k++) {
                                // Check for the four byte sample, keep just the first two.
                                if (sampleCounter < 2) {
                                    monoSampleData.write(data[k]);
                                }
                                sampleCounter++;
                                if (sampleCounter == 4) {
                                    sampleCounter = 0;
                                }
                            }
                            finalData = monoSampleData.toByteArray();
                        }

                        // Each decoded chunk is resampled on its own with 16 bits per sample, so
                        // interpolation never reaches across chunk boundaries.
                        if (sampleRate != targetSampleRate) {
                            byte[] resampledData = reSample(finalData, 16,
                                    sampleRate, targetSampleRate);
                            fos.write(resampledData, 0, resampledData.length);

                        } else {
                            // Write the raw audio data to the output stream.
                            fos.write(finalData, 0, finalData.length);
                        }

                        // The buffer goes back to the decoder after its bytes are written to the
                        // file.
                        mediaCodec.releaseOutputBuffer(outIndex, false);
                        break;
                }

                // The end-of-stream buffer's data was already written in the default case above
                // before the loop stops.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.debug(TAG, "Decoder OutputBuffer end of stream reached.");
                    break;
                }
            }

            // The codec is stopped before release, and the file stream is closed before its path
            // is returned for reading.
            mediaCodec.stop();
            mediaCodec.release();
            mediaExtractor.release();
            fos.close();
            return tmpPcmFile.getAbsolutePath();
        } else {
            Logger.exception(new Throwable("Can't find audio info! No decoder instantiated."));
            return null;
        }
    }

    /**
     * Re-samples a chunk of raw audio data.
     *
     * @param sourceData      The raw data to be re-sampled
     * @param bitsPerSample   The number of bits per sample
     * @param sourceRate      The sample rate of the given audio data
     * @param destinationRate The sample rate to re-sample to
     * @return The re-sampled audio data
     */
    private static byte[] reSample(byte[] sourceData, int bitsPerSample,
            int sourceRate, int destinationRate) {

        // With 16 bits, bytesPerSample is 2 and an odd trailing byte is dropped, e.g. 4001 bytes
        // give 2000 samples.
        int bytesPerSample = bitsPerSample / 8;
        int numSamples = sourceData.length / bytesPerSample;
        short[] sourceSamples = new short[numSamples];

        int pointer = 0;
        for (int sample = 0; sample < numSamples; sample++) {
            short sourceSample = 0;
            for (int byteNumber = 0; byteNumber < bytesPerSample; byteNumber++) {
                // Assembles little-endian bytes by addition: 0xFF, 0xFF gives 255 + (short) 0xFF00
                // = 255 - 256 = -1, so signs come out right.
                sourceSample += (short) ((sourceData[pointer++] & 0xFF) << (byteNumber * 8));
            }

            sourceSamples[sample] = sourceSample;
        }

        short[] newSamples = interpolate(sourceRate, destinationRate, sourceSamples);

        byte[] result;
        int newSize = newSamples.length;
        // One byte per sample keeps only the low byte of each interpolated value.
        if (bytesPerSample == 1) {
            result = new byte[newSize];
            for (int i = 0; i < newSize; i++) {
                result[i] = (byte) newSamples[i];
            }
        } else {
            // Two bytes per sample, written low byte first, matching how they were read.
            result = new byte[newSize * 2];
            for (int i = 0; i < newSamples.length; i++) {
                result[(i * 2)] = (byte) (newSamples[i] & 0x00FF);
                result[(i * 2) + 1] = (byte) ((newSamples[i] >> 8) & 0x00FF);
            }

        }
        return result;
    }

    /**
     * Performs the actual re-sampling process.
     *
     * @param sourceRate       Source audio sample rate
     * @param destinationRate  Destination audio sample rate
     * @param sourceSamples    The short array of samples to be re-sampled
     * @return The re-sampled array
     */
    private static short[] interpolate(int sourceRate, int destinationRate, short[] sourceSamples) {
        if (sourceRate != destinationRate) {
            // Length scales with the rate ratio and is rounded: 1000 samples from 44100 to 48000
            // give 1088.4, so 1088; with no samples the length is 0 and the loop never runs.
            int newLength = Math.round(sourceSamples.length / (float) sourceRate * destinationRate);
            float multiplier = (float) newLength / sourceSamples.length;

            short[] interpolatedSamples = new short[newLength];
            for (int i = 0; i < interpolatedSamples.length; i++) {

                // Maps each output index back into the source: with 1088 outputs from 1000 inputs,
                // index 1 lands at about 0.919, between samples 0 and 1. The position stays below
                // the source length, so nearestLeft is always a valid index.
                float currentPosition = i / multiplier;
                int nearestLeft = (int) currentPosition;
                int nearestRight = nearestLeft + 1;

                // At the last source sample there is no right neighbour, so both ends are the same
                // sample and the slope is 0.
                if (nearestRight >= sourceSamples.length) {
                    nearestRight = sourceSamples.length - 1;
                }

                float slope = sourceSamples[nearestRight] - sourceSamples[nearestLeft];
                float positionFromLeft = currentPosition - nearestLeft;
                // Linear blend of the two neighbours, truncated toward zero by the short cast,
                // e.g. 100 and 200 at 0.919 give 191.9, stored as 191.
                interpolatedSamples[i] = (short) (sourceSamples[nearestLeft]
                        + (slope * positionFromLeft));

            }
            return interpolatedSamples;
        }
        // Equal rates return the input array itself, not a copy.
        return sourceSamples;
    }

    @Override
    public long getWrittenPresentationTimeUs() {
        // Excludes mTimestampOffset on every path.
        return mWrittenPresentationTimeUs;
    }

    @Override
    public boolean isFinished() {
        // True only after stepPipeline saw the extractor run out; on the encoder paths the encoder
        // must also have emitted end of stream first.
        return mIsEOS;
    }

    @Override
    public void release() {
        // Only the encoder paths create an encoder.
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
        }
        if (mPcmFileInputStream != null) {
            try {
                mPcmFileInputStream.close();
            } catch (IOException e) {
                Logger.exception(e);
            }
        }
        if (mSilencePcmByteArrayStream != null) {
            try {
                mSilencePcmByteArrayStream.close();
            } catch (IOException e) {
                Logger.exception(e);
            }
        }
        // Removes the decoded PCM file that setup created; on paths that never decoded, the path
        // is empty and nothing is deleted.
        if (!TextUtils.isEmpty(mTmpPcmFilePath)) {
            new File(mTmpPcmFilePath).delete();
        }
    }
}
