package com.obsatro.camera.api.model;

/**
 * A highlight (tag) in a video on the camera. Its file identifier is the id of its video.
 */
public interface Highlight extends CameraFile, Playable {

    /**
     * What made the highlight: a sensor peak, the camera button, the phone or the remote.
     */
    enum Type {
        TAG_ACCELERATION, TAG_DECELERATION, TAG_MAX_G_FORCE, TAG_MAX_HEART_RATE, TAG_MAX_ROTATION, TAG_MAX_SPEED,
        TAG_MAX_VERTICAL_SPEED, TAG_BUTTON, TAG_MOBILE, TAG_REMOTE, TAG_UNKNOWN;

        public String value() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    String getId();

    Video getVideo();

    void setVideo(Video video);

    Object getValue();

    void setValue(Object value);

    void setSensorDataCollection(SensorDataCollection sensorDataCollection);

    SensorDataCollection getSensorDataCollection();

    Type getHighlightType();

    float getStartSecs();

    void setStartSecs(float startSecs);

    float getEndSecs();

    void setDurationSecs(float duration);

    Float getDeliveredLengthSecs();

    Float getDeliveredOffsetSecs();

    float getHighlightPositionOffsetSecs();

    void setOffsetSecs(float offsetSecs);

    String getThumbnailUrl();
}
