package kr.co.callalin.mdev.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts: reformatting and shifting them (without any time zone of their own), and today's.
 * A text that does not parse comes back unchanged.
 */
public class NXDateUtil {

    /**
     * A null or unparseable date comes back as given, so a null date gives null.
     */
    public static String formattedDate(String date, String fromFormat, String toFormat) {
        try {
            return format(parse(date, fromFormat), toFormat);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The date moved by the given hours, e.g. 20240101230000 by 9 is 20240102080000.
     */
    public static String changeHour(String date, String format, int hours) {
        try {
            // Parsing, shifting and formatting all happen in UTC, so there is no daylight-saving
            // jump. The hour moves by exactly hours, and negative values move it back.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(parse(date, format));
            calendar.add(Calendar.HOUR_OF_DAY, hours);
            return format(calendar.getTime(), format);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Today in the device's time zone.
     */
    public static String getTodayDateString(String format) {
        // Unlike the other methods, this one uses the device's time zone.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    private static Date parse(String date, String format) throws ParseException {
        if (date == null) {
            throw new ParseException("no date", 0);
        }
        return utc(format).parse(date);
    }

    private static String format(Date date, String format) {
        return utc(format).format(date);
    }

    private static SimpleDateFormat utc(String format) {
        // Locale.US keeps digits and names the same whatever the device locale is. A new formatter
        // is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With non-lenient parsing, an out-of-range field such as month 13 fails and the text
        // comes back unchanged, rather than rolling over.
        dateFormat.setLenient(false);
        return dateFormat;
    }
}
