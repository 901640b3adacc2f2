/*
 * Stand-in for the Fabric SDK (a crash and analytics service that no registry serves): the
 * members the app calls. A kit is one part of the service, started by Fabric.with.
 */
package io.fabric.sdk.android;

/**
 * A part of the service (Crashlytics) that Fabric starts.
 */
public abstract class Kit {
    private boolean mStarted;

    void start() {
        mStarted = true;
    }

    protected boolean isStarted() {
        return mStarted;
    }
}
