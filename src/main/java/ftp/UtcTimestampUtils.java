/*
 * Converts epoch milliseconds to and from 14-digit UTC strings in yyyyMMddHHmmss form, and sleeps
 * without surfacing interrupts.
 */
package ftp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class UtcTimestampUtils {

    /**
     * A new formatter per call means no SimpleDateFormat instance is shared between threads.
     */
    private static SimpleDateFormat newUtcFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    public static String formatTimestamp(long timestamp) {
        return newUtcFormat().format(new Date(timestamp));
    }

    public static Date parseTimestamp(String timeStr) throws ParseException {
        return newUtcFormat().parse(timeStr);
    }

    public static void sleepQuietly(long ms) {
        try {
            // An interrupt ends the sleep early and is swallowed, leaving the thread's interrupt
            // flag cleared.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
