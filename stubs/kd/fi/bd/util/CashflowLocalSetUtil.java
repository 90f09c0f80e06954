// Stand-in for the base module's cash-flow local-set check: whether an org assigns cash flow on its own side,
// its general-ledger parameter "cashflowlocalset" (t_bos_sysparam); unset means no.
package kd.fi.bd.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CashflowLocalSetUtil {
    private static final String GL_APP_ID = "83bfebc8000017ac";

    public static boolean isLocalSetEnabled(long orgId) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(GL_APP_ID, "10", orgId, 0L), "cashflowlocalset");
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }
}
