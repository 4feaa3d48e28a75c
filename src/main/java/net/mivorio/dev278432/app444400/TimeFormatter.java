/*
 * Turns milliseconds into a clock string by truncating to whole seconds, e.g. 1999 gives "0:01".
 */
package net.mivorio.dev278432.app444400;

import java.util.Locale;

/**
 * Formats a playback position for the time text of the station screens.
 */
public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on. Example: 75000 gives "1:15", 3725000 gives "1:02:05".
     */
    public static String format(int positionMs) {
        int seconds = positionMs / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale. The longest short form is
            // 3599999 ms, giving "59:59".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
