/*
 * Builds a Gson for camera API payloads: Date values go through ApiUtil's date adapters, and
 * Image, Video and Highlight objects go to a concrete v1 class when their type marker is missing
 * or names that class, otherwise to the ApiUtil parent deserializer. CameraApiVersion is parsed
 * plainly and wrapped so that a version of "2" reads as "1" unless "2" is listed as supported.
 * Each call to getDateHandlingGson builds a new Gson, and the nested deserializers keep no state
 * between calls.
 */
package com.obsatro.camera.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.obsatro.camera.api.model.CameraApiVersion;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Video;
import com.obsatro.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class CameraApiUtil {
    private static final String TAG = "CameraApiUtil";

    private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Date pattern strings, led by the default pattern, which expects a literal trailing Z rather
     * than a zone offset.
     */
    private static final String[] SUPPORTED_DATE_FORMAT_PATTERNS = new String[] { DEFAULT_DATE_FORMAT_PATTERN,
        "MMM dd,yyyy HH:mm:ss", "EEE MMM dd HH:mm:ss yyyy", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH24:mm:ss",
        DEFAULT_DATE_FORMAT_PATTERN, "EEE MMM dd HH:mm:ss ZZZ yyyy", "yyyy:MM:dd HH:mm:ss", };

    public static final Gson getDateHandlingGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        // Date gets a deserializer and a serializer registered as separate adapters, so both
        // reading and writing dates use ApiUtil's handling.
        gsonBuilder.registerTypeAdapter(Date.class, new ApiUtil.DateJsonDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new ApiUtil.DateJsonSerializer());
        gsonBuilder.registerTypeAdapter(Highlight.class, new HighlightJsonDeserializer());
        gsonBuilder.registerTypeAdapter(Video.class, new VideoJsonDeserializer());
        gsonBuilder.registerTypeAdapter(Image.class, new ImageJsonDeserializer());
        gsonBuilder.registerTypeAdapter(CameraApiVersion.class, new CameraApiVersionDeserializer());

        return gsonBuilder.create();
    }

    public static class CameraApiVersionDeserializer implements JsonDeserializer<CameraApiVersion> {
        public static final String V1 = "1";

        @Override
        public CameraApiVersion deserialize(final JsonElement json, final Type typeOfT,
                                            final JsonDeserializationContext context) throws JsonParseException {
            // A plain Gson is used instead of the context, because the context would route
            // CameraApiVersion back into this deserializer and recurse without end. The plain Gson
            // also has none of the adapters registered above.
            final CameraApiVersion cameraApiVersion = new Gson().fromJson(json, CameraApiVersion.class);
            return new CameraApiVersion() {
                // Reports version 2 as V1 when "2" is not among the supported versions
                @Override
                public String getVersion() {
                    // Example: version "2" with supported ["1"] gives "1", while supported
                    // ["1","2"] gives "2". Any other version is returned unchanged. The check runs
                    // against the parsed object on every call.
                    return cameraApiVersion.getVersion().equals("2")
                           && !cameraApiVersion.getSupportedVersions().contains("2") ? V1
                                                                                    : cameraApiVersion
                               .getVersion();
                }


                @Override
                public String getRevision() {
                    return cameraApiVersion.getRevision();
                }


                @Override
                public ArrayList<String> getSupportedVersions() {
                    return cameraApiVersion.getSupportedVersions();
                }
            };
        }

    }

    public static class ImageJsonDeserializer extends ApiUtil.ImageJsonDeserializer {
        @Override
        public Image deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
            String classType = null;

            // The input must be a JSON object, because getAsJsonObject throws
            // IllegalStateException otherwise. The IMAGE_TYPE test is a substring match, so both
            // "ImageV1" and a full class name ending in it select the v1 class. Any other value
            // leaves classType null and defers to the parent.
            if (!json.getAsJsonObject().has("IMAGE_TYPE")) {
                // Images without an "IMAGE_TYPE" field are treated as v1
                classType = "com.obsatro.camera.api.v1.ImageV1";
            }
            else if (json.getAsJsonObject().get("IMAGE_TYPE").getAsString().contains("ImageV1")) {
                classType = "com.obsatro.camera.api.v1.ImageV1";
            }

            Image result;
            if (classType != null) {
                try {
                    Class<?> clazz = Class.forName(classType);
                    // Deserializing as the concrete class does not come back into this adapter,
                    // because the adapter is registered for Image.class exactly.
                    result = context.deserialize(json, (Class<Image>) clazz);
                }
                catch (final ClassNotFoundException e) {
                    // A class that cannot be loaded is logged, and the method returns null for
                    // that element rather than throwing.
                    Logger.exception(e);
                    result = null;
                }
            }
            else {
                // For unrecognised markers, the ApiUtil parent receives the original element, type
                // and context.
                result = super.deserialize(json, typeOfT, context);
            }
            return result;
        }
    }

    public static class VideoJsonDeserializer extends ApiUtil.VideoJsonDeserializer {
        @Override
        public Video deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
            String classType = null;

            // Same scheme as images, but keyed on "class_type": a missing key or a value
            // containing "VideoV1" selects the v1 class, and anything else goes to the parent.
            if (!json.getAsJsonObject().has("class_type")) {
                // Videos without a "class_type" field are treated as v1
                classType = "com.obsatro.camera.api.v1.VideoV1";
            }
            else if (json.getAsJsonObject().get("class_type").getAsString().contains("VideoV1")) {
                classType = "com.obsatro.camera.api.v1.VideoV1";
            }

            Video result;
            if (classType != null) {
                try {
                    Class<?> clazz = Class.forName(classType);
                    result = context.deserialize(json, (Class<Highlight>) clazz);
                }
                catch (final ClassNotFoundException e) {
                    Logger.exception(e);
                    result = null;
                }
            }
            else {
                result = super.deserialize(json, typeOfT, context);
            }
            return result;
        }
    }

    public static class HighlightJsonDeserializer extends ApiUtil.HighlightJsonDeserializer {
        @Override
        public Highlight deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
            String classType = null;

            // A missing "class_type", or one containing "HighlightV1", selects the v1 highlight
            // class. Other values fall through to the parent deserializer below.
            if (!json.getAsJsonObject().has("class_type")) {
                // Highlights without a "class_type" field are treated as v1
                classType = "com.obsatro.camera.api.v1.HighlightV1";
            }
            else if (json.getAsJsonObject().get("class_type").getAsString().contains("HighlightV1")) {
                classType = "com.obsatro.camera.api.v1.HighlightV1";
            }

            Highlight result;
            if (classType != null) {
                try {
                    Class<?> clazz = Class.forName(classType);
                    result = context.deserialize(json, (Class<Highlight>) clazz);
                }
                catch (final ClassNotFoundException e) {
                    Logger.exception(e);
                    result = null;
                }
            }
            else {
                result = super.deserialize(json, typeOfT, context);
            }
            return result;
        }
    }


}
