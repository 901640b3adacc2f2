package com.obsatro.camera.preview;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.obsatro.camera.util.AVConstants;
import com.obsatro.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The sound of a preview: the camera's AAC frames (AAC-LC, 48 kHz, stereo) decoded with MediaCodec
 * and written to an AudioTrack, which is silent while the volume is off. Its methods may be called
 * from any thread; after release it does nothing. Volume and pause don't wait for a write, which
 * a paused track holds up: play it again before release.
 */
public class PreviewAudio {

    private static final String TAG = "PreviewAudio";

    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_COUNT = 2;
    /** The AudioSpecificConfig of AAC-LC at 48 kHz in stereo. */
    private static final byte[] AAC_CONFIG = {0x11, (byte) 0x90};
    private static final long INPUT_TIMEOUT_US = 10000;

    private final MediaCodec mDecoder;
    private final AudioTrack mAudioTrack;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private volatile boolean mReleased;

    /**
     * Starts the decoder and a playing track.
     *
     * @throws IOException when the phone has no AAC decoder
     */
    public PreviewAudio(boolean volumeEnabled) throws IOException {
        final MediaFormat format = MediaFormat.createAudioFormat(AVConstants.AAC_MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(AAC_CONFIG));
        mDecoder = MediaCodec.createDecoderByType(AVConstants.AAC_MIME_TYPE);
        mDecoder.configure(format, null, null, 0);
        mDecoder.start();
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        setVolumeEnabled(volumeEnabled);
        mAudioTrack.play();
    }

    /**
     * Decodes an AAC frame and writes what the decoder gives to the track.
     *
     * @param pts milliseconds from the start of the original video
     */
    public synchronized void play(byte[] aacFrame, int pts) {
        if (mReleased) {
            return;
        }
        final int inputIndex = mDecoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (inputIndex < 0) {
            Logger.warning(TAG, "The decoder is busy: an audio frame is dropped");
            return;
        }
        final ByteBuffer input = mDecoder.getInputBuffer(inputIndex);
        input.clear();
        input.put(aacFrame);
        mDecoder.queueInputBuffer(inputIndex, 0, aacFrame.length, pts * 1000L, 0);
        int outputIndex;
        while ((outputIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputIndex >= 0) {
                final byte[] pcm = new byte[mBufferInfo.size];
                final ByteBuffer output = mDecoder.getOutputBuffer(outputIndex);
                output.position(mBufferInfo.offset);
                output.get(pcm);
                mDecoder.releaseOutputBuffer(outputIndex, false);
                mAudioTrack.write(pcm, 0, pcm.length);
            }
        }
    }

    public void setVolumeEnabled(boolean volumeEnabled) {
        if (!mReleased) {
            mAudioTrack.setVolume(volumeEnabled ? 1f : 0f);
        }
    }

    public void pause(boolean pause) {
        if (mReleased) {
            return;
        }
        if (pause) {
            mAudioTrack.pause();
        } else {
            mAudioTrack.play();
        }
    }

    /**
     * Stops the track and frees the track and the decoder.
     */
    public synchronized void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        mAudioTrack.stop();
        mAudioTrack.release();
        mDecoder.stop();
        mDecoder.release();
    }
}
