/*
 * Wraps a MediaMuxer, which can start only after all tracks are added. setOutputFormat stores the
 * format for each sample type; once both are present it adds video then audio, starts the muxer
 * and flushes the queue. writeSampleData writes straight through once started, and until then
 * copies each sample into the queue. The class has no locking of its own.
 */
package com.obsatro.malibu.mediakit.transcoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.obsatro.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One muxer for all the merged clips. Samples are kept until both the video and the audio format
 * are known; then both tracks are added, the muxer starts and the kept samples are written in
 * their order. Once started, later formats (every clip's new encoders report theirs) are ignored.
 * The engine stops and releases the muxer.
 */
public class QueuedMuxer {
    private static final String TAG = "QueuedMuxer";

    private final MediaMuxer mMuxer;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    /**
     * Meaningful only once mStarted is true; before that, both are 0.
     */
    private int mVideoTrackIndex;
    private int mAudioTrackIndex;
    /**
     * Samples written before start, kept as copies in arrival order with their type, time and
     * flags.
     */
    private final List<SampleInfo> mSampleInfoList = new ArrayList<>();
    private boolean mStarted;

    public QueuedMuxer(MediaMuxer muxer) {
        mMuxer = muxer;
    }

    public MediaMuxer getMuxer() {
        return mMuxer;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setOutputFormat(SampleType sampleType, MediaFormat format) {
        if (mStarted) {
            // After start the tracks are fixed, so a later format is dropped instead of reaching
            // addTrack.
            return;
        }
        switch (sampleType) {
            case VIDEO:
                mVideoFormat = format;
                break;
            case AUDIO:
                mAudioFormat = format;
                break;
            default:
                throw new AssertionError();
        }
        // Both formats are needed before any track is added; for example, a video format arriving
        // first is only stored.
        if (mVideoFormat == null || mAudioFormat == null) {
            return;
        }

        // The indexes addTrack returns are stored and used for every later write, not assumed.
        mVideoTrackIndex = mMuxer.addTrack(mVideoFormat);
        Logger.debug(TAG, "Added track #" + mVideoTrackIndex + " with " + mVideoFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        mAudioTrackIndex = mMuxer.addTrack(mAudioFormat);
        Logger.debug(TAG, "Added track #" + mAudioTrackIndex + " with " + mAudioFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        // start must follow all addTrack calls, and writeSampleData on the muxer is allowed only
        // after it.
        mMuxer.start();
        mStarted = true;

        Logger.debug(TAG, "Output format determined, writing " + mSampleInfoList.size() + " samples kept before");
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        for (SampleInfo sampleInfo : mSampleInfoList) {
            // Queued data was copied from offset 0, so the offset is 0 and the size is the array
            // length.
            bufferInfo.set(0, sampleInfo.mData.length, sampleInfo.mPresentationTimeUs, sampleInfo.mFlags);
            mMuxer.writeSampleData(getTrackIndexForSampleType(sampleInfo.mSampleType), ByteBuffer.wrap(sampleInfo.mData), bufferInfo);
        }
        // Cleared so the copies can be freed and none is written twice.
        mSampleInfoList.clear();
    }

    public void writeSampleData(SampleType sampleType, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (mStarted) {
            // The caller's buffer and info go to the muxer as they are, with no copy.
            mMuxer.writeSampleData(getTrackIndexForSampleType(sampleType), byteBuf, bufferInfo);
            return;
        }
        // The bytes are copied because the caller's buffer may be reused after this returns;
        // duplicate leaves the caller's position and limit untouched.
        ByteBuffer sample = byteBuf.duplicate();
        // The limit is set before the position so the position never exceeds it; for example,
        // offset 100 and size 50 give limit 150, position 100 and 50 bytes read.
        sample.limit(bufferInfo.offset + bufferInfo.size);
        sample.position(bufferInfo.offset);
        byte[] data = new byte[bufferInfo.size];
        sample.get(data);
        mSampleInfoList.add(new SampleInfo(sampleType, data, bufferInfo.presentationTimeUs, bufferInfo.flags));
    }

    private int getTrackIndexForSampleType(SampleType sampleType) {
        switch (sampleType) {
            case VIDEO:
                return mVideoTrackIndex;
            case AUDIO:
                return mAudioTrackIndex;
            default:
                throw new AssertionError();
        }
    }

    public enum SampleType { VIDEO, AUDIO }

    private static class SampleInfo {
        private final SampleType mSampleType;
        private final byte[] mData;
        private final long mPresentationTimeUs;
        private final int mFlags;

        private SampleInfo(SampleType sampleType, byte[] data, long presentationTimeUs, int flags) {
            mSampleType = sampleType;
            mData = data;
            mPresentationTimeUs = presentationTimeUs;
            mFlags = flags;
        }
    }
}
