package kd.fi.gl.common;

import java.util.Arrays;
import java.util.List;

/**
 * 总账自定义的日期比较方式（本期、上期、本年等），标识以 "gl_" 开头
 */
public class CustomCompare {

    private static final List<String> PREFIXES = Arrays.asList("gl_");

    public static boolean isCustomCompare(String compareTypeId) {
        return compareTypeId != null && PREFIXES.stream().anyMatch(compareTypeId::startsWith);
    }
}
