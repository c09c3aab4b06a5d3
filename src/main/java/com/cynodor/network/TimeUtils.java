/*
 * Parses the server's timestamps into a draw's remaining milliseconds, then splits a count into
 * zero-padded clock parts for display.
 */
package com.cynodor.network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Countdowns of the draws. Server times read "yyyy-MM-dd HH:mm:ss".
 */
public class TimeUtils {

    /** Milliseconds from startTime to endTime, e.g. the server's system_time to a draw's end_time; 0 if either doesn't parse. */
    public static long millisBetween(String startTime, String endTime) {
        // A new formatter on each call means no SimpleDateFormat instance is ever shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            // An endTime before startTime gives a negative result, which toHmsParts then shows as
            // zeros.
            return format.parse(endTime).getTime() - format.parse(startTime).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** {hours, minutes, seconds}, two digits each, e.g. 3723000 gives {"01", "02", "03"}; nothing left gives zeros. */
    public static String[] toHmsParts(long remainMillis) {
        // Hours don't wrap at 24, and %02d is only a minimum width, so 100 hours shows as "100".
        long seconds = Math.max(remainMillis, 0) / 1000;
        return new String[]{
                String.format(Locale.CHINA, "%02d", seconds / 3600),
                String.format(Locale.CHINA, "%02d", seconds / 60 % 60),
                String.format(Locale.CHINA, "%02d", seconds % 60)};
    }
}
