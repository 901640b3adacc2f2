/*
 * Stand-in for Answers (an analytics service that no registry serves): the members the app calls.
 * Each event is written to the log under the tag "Answers"; nothing leaves the phone.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Receives the app's analytics events.
 */
public class Answers {
    public static final String TAG = "Answers";

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
