/*
 * Wraps the camera's clock reading, which Gson parses from the date key into a Date.
 */
package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The camera's clock.
 */
public class CameraTime {

    @SerializedName("date")
    private Date mDate;

    public Date getDate() {
        return mDate;
    }
}
