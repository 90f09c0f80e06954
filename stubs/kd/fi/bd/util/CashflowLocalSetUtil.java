// Stand-in for the base module's cash-flow local setting: an org's vouchers booked on or after the date of its GL system parameter cflocalsetdate ("yyyy-MM-dd", table t_bos_sysparam) take cash-flow items on their cash lines.
package kd.fi.bd.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CashflowLocalSetUtil {
    public static Boolean isLocalSet(long orgId, Date date) {
        Object start = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("83bfebc8000017ac", "10", orgId, 0L), "cflocalsetdate");
        if (start == null || date == null) {
            return Boolean.FALSE;
        }
        try {
            return !date.before(new SimpleDateFormat("yyyy-MM-dd").parse(start.toString()));
        } catch (ParseException e) {
            throw new IllegalArgumentException("cflocalsetdate " + start, e);
        }
    }
}
