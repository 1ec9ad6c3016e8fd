/*
 * Splits a millisecond count into whole hours, minutes and seconds, dropping fractions of a
 * second.
 */
package com.mivorio.dev341420.app412749;

import java.util.Locale;

/**
 * Formats a track time in ms as m:ss, or h:mm:ss from one hour. Zero and negative (unknown)
 * times show as 0:00.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format(int ms)
    {
        if (ms <= 0)
        {
            return "0:00";
        }
        // For example, 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s, so the result is
        // "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
