package com.gallero.dominar.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting side of the date support; the StringBuffer overloads append to the given buffer and
 * return it, so calls can be chained.
 */
public interface DatePrinter {

    /**
     * Format a date/time into the specific pattern using the supplied milliseconds.
     */
    String format(long millis);

    /**
     * Format a date/time into the specific pattern using the supplied date.
     */
    String format(Date date);

    /**
     * Format a date/time into the specific pattern using the supplied calendar.
     */
    String format(Calendar calendar);

    /**
     * Format a date/time into a specific pattern using the supplied milliseconds.
     */
    StringBuffer format(long millis, StringBuffer buf);

    /**
     * Format a date/time into a specific pattern using the supplied date.
     */
    StringBuffer format(Date date, StringBuffer buf);

    /**
     * Format a date/time into a specific pattern using the supplied calendar.
     */
    StringBuffer format(Calendar calendar, StringBuffer buf);

    /**
     * Describes the pattern used by this <code>DatePrinter</code>.
     */
    String getPattern();

    /**
     * Describes the time zone used by this <code>DatePrinter</code>.
     */
    TimeZone getTimeZone();

    /**
     * Describes the locale used by this <code>DatePrinter</code>.
     */
    Locale getLocale();

    /**
     * Formats a {@link Calendar}, {@link Long} or {@link Date} object.
     */
    StringBuffer format(Object obj, StringBuffer buf, FieldPosition fieldPosition);

}
