package com.obsatro.malibu.mystory;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.common.collect.ArrayListMultimap;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.malibu.mediakit.model.VideoQuality;
import com.obsatro.malibu.mediakit.transcoder.format.Android1080pFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.Android720pFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.MediaFormatStrategy;
import com.obsatro.malibu.mediakit.utils.DeviceTranscodingUtil;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;
import com.obsatro.malibu.transcode.DeviceTranscodingSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class MyStoryUtil {

    private static final String TAG = "MyStoryUtil";

    public static final String OUTRO_TMP_FILENAME = "outro_tmp.mp4";
    public static final String OUTRO_ASSETS_PATH_FHD = "mystory/outro/outro_banditbranding_1080.mp4";
    public static final String OUTRO_ASSETS_PATH_HD = "mystory/outro/outro_banditbranding_720.mp4";
    public static final String OUTRO_ASSETS_PATH_WVGA = "mystory/outro/outro_banditbranding_480.mp4";

    /**
     * A video qualifies only if it has at least one highlight. A 15 fps video also needs at least
     * one output setting from the capabilities; every other framerate passes that check.
     */
    public static boolean isValidMyStorySessionVideo(@NonNull TranscodingCapabilities transcodingCapabilities, @NonNull Video checkingFile) {
        boolean isValidVideo = true;

        // Check framerate, if 15 fps, we should check if device supports it
        Resolution originalResolution = checkingFile.getResolution();
        Framerate originalFramerate = checkingFile.getFramerate();
        VideoQualitySetting originalVideoQualitySetting = new VideoQualitySetting(originalResolution, originalFramerate);
        // Queried for every framerate but only consulted for 15 fps.
        List<VideoQualitySetting> transcode15Options = transcodingCapabilities.getPossibleOutputVideoQualitySettings(originalVideoQualitySetting);
        boolean is30fpsOK;
        if (originalFramerate == Framerate.FPS_15) {
            Logger.debug(TAG, "Video file framerate 15fps");
            if (transcode15Options != null && !transcode15Options.isEmpty()) {
                is30fpsOK = true;
            } else {
                is30fpsOK = false;
            }
        } else {
            Logger.debug(TAG, "Video file framerate ok : " + originalFramerate.value());
            is30fpsOK = true;
        }

        // Check if it has highlight
        boolean hasTags = checkingFile.getNumberOfHighlights() > 0;

        // Check
        isValidVideo = hasTags && is30fpsOK;

        return isValidVideo;
    }

    /**
     * Sorts highlights by creation date of their video, then by highlight position offset
     *
     * @param myStorySessionTagsCopy
     */
    public static void sortChronologically(ArrayList<Highlight> myStorySessionTagsCopy) {
        // Sorts the given list in place: videos created earlier come first, and highlights whose
        // videos share a creation date are ordered by position offset.
        Collections.sort(myStorySessionTagsCopy, new Comparator<Highlight>() {
            @Override
            public int compare(Highlight lhs, Highlight rhs) {
                if (lhs.getVideo().getDateCreated().equals(rhs.getVideo().getDateCreated())) {
                    return lhs.getHighlightPositionOffsetSecs() < rhs.getHighlightPositionOffsetSecs() ? -1
                            : (lhs.getHighlightPositionOffsetSecs() > rhs.getHighlightPositionOffsetSecs() ? 1 : 0);
                } else {
                    return lhs.getVideo().getDateCreated().before(rhs.getVideo().getDateCreated()) ? -1 : 1;
                }
            }
        });
    }

    /**
     * Check for each highlight if resolution and framerate are supported of the camera
     *
     * @param transcodingCapabilities
     * @param highlight
     */
    public static boolean isValidMyStoryHighlight(@NonNull TranscodingCapabilities transcodingCapabilities, @NonNull Highlight highlight) {
        // Same framerate rule as isValidMyStorySessionVideo, without the highlight count check.
        // Any highlight that is not 15 fps is valid.
        boolean isValidHighlight = true;

        Resolution originalResolution = highlight.getVideo().getResolution();
        Framerate originalFramerate = highlight.getVideo().getFramerate();
        VideoQualitySetting originalVideoQualitySetting = new VideoQualitySetting(originalResolution, originalFramerate);
        List<VideoQualitySetting> transcode15Options = transcodingCapabilities.getPossibleOutputVideoQualitySettings(originalVideoQualitySetting);
        if (originalFramerate == Framerate.FPS_15) {
            // Checking 15 frames rate -> check if transcoding 15 frames is supported
            if (transcode15Options != null && !transcode15Options.isEmpty()) {
                isValidHighlight = true;
            } else {
                isValidHighlight = false;
            }
        }

        if (!isValidHighlight) {
            Logger.error(TAG, "Framerate is not ok: " + originalFramerate);
        }

        return isValidHighlight;
    }


    /**
     * Get best resolution and framerate for current story
     *
     * @param myStorySessionItems - current story model to transcode
     * @param cameraProfilesCache - holds information what are outcome settings for device
     * @return best {@link VideoQualitySetting} for given videos
     */
    public static VideoQualitySetting getOptimalVideoQualitySetting(LinkedList<MyStorySessionItem> myStorySessionItems, ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> cameraProfilesCache) {

        /** Return null optimal video quality settings if there is no item to transcode */
        if (myStorySessionItems.size() == 0) {
            // The only case that returns null.
            return null;
        }

        /** Setup variables */
        List<VideoQualitySetting> allFilesOptimalSetting = null;
        HashMap<VideoQualitySetting, Integer> optimalSetting = new HashMap<VideoQualitySetting, Integer>();
        // Kept when no setting is shared by every item.
        VideoQualitySetting bestOptions = new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_30);

        /** Check for item optimal settings and add to optimalSetting map */
        for (MyStorySessionItem item : myStorySessionItems) {

            Resolution originalResolution = item.getHighlight().getVideo().getResolution();
            Framerate originalFramerate = item.getHighlight().getVideo().getFramerate();
            VideoQualitySetting originalVideoQualitySetting = new VideoQualitySetting(originalResolution, originalFramerate);

            // Fill all possible video quality settings for all outputs
            List<VideoQualitySetting> transcodeOptions = new ArrayList<VideoQualitySetting>(cameraProfilesCache.get(originalVideoQualitySetting));
            // Candidates are the cached outputs plus the original itself. The list is copied above
            // because retainAll below would otherwise change the multimap's stored values.
            transcodeOptions.add(originalVideoQualitySetting);
            // The first item's candidates seed the intersection, and each later item narrows it to
            // settings every item can produce. Example: a 1080p30 video whose cache lists 720p30
            // gives [720p30, 1080p30]; a 720p30 video with no cached outputs gives [720p30]; the
            // common set is [720p30].
            if (allFilesOptimalSetting == null) {
                allFilesOptimalSetting = transcodeOptions;
            } else {
                // User filter to chose the optimal setting which is common for all  videos
                allFilesOptimalSetting.retainAll(transcodeOptions);
            }

            // count optimal settings resolutions for each video
            if (optimalSetting.containsKey(originalVideoQualitySetting)) {
                // Counts how many items were recorded in each original setting.
                optimalSetting.put(originalVideoQualitySetting, optimalSetting.get(originalVideoQualitySetting) + 1);
            } else {
                optimalSetting.put(originalVideoQualitySetting, 1);
            }
        }

        // Never null here because the list is non-empty. An empty intersection leaves the 720p 30
        // fps default.
        if (allFilesOptimalSetting != null) {
            // list of the common optimal settings for all video we going to transcode, find the most appropriate in term of resolution / framerate
            int bestOption = 0;
            for (VideoQualitySetting item : allFilesOptimalSetting) {
                if (optimalSetting.containsKey(item) && item != null) {
                    // Picks the common setting that is the original of most items. The comparison
                    // is strict, so on a tie the earlier setting in the list stays. In the example
                    // both originals count 1 and only 720p30 is common, so it wins.
                    if (bestOption < optimalSetting.get(item)) {
                        bestOption = optimalSetting.get(item);
                        bestOptions = item;
                    }
                }
            }

            // If no common setting is an original setting of any video, pick the first common one
            if ((bestOption == 0) && (allFilesOptimalSetting.size() > 0)) {
                bestOptions = allFilesOptimalSetting.get(0);
            }
        }

        // Chose transcoding options for most common resolution and framerate
        VideoQuality preferedVideoQuality = VideoQuality.getVideoQuality(bestOptions.getResolution().getWidthPx(), bestOptions.getResolution().getHeightPx(), bestOptions.getFramerate().intValue());
        // The chosen setting is kept only if the device reports a transcoding option for it.
        DeviceTranscodingOptions deviceTranscodingOptions = DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions();

        // Check if there is no transcode option for most common settings between highlights
        if (DeviceTranscodingUtil.getBestTranscodingOption(deviceTranscodingOptions.getTranscodingOptions(), preferedVideoQuality) == null) {
            // Sort the common video qualities in their natural order
            TreeSet<VideoQuality> availableVideo = new TreeSet<>();
            // The TreeSet drops duplicate qualities. Settings that have no VideoQuality mapping
            // are skipped.
            for (VideoQualitySetting item : allFilesOptimalSetting) {
                VideoQuality videoQuality = VideoQuality.getVideoQuality(item.getResolution().getWidthPx(), item.getResolution().getHeightPx(), item.getFramerate().intValue());
                if (videoQuality != null) {
                    availableVideo.add(videoQuality);
                }
            }

            // Pick the first video quality the device can transcode to
            for (VideoQuality videoQuality : availableVideo) {
                // The first supported quality in natural order wins.
                if (DeviceTranscodingUtil.getBestTranscodingOption(deviceTranscodingOptions.getTranscodingOptions(), videoQuality) != null) {
                    return new VideoQualitySetting(Resolution.getResolution(videoQuality.getWidth(), videoQuality.getHeight()), Framerate.fromInt(videoQuality.getFramesPerSecond()));
                }
            }

            // Create 720@30fps as the transcode option for making all outputs
            // if there is no outputs with optimal settings
            return new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_30);
        }
        return bestOptions;
    }


    /**
     * Returns {@link MediaFormatStrategy} for given {@link Resolution} and {@link Framerate}
     *
     * @param resolution
     * @param framerate
     */
    public static MediaFormatStrategy getMediaFormatStrategy(Resolution resolution, Framerate framerate) {
        MediaFormatStrategy strategy;
        int outputFramerate = framerate.intValue();

        // Only FHD and HD pass the requested framerate on. Any other resolution gets the 720p
        // strategy with that strategy's own default framerate.
        switch (resolution) {
            case RES_FHD:
                strategy = new Android1080pFormatStrategy(outputFramerate);
                break;
            case RES_HD:
                strategy = new Android720pFormatStrategy(outputFramerate);
                break;
            default:
                strategy = new Android720pFormatStrategy();
                break;
        }

        return strategy;
    }

    /**
     * Retrieve path to outro file. Assets are copied temporarily to device cache and then returned
     * Caller/user is responsible for deleting this temporary file!
     *
     * @param videoQuality - defines what outro resolution should be returned
     * @param context      - app context used to retrieve assets
     * @return Absolute path to outro file that has given {@link VideoQuality} or fits in
     */
    public static String getOutroFilePath(VideoQuality videoQuality, Context context) {
        String assetPath;
        final Resolution videoQualityResolution = Resolution.getResolution(videoQuality.getWidth(), videoQuality.getHeight());
        // Always the same cache file, so each call overwrites the previous copy.
        final File outputFile = new File(context.getCacheDir(), OUTRO_TMP_FILENAME);

        // Resolutions without a bundled outro return null before anything is written.
        switch (videoQualityResolution) {
            case RES_FHD:
                assetPath = OUTRO_ASSETS_PATH_FHD;
                break;

            case RES_HD:
                assetPath = OUTRO_ASSETS_PATH_HD;
                break;

            case RES_WVGA:
                assetPath = OUTRO_ASSETS_PATH_WVGA;
                break;

            default:
                return null;
        }

        // Both streams are closed by try-with-resources, also when the copy fails.
        try (InputStream inputStream = context.getAssets().open(assetPath);
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the copy in 1 KB chunks.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Failures are logged, not rethrown, and null is returned as for an unsupported resolution.
            Logger.exception(new Throwable("IOException while moving outro file. " + e.getMessage()));
            e.printStackTrace();
            return null;
        }

        return outputFile.getAbsolutePath();
    }
}
