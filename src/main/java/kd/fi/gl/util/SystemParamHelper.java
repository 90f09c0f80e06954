package kd.fi.gl.util;

/**
 * 总账系统参数的取值
 */
public class SystemParamHelper {

    /**
     * 组织的布尔型总账参数，未设置时取默认值
     */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        Object value = GLUtil.getSystemParam(key, orgId);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }
}
