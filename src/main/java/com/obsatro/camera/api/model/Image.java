package com.obsatro.camera.api.model;

/**
 * A photo on the camera. Its path tells burst (/dir/dir/I123....JPG) and continuous
 * (/dir/dir/C123....JPG) photos from single ones.
 */
public interface Image extends CameraFile {

    /**
     * The photo mode. The values are the CameraFile types of a single photo, a burst session and a
     * continuous session, which the library's filters use as keys.
     */
    enum Mode {
        SINGLE("1"), BURST("3"), CONTINUOUS("4"), UNKNOWN("0");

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

    String getPath();

    String getThumbnailUrl();
}
