package com.welnebex.digitalpublishingguide.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server writes every date as ISO-8601 in UTC, e.g. "2024-05-01T12:00:00Z". Strings in this
 * format also sort in date order.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // SimpleDateFormat is not thread-safe, so each call builds its own.
    private static SimpleDateFormat getServerFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Milliseconds since the epoch. A null or unreadable date counts as the epoch itself (0), so
     * it reads as long past.
     */
    public static long getDateMillis(String date) {
        if (date == null) {
            return 0L;
        }
        try {
            return getServerFormat().parse(date).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * date − now in milliseconds: positive while the date is in the future.
     */
    public static long getTimeDifference(String date) {
        return getDateMillis(date) - System.currentTimeMillis();
    }

    public static String getCurrentTimestamp() {
        return getServerFormat().format(new Date());
    }

    /**
     * The date in the device's locale and time zone, e.g. "May 1, 2024".
     */
    public static String formatDateToReadableFormat(String date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(getDateMillis(date)));
    }
}
