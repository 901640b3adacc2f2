/*
 * Holds one slide's title, message and video URI, set once in the constructor with no setters.
 * Equality compares all three fields, with the URI compared by its string form and null equal only
 * to null.
 */
package com.obsatro.malibu.gui.firsttimeuse;

import android.net.Uri;

import com.google.common.base.Objects;

/**
 * Represents a FirstTimeUse item.
 */
@SuppressWarnings("WeakerAccess")
public class FirstTimeUseItem {
    private String mTitle;
    private String mMessage;
    private Uri mVideoUri;

    public FirstTimeUseItem(String title, String message,
                            Uri videoUri) {
        mTitle = title;
        mMessage = message;
        mVideoUri = videoUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public Uri getVideoPath() {
        return mVideoUri;
    }

    @Override
    public boolean equals(Object o) {
        boolean retVal = false;
        if (o instanceof FirstTimeUseItem) {
            FirstTimeUseItem other = (FirstTimeUseItem) o;
            // Turning both URIs into strings lets the null-aware helper compare them, so two null
            // URIs count as equal.
            String thisVideoPathString = (mVideoUri != null) ? mVideoUri.toString() : null;
            String otherVideoPathString = (other.getVideoPath() != null) ? other.getVideoPath().toString() : null;
            retVal = isStringEqual(this.mTitle, other.getTitle()) &&
                    isStringEqual(this.mMessage, other.getMessage()) &&
                    isStringEqual(thisVideoPathString, otherVideoPathString);
        }

        return retVal;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hashCode(mTitle, mMessage, mVideoUri);
    }

    /**
     * When both strings are non-null, compares their contents; otherwise returns true only when
     * both are null. For example, (null, "a") gives false.
     */
    private static boolean isStringEqual(String string, String other) {
        if (string != null && other != null) {
            return string.equals(other);
        } else {
            return string == null && other == null;
        }
    }
}
