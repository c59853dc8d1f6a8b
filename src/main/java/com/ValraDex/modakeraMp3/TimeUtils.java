/*
 * Turns an int of milliseconds into clock text, dropping the leftover milliseconds.
 */
package com.ValraDex.modakeraMp3;

import java.util.Locale;

/** Formats play times for the screens. */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; for example 75000 gives "1:15". */
    public static String formatMillis(final int millis) {
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
