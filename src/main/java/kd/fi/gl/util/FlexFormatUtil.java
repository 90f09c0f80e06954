/*
 * Holds the separator between dimension items in display text. It also swaps that separator,
 * together with any whitespace after it, for another one.
 */
package kd.fi.gl.util;

/**
 * 核算维度显示文本的格式：各维度项的“维度：值”之间以分号分隔
 */
public class FlexFormatUtil {

    /** 维度项之间的分隔符 */
    public static final String DISPLAY_VALUE_SEPARATOR = ";";

    private FlexFormatUtil() {
    }

    /**
     * 把显示文本中维度项之间的分隔符（及其后的空白）换为另一分隔符，如换行
     */
    public static String replaceDisplayValueSeparator(String displayValue, String separator) {
        if (displayValue == null) {
            return null;
        }
        // quoteReplacement makes a '$' or '\' in the new separator literal. For example, "a: 1;
        // b: 2" with "\n" gives "a: 1\nb: 2".
        return displayValue.replaceAll(DISPLAY_VALUE_SEPARATOR + "\\s*", java.util.regex.Matcher.quoteReplacement(separator));
    }
}
