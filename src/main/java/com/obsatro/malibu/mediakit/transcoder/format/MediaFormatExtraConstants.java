/*
 * MIME types and a rotation key, kept as shared strings so codec and format setup use the same
 * names.
 */
package com.obsatro.malibu.mediakit.transcoder.format;

public class MediaFormatExtraConstants {
	public static final String MIMETYPE_VIDEO_AVC = "video/avc";
	public static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";

	public static final String KEY_ROTATION_DEGREES = "rotation-degrees";
}
