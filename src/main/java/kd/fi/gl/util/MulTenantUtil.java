package kd.fi.gl.util;

import kd.fi.bd.util.BillParamUtil;

/**
 * 多租户：总账参数 fi.gl.multenant.open（是否启用多租户协同）与 fi.gl.multenant.main（当前是否主租户）
 */
public class MulTenantUtil {

    public static boolean isOpenMulTenant() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.multenant.open", false);
    }

    public static boolean isMainTenant() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.multenant.main", true);
    }
}
