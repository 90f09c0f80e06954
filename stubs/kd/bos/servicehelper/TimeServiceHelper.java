// Stand-in for the platform's server-time service: the current time, dates in the default date format (yyyy-MM-dd).
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The time zone of the current user (the stand-in's users work in the system's zone). */
    public static kd.bos.service.KDTimeZone getUserTimeZone() {
        return new kd.bos.service.KDTimeZone(java.util.TimeZone.getDefault());
    }

    /** The time zone of the system. */
    public static kd.bos.service.KDTimeZone getSysTimeZone() {
        return new kd.bos.service.KDTimeZone(java.util.TimeZone.getDefault());
    }
}
