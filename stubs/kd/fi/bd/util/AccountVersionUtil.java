// Stand-in for the base module's account-version utilities: the end date every current account version carries.
package kd.fi.bd.util;

import java.util.Calendar;
import java.util.Date;

public class AccountVersionUtil {
    /** 2999-12-31: the end date of the versions in force. */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
