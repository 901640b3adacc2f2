package com.obsatro.malibu.gui.firsttimeuse;

/**
 * First Time Use slide configuration
 */
@SuppressWarnings("WeakerAccess")
public class FirstTimeUseConfig {
    /**
     * The provider arrays, the adapter's view array and the last-slide check all depend on this
     * count.
     */
    public static final int NUMBER_OF_SLIDES = 4;
}
