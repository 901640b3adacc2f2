package com.obsatro.camera.api.model;

import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;

import java.util.List;

/**
 * A video on the camera. Its video id, file identifier and playable id are the same value.
 */
public interface Video extends CameraFile, Playable {

    /**
     * The recording mode a video was made in.
     */
    enum Mode {
        NORMAL("normal"), CINEMATIC("cinematic"), SLOW_MOTION("slow_motion"), TIME_LAPSE("time_lapse"),
        NIGHT_LAPSE("night_lapse"), UNKNOWN("unknown");

        private final String mValue;

        Mode(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }

        /**
         * @return the mode with this value or name, UNKNOWN for any other string
         */
        public static Mode fromString(String value) {
            for (Mode mode : values()) {
                if (mode.mValue.equals(value) || mode.name().equals(value)) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    void setVideoId(String videoId);

    String getVideoId();

    long getSize();

    String getFilePathOnCamera();

    int getNumberOfHighlights();

    void setNumberOfHighlights(int numberOfHighlights);

    String getRatio();

    Mode getMode();

    Resolution getResolution();

    Framerate getFramerate();

    List<Highlight> getHighlights();

    void setHighlights(List<Highlight> highlightList);

    void incrementNumberOfHighlights();

    void decrementNumberOfHighlights();

    String getThumbnailUrl();

    @Override
    Video clone() throws CloneNotSupportedException;
}
