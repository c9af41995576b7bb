package com.callalin.nexonanalyticssdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Closeable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class NxUtils {
    /**
     * Times travel as text in this one format, in UTC and to the millisecond, so convertToLong and
     * convertToStringTime undo each other exactly.
     */
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * HTML escaping is off, so characters such as < > & = ' are written as they are, not as
     * unicode escapes.
     */
    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Whitespace-only text counts as content.
     */
    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static SimpleDateFormat timeFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Not lenient, so out-of-range fields are rejected rather than rolled over into the next
        // unit.
        format.setLenient(false);
        return format;
    }

    /**
     * Reads a time written by convertToStringTime; text in any other form gives 0.
     */
    static long convertToLong(String time) {
        try {
            return timeFormat().parse(time).getTime();
        } catch (ParseException e) {
            NxLogcat.e("convertToLong(), not a time : " + time);
            return 0;
        }
    }

    static String convertToStringTime(long time) {
        return timeFormat().format(new Date(time));
    }

    /**
     * Closes quietly; null is allowed.
     */
    static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Any exception from close is logged and swallowed, so cleanup never throws.
        try {
            closeable.close();
        } catch (Exception e) {
            NxLogcat.e("close(), " + e.getMessage());
        }
    }
}
