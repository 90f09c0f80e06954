// Stand-in for the platform's string utilities.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static String substringBefore(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(text, separator);
    }

    public static String substringAfterLast(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(text, separator);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(String[] items, String separator) {
        return String.join(separator, items);
    }

    public static String join(Object[] items, String separator) {
        return java.util.Arrays.stream(items).map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
    }
}
