/*
 * Describes each video format by pixel width, pixel height and frame rate, and can map such a
 * triple back to its constant.
 */
package com.obsatro.malibu.mediakit.model;

public enum VideoQuality {
  CINEMATIC_2_7K30(2740, 1524, 30),
  FHD60(1920, 1080, 60),
  FHD30(1920, 1080, 30),
  HD120(1280, 720, 120),
  HD60(1280, 720, 60),
  HD30(1280, 720, 30),
  WVGA30(853, 480, 30),
  CINEMATIC_4K15(3840, 2160, 15),
  ;

  int mWidthPx;
  int mHeightPx;
  int mFramesPerSecond;

  VideoQuality(int widthPx, int heightPx, int framesPerSecond) {
    mWidthPx = widthPx;
    mHeightPx = heightPx;
    mFramesPerSecond = framesPerSecond;
  }

  public int getFramesPerSecond() {
    return mFramesPerSecond;
  }

  public int getWidth() {
    return mWidthPx;
  }

  public int getHeight() {
    return mHeightPx;
  }

  /**
   * Scans the constants in declaration order and returns the first exact match on all three
   * values, or null when none matches. For example, (1280, 720, 60) gives HD60 while (1280, 720,
   * 24) gives null, so callers must handle null.
   */
  public static VideoQuality getVideoQuality(int widthPx, int heightPx, int framesPerSecond) {
    for (VideoQuality videoQuality : VideoQuality.values()) {
      if (videoQuality.mWidthPx == widthPx &&
          videoQuality.mHeightPx == heightPx &&
          videoQuality.mFramesPerSecond == framesPerSecond) {
        return videoQuality;
      }
    }
    return null;
  }
}
