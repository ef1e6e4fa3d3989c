package kd.taxc.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return dayOfMonthStr(date, 1, pattern);
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return dayOfMonthStr(date, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), pattern);
    }

    private static String dayOfMonthStr(Date date, int day, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }
}
