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
}
