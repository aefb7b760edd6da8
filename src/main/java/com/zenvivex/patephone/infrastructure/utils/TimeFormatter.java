package com.zenvivex.patephone.infrastructure.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeFormatter {

    // Parses duration in string format (HH:mm:ss.SSS) to timestamp in milliseconds
    private static final SimpleDateFormat FORMATTER_IN = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    // Formats timestamp in milliseconds to duration string (HH:mm:ss)
    private static final SimpleDateFormat FORMATTER_OUT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    static {
        // Both formatters use UTC so that a duration is not shifted by the device time zone.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        FORMATTER_IN.setTimeZone(tz);
        FORMATTER_OUT.setTimeZone(tz);
    }

    /**
     * Converts timestamp in milliseconds to string in format (HH:mm:ss)
     *
     * @param duration Duration in milliseconds
     * @return String formatted duration
     */
    public static String timestampToString(long duration) {
        // HH wraps at 24 hours. For example, 90,000,000 ms (25 h) formats as "01:00:00".
        Date time = new Date(duration);
        return FORMATTER_OUT.format(time);
    }

    /**
     * Converts string in format (HH:mm:ss.SSS) to timestamp in milliseconds
     *
     * @param time Duration as string, like 01:09:32.000
     * @return Duration in milliseconds, or 0 if the string cannot be parsed
     */
    public static long stringToTimeStamp(String time) {
        // "01:09:32.000" parses to 3600 + 540 + 32 = 4172 s, which is 4,172,000 ms.
        long timestamp;
        try {
            Date date = FORMATTER_IN.parse(time);
            timestamp = date.getTime();
        } catch (Exception e) {
            Logger.errorLog(TimeFormatter.class, "Error parsing duration");
            timestamp = 0;
        }
        return timestamp;
    }
}
