// Stand-in for the finance extension's string helper: emptiness of a text.
package kd.bos.ext.fi.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
