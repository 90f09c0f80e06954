/*
 * Reads an organization's GL system parameter as a boolean. A null organization or an unset value
 * gives the default, and any text other than "true" in any case gives false.
 */
package kd.fi.gl.util;

/**
 * 组织的总账系统参数取值
 */
public class SystemParamHelper {

    /**
     * 布尔参数，未设时为默认值
     */
    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        Object value = orgId == null ? null : GLUtil.getSystemParam(key, orgId);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
