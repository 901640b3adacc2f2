package com.obsatro.fitui.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a duration in milliseconds as h:mm, or as m:ss when it is shorter than ten minutes.
 */
public class TimeFormat extends Format {

    /**
     * Java serialisation ID.
     */
    private static final long serialVersionUID = -3219714179903695667L;

    /**
     *
     * @param utcDate
     *            Duration in milliseconds.
     * @return formatted string
     */
    public String format(long utcDate) {
        return format(utcDate, new StringBuffer(), null).toString();
    }

    /**
     * Formats a duration in milliseconds to an h:mm string, or to m:ss below ten minutes.
     *
     * @param utcDate
     *            Duration in milliseconds.
     * @param toAppendTo
     *            {@inheritDoc}
     * @param pos
     *            optional FieldPosition instance, may be null
     * @return formatted string
     */
    public StringBuffer format(long utcDate, StringBuffer toAppendTo, FieldPosition pos) {
        // Integer division truncates, so milliseconds short of a full second are dropped.
        long timeSecs = utcDate / 1000;
        long hours = timeSecs / 3600;
        long timeSecsExcludingHours = timeSecs % 3600;
        long minutes = timeSecsExcludingHours / 60;
        long secondsExcludingMinutes = timeSecsExcludingHours % 60;

        long hourDigit;
        long minuteDigit;

        // Below ten minutes, minutes and seconds are shown: 545000 ms gives "9:05". From ten
        // minutes on, hours and minutes are shown: 600000 ms gives "0:10" and 3725000 ms gives
        // "1:02".
        if (hours == 0 && minutes < 10) {
            hourDigit = minutes;
            minuteDigit = secondsExcludingMinutes;
        } else {
            hourDigit = hours;
            minuteDigit = minutes;
        }

        toAppendTo.append(String.format("%d:%02d", hourDigit, minuteDigit));

        if (pos != null) {
            // The FieldPosition moves to one past its previous end, whatever was appended.
            pos.setBeginIndex(pos.getEndIndex());
            pos.setEndIndex(pos.getEndIndex() + 1);
        }
        return toAppendTo;
    }

    /** {@inheritDoc} */
    @Override
    public StringBuffer format(Object object, StringBuffer toAppendTo, FieldPosition pos) {
        // Only Long is accepted. An Integer or any other type throws
        // UnsupportedOperationException.
        if (object instanceof Long) {
            Long value = (Long) object;
            return format(value.longValue(), toAppendTo, pos);
        }
        throw new UnsupportedOperationException("Dont know how to format object:" + object.getClass().getCanonicalName());
    }

    /** {@inheritDoc} */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        throw new UnsupportedOperationException("Not Implemented yet!");
    }

}
