/*
 * Parses a date with a fresh US-locale SimpleDateFormat on each call, so English day and month
 * names parse on any device and no formatter is shared across threads.
 */
package com.ValraDex.modakeraMp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of feed episodes (RSS pubDate, RFC 822). */
public class DateParser {

    /** Returns null when the text is not such a date. */
    public static Date parse(final String text) {
        try {
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
