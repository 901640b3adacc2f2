package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The camera's REST API version, its revision and every version it supports, as the unversioned
 * version call answers them.
 */
public class CameraApiVersion {

    @SerializedName("version")
    private String mVersion;
    @SerializedName("revision")
    private String mRevision;
    @SerializedName("supported_versions")
    private ArrayList<String> mSupportedVersions = new ArrayList<>();

    public String getVersion() {
        return mVersion;
    }

    public String getRevision() {
        return mRevision;
    }

    public ArrayList<String> getSupportedVersions() {
        return mSupportedVersions;
    }
}
