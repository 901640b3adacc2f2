/*
 * Stand-in for Crashlytics (a crash reporting service that no registry serves): the members the
 * app calls.
 */
package com.crashlytics.android.core;

/**
 * The crash reporting core; a disabled core reports nothing.
 */
public class CrashlyticsCore {
    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Builds a core, enabled unless told otherwise.
     */
    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
