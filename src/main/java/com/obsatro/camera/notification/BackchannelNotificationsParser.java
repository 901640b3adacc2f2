/*
 * Turns a raw notification string into a BackchannelNotification; Creator picks the implementation
 * from the camera API version.
 */
package com.obsatro.camera.notification;

import com.obsatro.camera.api.model.CameraApiVersion;
import com.obsatro.camera.api.notification.BackchannelNotification;
import com.obsatro.camera.api.v2.BackChannelNotificationParserV2;

import org.json.JSONException;

public interface  BackchannelNotificationsParser {

    static class Creator {

        public static BackchannelNotificationsParser newInstance(final CameraApiVersion apiVersion) {

            final BackchannelNotificationsParser parser;

            // Version "2" gives the V2 parser; every other version string returns null, so callers
            // must check for null before parsing.
            switch (apiVersion.getVersion()) {
                case "2":
                    parser = new BackChannelNotificationParserV2();
                    break;
                default:
                    parser = null;
                    break;
            }

            return parser;
        }

    }


    /**
     * Declared to throw JSONException, so callers must handle parse failures.
     */
    BackchannelNotification parse(String notification) throws JSONException;

}
