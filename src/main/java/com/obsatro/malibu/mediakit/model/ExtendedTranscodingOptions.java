/*
 * Supplies a fixed list of 21 transcoding options that complements the six in
 * BasicTranscodingOptions. The two lists share no option, and together they cover all 27
 * TranscodingOption constants. The getter returns the live list filled in the constructor.
 */
package com.obsatro.malibu.mediakit.model;

import java.util.ArrayList;

public final class ExtendedTranscodingOptions implements TranscodingOptions {
  /**
   * 21 is exactly the number of adds in the constructor, so the list never needs to grow past its
   * initial capacity.
   */
  private static final int NUMBER_OF_TRANSCODING_OPTIONS = 21;

  final private ArrayList<TranscodingOption> mTranscodingOptions =
      new ArrayList<>(NUMBER_OF_TRANSCODING_OPTIONS);

  /**
   * Options are grouped by input quality, from FHD60 down to HD30, then the two cinematic inputs.
   * For HD60 and HD30 inputs, only the FHD60 and HD120 targets appear here, because their other
   * three targets are in the basic set.
   */
  public ExtendedTranscodingOptions() {
    mTranscodingOptions.add(TranscodingOption.FHD60_TO_FHD60);
    mTranscodingOptions.add(TranscodingOption.FHD60_TO_FHD30);
    mTranscodingOptions.add(TranscodingOption.FHD60_TO_HD120);
    mTranscodingOptions.add(TranscodingOption.FHD60_TO_HD60);
    mTranscodingOptions.add(TranscodingOption.FHD60_TO_HD30);
    mTranscodingOptions.add(TranscodingOption.FHD30_TO_FHD60);
    mTranscodingOptions.add(TranscodingOption.FHD30_TO_FHD30);
    mTranscodingOptions.add(TranscodingOption.FHD30_TO_HD120);
    mTranscodingOptions.add(TranscodingOption.FHD30_TO_HD60);
    mTranscodingOptions.add(TranscodingOption.FHD30_TO_HD30);
    mTranscodingOptions.add(TranscodingOption.HD120_TO_FHD60);
    mTranscodingOptions.add(TranscodingOption.HD120_TO_FHD30);
    mTranscodingOptions.add(TranscodingOption.HD120_TO_HD120);
    mTranscodingOptions.add(TranscodingOption.HD120_TO_HD60);
    mTranscodingOptions.add(TranscodingOption.HD120_TO_HD30);
    mTranscodingOptions.add(TranscodingOption.HD60_TO_FHD60);
    mTranscodingOptions.add(TranscodingOption.HD60_TO_HD120);
    mTranscodingOptions.add(TranscodingOption.HD30_TO_FHD60);
    mTranscodingOptions.add(TranscodingOption.HD30_TO_HD120);
    mTranscodingOptions.add(TranscodingOption.CINEMATIC_2_7K30_TO_FHD30);
    mTranscodingOptions.add(TranscodingOption.CINEMATIC_4K15_TO_FHD30);
  }

  @Override
  public ArrayList<TranscodingOption> getTranscodingOptions() {
    return mTranscodingOptions;
  }
}
