package com.gallero.dominar.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing side of the date support; parse(String, ParsePosition) returns null on failure instead
 * of throwing, while the single-argument overloads throw ParseException.
 */
public interface DateParser {

    /**
     * Parse a formatted date string.
     *
     * @return Parsed object
     * @throws ParseException
     *             Exception thrown on parse error
     */
    Date parse(String source) throws ParseException;

    /**
     * Parse a date/time string according to the layout pattern.
     *
     * @param source
     *            The date string to parse
     * @param pos
     *            The parse position
     * @return The parsed date or null
     */
    Date parse(String source, ParsePosition pos);

    /**
     * The layout pattern use by this parser object.
     */
    String getPattern();

    /**
     * The time zone used by this parser object.
     */
    TimeZone getTimeZone();

    /**
     * The locale used by this parser object.
     */
    Locale getLocale();

    /**
     * Parse a formatted date string.
     *
     * @return Parsed object
     * @throws ParseException
     *             Exception thrown on parse error
     */
    Object parseObject(String source) throws ParseException;

    /**
     * Parse a formatted date string.
     *
     * @return Parsed object
     */
    Object parseObject(String source, ParsePosition pos);

}
