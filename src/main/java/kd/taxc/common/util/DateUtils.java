/*
 * Turns dates into strings: a plain yyyy-MM-dd form, and the first or last day of the date's month
 * in a pattern the caller gives, with both month ends going through one helper.
 */
package kd.taxc.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return dayOfMonthStr(date, false, pattern);
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return dayOfMonthStr(date, true, pattern);
    }

    /**
     * Keeps year, month and time of day and replaces only the day, using the month's real length
     * in the default time zone: 2024-02-10 gives 2024-02-29 as last and 2024-02-01 as first.
     */
    private static String dayOfMonthStr(Date date, boolean last, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }
}
