package com.obsatro.camera.preview;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Playable;
import com.obsatro.camera.video.AbstractVideoGLSurfaceView;
import com.obsatro.logger.Logger;

import java.io.IOException;

/**
 * Plays a list of Playables (videos or highlights on the camera) that the camera streams. For the
 * current item it opens a stream server and asks the camera, through the PreviewApiClient, to
 * stream the item's stretch to it; a playback thread then takes the frames from the PreviewBuffer
 * at the pace of their pts, hands each image to processFrameData, plays the sound's frames that
 * follow it through a PreviewAudio (silent while the volume is off or the item is muted) and goes
 * on with the next item at the end of each one. Times for the listener are on the timeline of the
 * whole list, where an item starts at the sum of the durations before it; the listener hears
 * progress, start and end on the main thread.
 *
 * @param <S> the surface the frames are drawn on
 */
public abstract class AbstractPreviewVideo<S extends AbstractVideoGLSurfaceView> {

    private static final String TAG = "AbstractPreviewVideo";

    private static final int ONE_SECOND_MILLIS = 1000;
    private static final int COMMAND_START = 0;
    private static final int COMMAND_STOP = 1;

    /**
     * Sends preview commands to the camera.
     */
    public interface PreviewApiClient {
        void executePreviewCommand(PreviewCommand previewCommand);
    }

    /**
     * A preview command, sent to the camera as the JSON body of the preview start or stop.
     * Command 0 starts a stream: the camera connects to the phone's port and sends the video's
     * frames from startSecs for lengthSecs, then the end of the stream. Command 1 stops it.
     */
    public static class PreviewCommand {
        @SerializedName("command")
        public int command;
        @SerializedName("video_id")
        public String videoId;
        @SerializedName("start_secs")
        public float startSecs;
        @SerializedName("length_secs")
        public float lengthSecs;
        @SerializedName("port")
        public int port;

        public PreviewCommand(int command, String videoId, float startSecs, float lengthSecs, int port) {
            this.command = command;
            this.videoId = videoId;
            this.startSecs = startSecs;
            this.lengthSecs = lengthSecs;
            this.port = port;
        }
    }

    protected volatile S mVideoSurface;
    protected volatile int mCurrentPlayingVideoIndex;

    private final PreviewApiClient mPreviewApiClient;
    private final OnPreviewVideoListener mOnPreviewVideoListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();

    private Playable[] mPlayableFiles;
    /** Where playback of the current item is, in ms from the item's start. */
    private int mItemOffsetMillis;
    /** The length asked by seekPreview(startSecs, lengthSecs) for the current item, else -1. */
    private float mRangeLengthSecs = -1;
    /** Where the stretch asked by seekPreview(startSecs, lengthSecs) starts, in ms from the item's start. */
    private int mRangeStartMillis;
    private volatile boolean mPaused;
    private boolean mVolumeEnabled = true;
    private CameraPreviewStreamServer mStreamServer;
    private Thread mPlaybackThread;
    /** The sound of the current stream, from its first AAC frame on; else null. */
    private volatile PreviewAudio mPreviewAudio;

    public AbstractPreviewVideo(PreviewApiClient previewApiClient, S videoSurface, OnPreviewVideoListener onPreviewVideoListener) {
        mPreviewApiClient = previewApiClient;
        mVideoSurface = videoSurface;
        mOnPreviewVideoListener = onPreviewVideoListener;
    }

    /**
     * @return a server that receives the camera's stream into the buffer
     */
    public abstract CameraPreviewStreamServer createPreviewStreamServer(PreviewBuffer previewBuffer);

    /**
     * Shows one frame of the current item.
     *
     * @param frameData the JPEG image
     * @param pts milliseconds from the start of the original video
     * @param isFirstFrame whether it is the first frame streamed for the item
     */
    public abstract void processFrameData(byte[] frameData, int pts, boolean isFirstFrame);

    /**
     * Sets the list to play from its start and tells the listener its total length.
     */
    public synchronized void preparePreview(Playable[] playables) {
        mPlayableFiles = playables;
        mCurrentPlayingVideoIndex = 0;
        mItemOffsetMillis = 0;
        mRangeLengthSecs = -1;
        mOnPreviewVideoListener.onTotalLengthSet(getItemStartMillis(playables.length));
    }

