// Stand-in for the base module's cash-flow local-set check: whether an org assigns cash flow on its own side, its general-ledger parameter "cashflowlocalset" (t_bos_sysparam): true, or the date ("yyyy-MM-dd") from which vouchers booked on or after it are; unset means no.
package kd.fi.bd.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CashflowLocalSetUtil {
    private static final String GL_APP_ID = "83bfebc8000017ac";

    public static boolean isLocalSetEnabled(long orgId) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(GL_APP_ID, "10", orgId, 0L), "cashflowlocalset");
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value))
            || value != null && String.valueOf(value).matches("\\d{4}-\\d{2}-\\d{2}");
    }

    /** Whether a voucher of the org booked on the date is: the parameter true, or a date on or before it. */
    public static Boolean isLocalSet(long orgId, java.util.Date date) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(GL_APP_ID, "10", orgId, 0L), "cashflowlocalset");
        if (value != null && String.valueOf(value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return date != null && !date.before(java.sql.Date.valueOf(String.valueOf(value)));
        }
        return isLocalSetEnabled(orgId);
    }
}
