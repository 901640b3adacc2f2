/*
 * Turns durations and dates into values for display. It builds a compact duration string with a
 * localized unit suffix and computes a whole-year difference through Joda-Time periods. It also
 * returns a section code that places a date relative to a reference date. The int constants are
 * the codes returned by getDateSectionType, which relies on getDay to turn a day difference into
 * the today, yesterday or other-day code.
 */
package com.obsatro.malibu.util;

import android.content.Context;

import com.obsatro.malibu.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Utility class containing methods to format time in various ways.
 */
public class TimeUtil {

    public static final int TODAY = 0;
    public static final int YESTERDAY = 1;
    public static final int OTHER_DAY = 2;
    public static final int MONTH = 3;
    public static final int MONTH_WITH_YEAR = 4;
    public static final int UNKNOWN_DATE = 5;

    /**
     * Splits the seconds into hours, minutes and seconds and shows only the two largest units. For
     * example, 3725 gives 1 hour, 2 minutes and 5 seconds and yields "1:02" plus the hours suffix,
     * dropping the seconds; 125 yields "2:05" plus the minutes suffix; 45 yields "45" plus the
     * seconds suffix.
     */
    public static String getFormattedDuration(Context context, long durationInSecond) {
        long hours = TimeUnit.SECONDS.toHours(durationInSecond);
        durationInSecond -= TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(durationInSecond);
        durationInSecond -= TimeUnit.MINUTES.toSeconds(minutes);
        long seconds = TimeUnit.SECONDS.toSeconds(durationInSecond);

        String formattedDuration;

        if (hours > 0) {
            formattedDuration = hours + ":" + String.format("%02d", minutes)
                    + context.getResources().getString(R.string.time_hours_short_presentation);
        } else if (minutes > 0) {
            formattedDuration = minutes + ":" + String.format("%02d", seconds)
                    + context.getResources().getString(R.string.time_minutes_short_presentation);
        } else {
            formattedDuration = Long.toString(seconds) + context.getResources()
                    .getString(R.string.time_seconds_short_presentation);
        }
        return formattedDuration;
    }

    public static int yearsBetween(long dateTimeInTimeMillisStartDate,
            long dateTimeInTimeMillisEndDate) {
        DateTime dateTimeStartDate = new DateTime(dateTimeInTimeMillisStartDate);
        DateTime dateTimeEndDate = new DateTime(dateTimeInTimeMillisEndDate);
        // The period runs from the end instant to the start instant, so the count is positive only
        // when the start is the later instant; only whole years are returned, and leftover months
        // and days are dropped.
        Period period = new Period(dateTimeEndDate, dateTimeStartDate);
        return period.getYears();
    }

    public static int getDateSectionType(Date date, Date currentDateTime) {
        // Calendar.getInstance uses the default time zone and locale, so day and year boundaries
        // follow the device settings.
        Calendar unknownDate = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        Calendar itemDate = Calendar.getInstance();

        // A date falling on this fixed day is treated as having no known date, and this is checked
        // before any comparison with the reference date.
        unknownDate.set(2015, 0, 1);
        itemDate.setTime(date);

        if (unknownDate.get(Calendar.DAY_OF_YEAR) == itemDate.get(Calendar.DAY_OF_YEAR)
                && unknownDate.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR)) {
            return UNKNOWN_DATE;
        }

        currentDate.setTime(currentDateTime);

        int currentDateDay = currentDate.get(Calendar.DAY_OF_YEAR);
        int dateItemDay = itemDate.get(Calendar.DAY_OF_YEAR);
        int diffDays = currentDateDay - dateItemDay;

        int currentDateYear = currentDate.get(Calendar.YEAR);
        int dateItemYear = itemDate.get(Calendar.YEAR);

        // Within the same year, a difference under seven days goes through getDay; for example,
        // reference day 100 and item day 98 give 2, which is OTHER_DAY. An item later than the
        // reference gives a negative difference, which also passes the seven-day test and yields
        // OTHER_DAY.
        if (currentDateYear == dateItemYear) {
            return diffDays < 7 ? getDay(diffDays) : MONTH;
        } else if (currentDateYear - dateItemYear == 1) {
            int itemDateDay = itemDate.get(Calendar.DAY_OF_MONTH);
            int currentDateDayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH);
            int lastDayOfLastYear = itemDate.getActualMaximum(Calendar.DAY_OF_MONTH);

            // Items from the last days of the previous year still count as recent days early in the new year
            if (itemDate.get(Calendar.MONTH) == Calendar.DECEMBER
                    && currentDate.get(Calendar.MONTH) == Calendar.JANUARY
                    && currentDateDayOfMonth < 7 && itemDateDay > lastDayOfLastYear - 7) {

                // Counts days across the new year. For example, today 3 January and item 30
                // December give 3 + (31 - 30) = 4, which is OTHER_DAY. Today 1 January and item 31
                // December give 1, which is YESTERDAY.
                int diffDayOfMonth = currentDateDayOfMonth + (lastDayOfLastYear - itemDateDay);
                return getDay(diffDayOfMonth);
            }
        }
        // Reached for items from the previous year outside the new-year window, for items two or
        // more years back, and for items dated in a later year than the reference.
        return MONTH_WITH_YEAR;
    }

    private static int getDay(int diffDays) {
        if (diffDays == 0) {
            return TimeUtil.TODAY;
        } else if (diffDays == 1) {
            return TimeUtil.YESTERDAY;
        }
        return TimeUtil.OTHER_DAY;
    }
}
