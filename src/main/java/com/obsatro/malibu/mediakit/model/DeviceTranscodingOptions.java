/*
 * Records the transcoding options a device supports, together with the build fingerprint in force
 * when they were recorded. Gson field names are attached for serialization. A caller can use
 * isSameAsCurrentDeviceBuild to tell whether a stored record still matches the running build.
 */
package com.obsatro.malibu.mediakit.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class DeviceTranscodingOptions implements TranscodingOptions {
  @SerializedName("android_build")
  private String mAndroidBuild;
  @SerializedName("transcoding_options")
  private ArrayList<TranscodingOption> mDeviceTranscodingOptions = new ArrayList<>();

  public DeviceTranscodingOptions(ArrayList<TranscodingOption> deviceTranscodingOptions) {
    mAndroidBuild = Build.FINGERPRINT;

    if (deviceTranscodingOptions != null) {
      // The loop walks the enum rather than the argument. So the stored list follows enum
      // declaration order and holds each option at most once: [FHD30_TO_FHD30, HD30_TO_HD30,
      // HD30_TO_HD30] becomes [HD30_TO_HD30, FHD30_TO_FHD30]. A null argument leaves the list
      // empty.
      for (TranscodingOption transcodingOption : TranscodingOption.values()) {
        if (deviceTranscodingOptions.contains(transcodingOption)) {
          mDeviceTranscodingOptions.add(transcodingOption);
        }
      }
    }
  }

  /**
   * A null stored fingerprint yields false instead of throwing.
   */
  public boolean isSameAsCurrentDeviceBuild() {
    return mAndroidBuild != null && mAndroidBuild.equals(Build.FINGERPRINT);
  }

  @Override
  public ArrayList<TranscodingOption> getTranscodingOptions() {
    return mDeviceTranscodingOptions;
  }
}
