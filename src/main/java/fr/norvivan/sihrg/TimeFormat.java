/*
 * Turns a millisecond count into a clock-style duration string.
 */
package fr.norvivan.sihrg;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormat {
    /** ms as "m:ss", or "h:mm:ss" from an hour on; "0:00" for 0 (and for a negative time). */
    public static String format(int ms) {
        // Whole seconds, rounded down; for example 3,725,000 ms is 3725 s, giving "1:02:05", and
        // 65,000 ms gives "1:05".
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
