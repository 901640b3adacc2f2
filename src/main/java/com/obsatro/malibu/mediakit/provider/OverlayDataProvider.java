/*
 * Supplies typed overlay values by timestamp in nanoseconds, along with minimum and maximum
 * values.
 */
package com.obsatro.malibu.mediakit.provider;

public interface OverlayDataProvider<T> {
  T getMaxValue();

  T getMinValue();

  T getValue(long timeStampNs);
}
