package com.obsatro.malibu.mediakit.utils;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.obsatro.logger.Logger;

import java.io.IOException;

/**
 * Finds the tracks and the duration of a clip.
 */
public final class MediaExtractorUtils {
    private static final String TAG = "MediaExtractorUtils";

    private MediaExtractorUtils() {
    }

    /**
     * The first video and the first audio track of a clip. mAudioTrackIndex is -1 when the clip
     * has no audio track.
     */
    public static class TrackResult {
        public int mVideoTrackIndex = -1;
        public MediaFormat mVideoTrackFormat;
        public int mAudioTrackIndex = -1;

        private TrackResult() {
        }
    }

    /**
     * A clip without audio is accepted (the engine then writes silence or the soundtrack); a
     * clip without video is not.
     *
     * @throws IllegalArgumentException when the clip has no video track
     */
    public static TrackResult getFirstVideoAndAudioTrack(MediaExtractor extractor) {
        TrackResult trackResult = new TrackResult();
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (trackResult.mVideoTrackIndex < 0 && mime.startsWith("video/")) {
                trackResult.mVideoTrackIndex = i;
                trackResult.mVideoTrackFormat = format;
            } else if (trackResult.mAudioTrackIndex < 0 && mime.startsWith("audio/")) {
                trackResult.mAudioTrackIndex = i;
            }
        }
        if (trackResult.mVideoTrackIndex < 0) {
            throw new IllegalArgumentException("The clip has no video track (" + trackCount + " tracks).");
        }
        return trackResult;
    }

    /**
     * @return the clip's duration in milliseconds, or 0 when its metadata has none
     */
    public static long getVideoDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            Logger.error(TAG, "No duration for " + filePath);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Logger.exception(e);
            }
        }
    }
}
