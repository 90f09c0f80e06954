// Stand-in for the finance extension's string utilities: empty checks.
package kd.bos.ext.fi.util;

public class StringUtils {
    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    public static boolean isEmpty(CharSequence text) {
        return !isNotEmpty(text);
    }
}
