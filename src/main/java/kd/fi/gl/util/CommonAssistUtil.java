package kd.fi.gl.util;

/**
 * 公共维度工具
 */
public class CommonAssistUtil {

    private static final String COMASSIST = "comassist";

    /**
     * 第 index 个公共维度的字段名（从 1 开始）：comassist1、comassist2……
     */
    public static String getComassistField(int index) {
        return COMASSIST + index;
    }
}
