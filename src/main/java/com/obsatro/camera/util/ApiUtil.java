package com.obsatro.camera.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Video;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gson adapters for the camera's JSON: its dates, and the models that name their own class.
 */
public class ApiUtil {
    private static final String TAG = "ApiUtil";

    private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String[] SUPPORTED_DATE_FORMAT_PATTERNS = new String[] { DEFAULT_DATE_FORMAT_PATTERN,
        "MMM dd,yyyy HH:mm:ss", "EEE MMM dd HH:mm:ss yyyy", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH24:mm:ss",
        "EEE MMM dd HH:mm:ss ZZZ yyyy", "yyyy:MM:dd HH:mm:ss", };

    private static SimpleDateFormat createDateFormat(String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * Reads a date in any of the camera's formats, as UTC; a date in none of them reads as null.
     */
    public static class DateJsonDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            String text = json.getAsString();
            for (String pattern : SUPPORTED_DATE_FORMAT_PATTERNS) {
                try {
                    return createDateFormat(pattern).parse(text);
                } catch (ParseException | IllegalArgumentException e) {
                    // try the next format
                }
            }
            Logger.warning(TAG, "Unknown date format: " + text);
            return null;
        }
    }

    /**
     * Writes a date in the camera's default format, as UTC.
     */
    public static class DateJsonSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(createDateFormat(DEFAULT_DATE_FORMAT_PATTERN).format(src));
        }
    }

    /**
     * Reads the JSON as the class named in its type key.
     */
    private static <T> T deserializeNamedClass(JsonElement json, String typeKey, JsonDeserializationContext context) {
        try {
            Class<?> clazz = Class.forName(json.getAsJsonObject().get(typeKey).getAsString(), false,
                ApiUtil.class.getClassLoader());
            if (!Image.class.isAssignableFrom(clazz) && !Video.class.isAssignableFrom(clazz)
                && !Highlight.class.isAssignableFrom(clazz)) {
                Logger.warning(TAG, "Unexpected type: " + clazz.getName());
                return null;
            }
            return context.deserialize(json, clazz);
        } catch (ClassNotFoundException e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * Reads an image as the class named by its "IMAGE_TYPE".
     */
    public static class ImageJsonDeserializer implements JsonDeserializer<Image> {
        @Override
        public Image deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            return deserializeNamedClass(json, "IMAGE_TYPE", context);
        }
    }

    /**
     * Reads a video as the class named by its "class_type".
     */
    public static class VideoJsonDeserializer implements JsonDeserializer<Video> {
        @Override
        public Video deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            return deserializeNamedClass(json, "class_type", context);
        }
    }

    /**
     * Reads a highlight as the class named by its "class_type".
     */
    public static class HighlightJsonDeserializer implements JsonDeserializer<Highlight> {
        @Override
        public Highlight deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            return deserializeNamedClass(json, "class_type", context);
        }
    }
}
