/*
 * Parses year-month-day text into a Date.
 */
package kd.fi.gl.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期的文本格式
 */
public class DateFormatter {

    /**
     * 按“年-月-日”解析文本开头的日期（其后的时间等文字不看），不是这种格式时为 null
     */
    public static Date yearMonthDayParse(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing rejects an out-of-range day such as 30 in February instead of rolling
            // it over; text after the date is ignored, and null text throws NullPointerException
            // rather than returning null.
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
