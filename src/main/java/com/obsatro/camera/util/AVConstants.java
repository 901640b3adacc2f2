/*
 * Constants naming the AAC audio MIME type and video file extension.
 */
package com.obsatro.camera.util;

public class AVConstants {

    public static final String AAC_MIME_TYPE = "audio/mp4a-latm";
    public static final String VIDEO_FILE_EXTENSION = ".mp4";

}
