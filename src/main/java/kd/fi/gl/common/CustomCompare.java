/*
 * Tells list-filter comparison ids registered with the gl_ prefix apart from platform ones; a null
 * id is never custom.
 */
package kd.fi.gl.common;

/**
 * 总账自定义的列表过滤比较符：id 以 "gl_" 开头登记，与平台自带的比较符区分
 */
public class CustomCompare {

    private static final String PREFIX = "gl_";

    /**
     * 是否总账自定义的比较符
     */
    public static boolean isCustomCompare(String compareTypeId) {
        return compareTypeId != null && compareTypeId.startsWith(PREFIX);
    }
}