    /**
     * Plays from the current position; a preview already playing starts again there.
     */
    public synchronized void startPreview() {
        if (mPlayableFiles == null || mPlayableFiles.length == 0) {
            return;
        }
        stopPlayback();
        final PreviewBuffer previewBuffer = new PreviewBuffer();
        mStreamServer = createPreviewStreamServer(previewBuffer);
        if (!mStreamServer.start()) {
            mStreamServer = null;
            return;
        }
        mPlaybackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(previewBuffer);
            }
        }, TAG);
        mPlaybackThread.start();
        requestCurrentItem();
    }

    private void requestCurrentItem() {
        final Playable item = mPlayableFiles[mCurrentPlayingVideoIndex];
        final float offsetSecs = (float) mItemOffsetMillis / ONE_SECOND_MILLIS;
        final float lengthSecs = mRangeLengthSecs >= 0
                ? mRangeLengthSecs - (float) (mItemOffsetMillis - mRangeStartMillis) / ONE_SECOND_MILLIS
                : item.getDurationSecs() - offsetSecs;
        mPreviewApiClient.executePreviewCommand(new PreviewCommand(COMMAND_START, item.getPlayableId(),
                item.getStartOffsetSecs() + offsetSecs, lengthSecs, mStreamServer.getPort()));
    }

    /**
     * Asks the camera to stop streaming and stops playing; the position is kept.
     */
    public synchronized void stopPreview() {
        if (mStreamServer == null) {
            return;
        }
        final Playable item = getCurrentPlayableFile();
        mPreviewApiClient.executePreviewCommand(new PreviewCommand(COMMAND_STOP,
                item != null ? item.getPlayableId() : null, 0, 0, mStreamServer.getPort()));
        stopPlayback();
    }

    private void stopPlayback() {
        if (mStreamServer != null) {
            mStreamServer.stop();
            mStreamServer = null;
        }
        if (mPlaybackThread != null) {
            mPlaybackThread.interrupt();
            mPlaybackThread = null;
        }
        pausePreview(false);
        if (mPreviewAudio != null) {
            mPreviewAudio.release();
            mPreviewAudio = null;
        }
    }

    /**
     * Holds the frames while paused; the camera's stream waits once the buffer is full.
     */
    public void pausePreview(boolean pause) {
        synchronized (mPauseLock) {
            mPaused = pause;
            mPauseLock.notifyAll();
        }
        final PreviewAudio previewAudio = mPreviewAudio;
        if (previewAudio != null) {
            previewAudio.pause(pause);
        }
    }

    /**
     * Stops the preview and forgets the list.
     */
    public synchronized void releasePreview() {
        stopPreview();
        mPlayableFiles = null;
        mCurrentPlayingVideoIndex = 0;
        mItemOffsetMillis = 0;
        mRangeLengthSecs = -1;
    }

    /**
     * @return whether it plays or is paused
     */
    public synchronized boolean isPreviewActive() {
        return mStreamServer != null;
    }

    /**
     * Plays from a time on the timeline of the whole list.
     */
    public synchronized void seekPreview(int timelineMillis) {
        if (mPlayableFiles == null || mPlayableFiles.length == 0) {
            return;
        }
        mCurrentPlayingVideoIndex = getPreviewPlayableFileIndex(timelineMillis);
        mItemOffsetMillis = Math.max(0, timelineMillis - getItemStartMillis(mCurrentPlayingVideoIndex));
        mRangeLengthSecs = -1;
        startPreview();
    }

    /**
     * Plays only a stretch of the current item.
     *
     * @param startSecs the stretch's start in the original video
     */
    public synchronized void seekPreview(float startSecs, float lengthSecs) {
        final Playable item = getCurrentPlayableFile();
        if (item == null) {
            return;
        }
        mItemOffsetMillis = Math.max(0, Math.round((startSecs - item.getStartOffsetSecs()) * ONE_SECOND_MILLIS));
        mRangeStartMillis = mItemOffsetMillis;
        mRangeLengthSecs = lengthSecs;
        startPreview();
    }

    public synchronized void setVolumeEnabled(boolean volumeEnabled) {
        mVolumeEnabled = volumeEnabled;
        if (mPreviewAudio != null) {
            mPreviewAudio.setVolumeEnabled(isSoundOn());
        }
    }

    /**
     * @return whether the current item is heard: the volume is on and the item is not muted
     */
    private boolean isSoundOn() {
        final Playable item = getCurrentPlayableFile();
        return mVolumeEnabled && (item == null || !item.isMuted());
    }

    public synchronized boolean isVolumeEnabled() {
        return mVolumeEnabled;
    }

    public void setVideoSurface(S videoSurface) {
        mVideoSurface = videoSurface;
    }

    public synchronized Playable getCurrentPlayableFile() {
        return mPlayableFiles != null && mPlayableFiles.length > 0 ? mPlayableFiles[mCurrentPlayingVideoIndex] : null;
    }

    public synchronized Playable[] getPlayableFiles() {
        return mPlayableFiles;
    }

    /**
     * @return the id of the item at the time on the timeline, and the time's offset in seconds in
     * the original video; null without a list
     */
    public synchronized Pair<String, Float> getPlayableFileIdAndOffset(int timelineMillis) {
        if (mPlayableFiles == null || mPlayableFiles.length == 0) {
            return null;
        }
        final int index = getPreviewPlayableFileIndex(timelineMillis);
        final Playable item = mPlayableFiles[index];
        return Pair.create(item.getPlayableId(),
                item.getStartOffsetSecs() + (float) (timelineMillis - getItemStartMillis(index)) / ONE_SECOND_MILLIS);
    }

    /**
     * @return the index of the item at the time on the timeline; the last one past the end
     */
    public synchronized int getPreviewPlayableFileIndex(int timelineMillis) {
        if (mPlayableFiles == null) {
            return 0;
        }
        for (int i = 0; i < mPlayableFiles.length; i++) {
            if (timelineMillis < getItemStartMillis(i + 1)) {
                return i;
            }
        }
        return Math.max(0, mPlayableFiles.length - 1);
    }

    private int getItemStartMillis(int index) {
        float secs = 0;
        for (int i = 0; i < index; i++) {
            secs += mPlayableFiles[i].getDurationSecs();
        }
        return (int) (secs * ONE_SECOND_MILLIS);
    }

    /**
     * The camera's answer to the start of an item's stream; a refusal stops playing.
     */
    public synchronized void onCameraPreviewStarted(boolean success) {
        if (!success) {
            Logger.warning(TAG, "The camera did not start the preview");
            stopPlayback();
        }
    }

    public void onCameraPreviewStopped(boolean success) {
        if (!success) {
            Logger.warning(TAG, "The camera did not stop the preview");
        }
    }

    private void play(PreviewBuffer previewBuffer) {
        final Thread thread = Thread.currentThread();
        long startTimeMillis = 0;
        int startPts = 0;
        boolean resumed = false;
        try {
            while (true) {
                final PreviewBuffer.Frame frame = previewBuffer.take();
                resumed |= waitWhilePaused();
                if (frame.isEnd()) {
                    if (!nextItem(thread)) {
                        return;
                    }
                    continue;
                }
                if (frame.audio != null) {
                    // Written as soon as the image before it shows: the track plays it in its turn
                    playAudio(thread, frame);
                    continue;
                }
                if (frame.first || resumed) {
                    startTimeMillis = System.currentTimeMillis();
                    startPts = frame.pts;
                    resumed = false;
                } else {
                    final long waitMillis = startTimeMillis + frame.pts - startPts - System.currentTimeMillis();
                    if (waitMillis > 0) {
                        Thread.sleep(waitMillis);
                    }
                }
                final int timelineMillis = moveTo(thread, frame.pts);
                if (timelineMillis < 0) {
                    return;
                }
                processFrameData(frame.image, frame.pts, frame.first);
                if (frame.first) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnPreviewVideoListener.onPreviewStarted(timelineMillis);
                        }
                    });
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnPreviewVideoListener.onPreviewTimeProgress(timelineMillis);
                    }
                });
            }
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Playback stopped");
        }
    }

    private void playAudio(Thread thread, PreviewBuffer.Frame frame) {
        final PreviewAudio previewAudio;
        synchronized (this) {
            if (mPlaybackThread != thread) {
                return;
            }
            if (mPreviewAudio == null) {
                try {
                    mPreviewAudio = new PreviewAudio(isSoundOn());
                } catch (IOException e) {
                    Logger.error(TAG, "No sound: " + e.getMessage());
                    return;
                }
            }
            previewAudio = mPreviewAudio;
        }
        previewAudio.play(frame.audio, frame.pts);
    }

    /**
     * @return whether it waited
     */
    private boolean waitWhilePaused() throws InterruptedException {
        synchronized (mPauseLock) {
            boolean waited = false;
            while (mPaused) {
                waited = true;
                mPauseLock.wait();
            }
            return waited;
        }
    }

    /**
     * Moves the position to the frame's pts.
     *
     * @return the time on the timeline, or -1 when the thread no longer plays
     */
    private synchronized int moveTo(Thread thread, int pts) {
        if (mPlaybackThread != thread) {
            return -1;
        }
        final Playable item = mPlayableFiles[mCurrentPlayingVideoIndex];
        mItemOffsetMillis = Math.max(0, pts - Math.round(item.getStartOffsetSecs() * ONE_SECOND_MILLIS));
        return getItemStartMillis(mCurrentPlayingVideoIndex) + mItemOffsetMillis;
    }

    /**
     * At the end of an item's stream: asks for the next item, or after the last one stops, goes
     * back to the start and tells the listener.
     *
     * @return whether playing goes on
     */
    private synchronized boolean nextItem(Thread thread) {
        if (mPlaybackThread != thread) {
            return false;
        }
        mItemOffsetMillis = 0;
        mRangeLengthSecs = -1;
        if (mCurrentPlayingVideoIndex + 1 < mPlayableFiles.length) {
            mCurrentPlayingVideoIndex++;
            if (mPreviewAudio != null) {
                mPreviewAudio.setVolumeEnabled(isSoundOn());
            }
            requestCurrentItem();
            return true;
        }
        stopPreview();
        mCurrentPlayingVideoIndex = 0;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnPreviewVideoListener.onEndReceived();
            }
        });
        return false;
    }
}
