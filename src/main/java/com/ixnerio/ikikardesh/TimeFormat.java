/*
 * Formats a millisecond time for the player's clock, truncating to whole seconds.
 */
package com.ixnerio.ikikardesh;

import java.util.Locale;

/**
 * Formats a time in ms as "m:ss", or "h:mm:ss" from one hour up.
 */
public class TimeFormat {

    public static String format(int millis) {
        // Negative input counts as 0; 3725000 ms is 3725 s and gives 1:02:05, while 6000 ms gives
        // 0:06.
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
