// Stand-in for the platform's string helper: blank texts.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
