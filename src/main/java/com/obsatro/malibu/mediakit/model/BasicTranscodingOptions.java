/*
 * Supplies a fixed list of six transcoding options, all with HD30 or HD60 input. The list is
 * filled once in the constructor. The getter returns that same list, not a copy, so any change
 * made through it stays in this instance.
 */
package com.obsatro.malibu.mediakit.model;

import java.util.ArrayList;

public final class BasicTranscodingOptions implements TranscodingOptions {
  private static final int NUMBER_OF_TRANSCODING_OPTIONS = 6;

  final private ArrayList<TranscodingOption> mTranscodingOptions =
      new ArrayList<>(NUMBER_OF_TRANSCODING_OPTIONS);

  /**
   * The list comes back in this order: HD60 inputs first, then HD30 inputs, and each input goes to
   * FHD30, then HD60, then HD30.
   */
  public BasicTranscodingOptions() {
    mTranscodingOptions.add(TranscodingOption.HD60_TO_FHD30);
    mTranscodingOptions.add(TranscodingOption.HD60_TO_HD60);
    mTranscodingOptions.add(TranscodingOption.HD60_TO_HD30);
    mTranscodingOptions.add(TranscodingOption.HD30_TO_FHD30);
    mTranscodingOptions.add(TranscodingOption.HD30_TO_HD60);
    mTranscodingOptions.add(TranscodingOption.HD30_TO_HD30);
  }

  @Override
  public ArrayList<TranscodingOption> getTranscodingOptions() {
    return mTranscodingOptions;
  }
}
