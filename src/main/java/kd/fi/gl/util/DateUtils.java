/*
 * Parses dates by pattern, counts calendar days between two dates, and reads the year of a date,
 * all in the default time zone.
 */
package kd.fi.gl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 按格式解析日期；文本不合格式时抛出 IllegalArgumentException
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            // Each call makes a new SimpleDateFormat, so no formatter is shared between threads.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The message of the thrown exception is the text that failed to parse, and the
            // ParseException is kept as the cause.
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * 两个日期相差的天数（按日期计，不计时刻）：end 在 begin 之后为正
     */
    public static long getDiffDays(Date begin, Date end) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        // Both dates become local dates first, so a begin at 23:00 and an end at 01:00 the next
        // day give 1, while two times on the same day give 0.
        return java.time.temporal.ChronoUnit.DAYS.between(begin.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate());
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
