/*
 * Stand-in for the Fabric SDK (a crash and analytics service that no registry serves): the
 * members the app calls. It starts the kits it is given; nothing leaves the phone.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Holds the kits and starts them.
 */
public class Fabric {
    private final Kit[] mKits;

    private Fabric(Kit[] kits) {
        mKits = kits;
    }

    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.mKits) {
            kit.start();
        }
        return fabric;
    }

    /**
     * Builds a Fabric from its kits.
     */
    public static class Builder {
        private Kit[] mKits = new Kit[0];

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            mKits = kits;
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits);
        }
    }
}
