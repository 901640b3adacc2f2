package com.obsatro.camera.util;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Utils to help manipulate date and calendar object
 */
public class DateUtil {
    // Date with which we mark dateTime obj that we couldn't make meaningful date out of
    private static final DateTime UNKNOWN_DATE = new DateTime(2015, 1, 1, 0, 0);

    /**
     * Checks if the give dateTime is a valid one. You can safely assume that invalid dates are marked as
     * Jan, 1, 2015HH:MM
     *
     * @param dateTime date to be checked for validity
     * @return true if date is valid, i.e. other than something belonging to 2015 Jan 1st.
     */
    public static boolean isValidDate(DateTime dateTime) {
        // Days.daysBetween counts whole days, so any time within 24 hours either side of the
        // marker is invalid. For example, 2014-12-31 12:00 is 12 hours before it and gives 0.
        return Days.daysBetween(dateTime, UNKNOWN_DATE).getDays() != 0;
    }

    /**
     * Checks if two dates are on the same day ignoring time.
     * Checks for Era, Year and Day of year fields
     *
     * @param date1 first date
     * @param date2 second date
     * @return true if date are on the same day
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }

        // Both calendars use the default time zone, so two instants can share a day in one zone
        // and not in another.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        return calendar1 != null && calendar2 != null
               && calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
               && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
               && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar rolls over months and years, so Dec 31 plus 1 gives Jan 1 of the next year.
        // Negative days move back.
        cal.add(Calendar.DATE, days);

        return cal.getTime();
    }

}
