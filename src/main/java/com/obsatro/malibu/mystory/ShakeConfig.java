/*
 * Holds the shake duration and date range, defaulting to sixty seconds and AUTOMATIC, and converts
 * them to and from JSON with Gson. The @JsonAdapter annotation routes both fromString and toString
 * through ShakeConfigAdapter. That adapter stores each enum by its constant name under "duration"
 * and "dateRange". Reading fills a freshly built config, so a missing key keeps its default and
 * unknown keys are skipped. An unrecognised constant name is logged and replaced by the default.
 */
package com.obsatro.malibu.mystory;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.obsatro.logger.Logger;

import java.io.IOException;

@JsonAdapter(ShakeConfig.ShakeConfigAdapter.class)
public class ShakeConfig {

    @NonNull
    private Duration mDuration = Duration.SIXTY_SECS;
    @NonNull
    private DateRange mDateRange = DateRange.AUTOMATIC;

    public void setDuration(final Duration duration) {
        mDuration = duration;
    }

    public Duration getDuration() {
        return mDuration;
    }

    public void setDateRange(final DateRange dateRange) {
        mDateRange = dateRange;
    }

    public DateRange getDateRange() {
        return mDateRange;
    }

    /**
     * Gson returns null, not a default config, when the string is null or empty.
     */
    public static ShakeConfig fromString(final String jsonString) {
        return new Gson().fromJson(jsonString, ShakeConfig.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    static class ShakeConfigAdapter extends TypeAdapter<ShakeConfig> {
        private static final String KEY_DURATION = "duration";
        private static final String KEY_DATE_RANGE = "dateRange";

        @Override
        public void write(final JsonWriter jsonWriter, final ShakeConfig shakeConfig) throws IOException {
            jsonWriter.beginObject();
            // name() writes the constant name rather than the seconds, for example "THIRTY_SECS"
            // rather than 30, because read looks values up with valueOf. Renaming a constant makes
            // previously stored strings fall back to the default.
            jsonWriter.name(KEY_DURATION).value(shakeConfig.getDuration().name());
            jsonWriter.name(KEY_DATE_RANGE).value(shakeConfig.getDateRange().name());
            jsonWriter.endObject();
        }

        @Override
        public ShakeConfig read(final JsonReader jsonReader) throws IOException {
            final ShakeConfig config = new ShakeConfig();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                final String name = jsonReader.nextName();
                if (name.equals(KEY_DURATION)) {
                    Duration duration;
                    try {
                        // Trying to get enum by its name (THIRTY_SECS p.e)
                        duration = Duration.valueOf(jsonReader.nextString());
                    } catch (final IllegalArgumentException e) {
                        // A name with no matching constant, such as "NINETY_SECS", makes valueOf
                        // throw. The value becomes SIXTY_SECS, the same as the field default.
                        Logger.exception(e);
                        duration = Duration.SIXTY_SECS;
                    }

                    config.setDuration(duration);
                } else if (name.equals(KEY_DATE_RANGE)) {
                    DateRange dateRange;
                    try {
                        dateRange = DateRange.valueOf(jsonReader.nextString());
                    } catch (final IllegalArgumentException e) {
                        Logger.exception(e);
                        dateRange = DateRange.AUTOMATIC;
                    }
                    config.setDateRange(dateRange);
                } else {
                    // Consuming the value of an unknown key keeps the reader positioned on the
                    // next name. Without it, the next nextName call would fail.
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            return config;
        }
    }

    public enum Duration {
        FIFTEEN_SECS(15), THIRTY_SECS(30), SIXTY_SECS(60), HUNDRED_TWENTY_SECS(120);

        int mSeconds;

        Duration(final int seconds) {
            mSeconds = seconds;
        }

        public int seconds() {
            return mSeconds;
        }
    }

    public enum DateRange {
        /**
         * days() returns these raw ints. AUTOMATIC uses -1 and ALL_HIGHLIGHTS uses
         * Integer.MAX_VALUE, so callers must treat them apart from real day counts.
         */
        TODAY(0), YESTERDAY(1), LAST_THREE_DAYS(2), ALL_HIGHLIGHTS(Integer.MAX_VALUE), AUTOMATIC(-1);

        int mDays;

        DateRange(final int days) {
            mDays = days;
        }

        public int days() {
            return mDays;
        }
    }
}
