package com.obsatro.camera.api.v2;

import com.obsatro.camera.api.v1.BackchannelNotificationParserV1;

/**
 * Parses the back-channel messages of camera API version 2, which keeps the messages of
 * version 1.
 */
public class BackChannelNotificationParserV2 extends BackchannelNotificationParserV1 {
}
