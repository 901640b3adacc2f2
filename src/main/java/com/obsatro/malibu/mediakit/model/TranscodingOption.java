/*
 * Enumerates each supported conversion as a pair of input and output VideoQuality values. The
 * basic and extended option lists draw from these constants, and DeviceTranscodingOptions orders
 * its stored list by their declaration order. Each of the five HD and FHD qualities maps to each
 * of the same five, giving 25 options. Two cinematic inputs are added that only go to FHD30.
 * WVGA30 appears in neither role.
 */
package com.obsatro.malibu.mediakit.model;

public enum TranscodingOption {
  /**
   * Names read input_TO_output. For example, HD30_TO_FHD60 takes 1280x720 at 30 fps to 1920x1080
   * at 60 fps, so the output may exceed the input in both size and frame rate.
   */
  HD30_TO_HD30(VideoQuality.HD30, VideoQuality.HD30),
  HD30_TO_HD60(VideoQuality.HD30, VideoQuality.HD60),
  HD30_TO_HD120(VideoQuality.HD30, VideoQuality.HD120),
  HD30_TO_FHD30(VideoQuality.HD30, VideoQuality.FHD30),
  HD30_TO_FHD60(VideoQuality.HD30, VideoQuality.FHD60),

  HD60_TO_HD60(VideoQuality.HD60, VideoQuality.HD60),
  HD60_TO_HD120(VideoQuality.HD60, VideoQuality.HD120),
  HD60_TO_HD30(VideoQuality.HD60, VideoQuality.HD30),
  HD60_TO_FHD60(VideoQuality.HD60, VideoQuality.FHD60),
  HD60_TO_FHD30(VideoQuality.HD60, VideoQuality.FHD30),

  HD120_TO_HD120(VideoQuality.HD120, VideoQuality.HD120),
  HD120_TO_HD60(VideoQuality.HD120, VideoQuality.HD60),
  HD120_TO_HD30(VideoQuality.HD120, VideoQuality.HD30),
  HD120_TO_FHD60(VideoQuality.HD120, VideoQuality.FHD60),
  HD120_TO_FHD30(VideoQuality.HD120, VideoQuality.FHD30),

  FHD30_TO_FHD30(VideoQuality.FHD30, VideoQuality.FHD30),
  FHD30_TO_FHD60(VideoQuality.FHD30, VideoQuality.FHD60),
  FHD30_TO_HD30(VideoQuality.FHD30, VideoQuality.HD30),
  FHD30_TO_HD60(VideoQuality.FHD30, VideoQuality.HD60),
  FHD30_TO_HD120(VideoQuality.FHD30, VideoQuality.HD120),

  FHD60_TO_FHD60(VideoQuality.FHD60, VideoQuality.FHD60),
  FHD60_TO_FHD30(VideoQuality.FHD60, VideoQuality.FHD30),
  FHD60_TO_HD60(VideoQuality.FHD60, VideoQuality.HD60),
  FHD60_TO_HD120(VideoQuality.FHD60, VideoQuality.HD120),
  FHD60_TO_HD30(VideoQuality.FHD60, VideoQuality.HD30),

  CINEMATIC_2_7K30_TO_FHD30(VideoQuality.CINEMATIC_2_7K30, VideoQuality.FHD30),
  CINEMATIC_4K15_TO_FHD30(VideoQuality.CINEMATIC_4K15, VideoQuality.FHD30),
  ;

  VideoQuality mInputVideoQuality;
  VideoQuality mOutputVideoQuality;

  TranscodingOption(VideoQuality inputVideoQuality, VideoQuality outputVideoQuality) {
    mInputVideoQuality = inputVideoQuality;
    mOutputVideoQuality = outputVideoQuality;
  }

  public VideoQuality getInputVideoQuality() {
    return mInputVideoQuality;
  }

  public VideoQuality getOutputVideoQuality() {
    return mOutputVideoQuality;
  }
}
