/*
 * Turns a map of log parameters into one bounded string, such as "k1=a,k2=1|2|3", so that large
 * values cannot flood a log line. truncatedToLog walks the map entries and passes each value to
 * truncatedToString. That method sends collections to collectionToString, arrays to arrayToString
 * and everything else to truncate. Multi-valued parameters keep at most MULTI_MAX_SIZE elements
 * joined by "|", plus a marker giving the ignored count. Every text piece except primitive array
 * elements is capped at TRUNCATED_LENGTH characters. All members are static and hold no state.
 */
package kd.fi.gl.formplugin.voucher.list.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LogUtil {

    /**
     * Maximum export string length
     */
    private static final int TRUNCATED_LENGTH = 500;
    /**
     * maximum array(collection) size to export
     */
    private static final int MULTI_MAX_SIZE = 50;

    /**
     * Return map as a string that is friendly to log
     *
     * @param param parameters to log
     * @return param map as a string
     */
    public static String truncatedToLog(Map<String, Object> param) {
        // Null and empty maps both give an empty string, so callers can append the result without
        // a null check.
        if (param == null || param.isEmpty()) {
            return "";
        }
        // for large parameters like collection,map... write a part to logs
        List<String> logs = new ArrayList<>(param.size());
        // Entries appear in the map's own iteration order, and keys are never shortened, only
        // values.
        param.forEach((k, v) -> logs.add(k + "=" + truncatedToString(v)));
        return String.join(",", logs);
    }

    /**
     * Collections and arrays are checked before the generic case because String.valueOf would
     * print every collection element with no limit, and for arrays only a type-and-hash text.
     */
    private static String truncatedToString(Object value) {
        if (value == null) {
            return "null";
        }
        // for large parameters like collection,map... only write a part of them to logs
        if (value instanceof Collection) {
            return collectionToString((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            return arrayToString(value);
        }

        return truncate(String.valueOf(value));
    }

    /**
     * Example: a list of 53 items yields the first 50 item strings joined by "|" and then
     * "--ignore 3 elements--". Each item is also cut by truncate.
     */
    private static String collectionToString(Collection<?> collection) {
        String fullString = collection.stream()
                .limit(MULTI_MAX_SIZE)
                .map(x -> truncate(String.valueOf(x)))
                .collect(Collectors.joining("|"));
        if (collection.size() > MULTI_MAX_SIZE) {
            fullString += String.format("--ignore %s elements--", collection.size() - MULTI_MAX_SIZE);
        }
        return fullString;
    }

    private static <T> String arrayToString(Object array) {
        String fullString;
        Class<?> arrayClass = array.getClass();
        // Primitive arrays cannot be cast to Object[], so each primitive type uses its own
        // StringUtils.join overload over its first elements, at most MULTI_MAX_SIZE, and its elements
        // are not passed through truncate.
        int end = Math.min(Array.getLength(array), MULTI_MAX_SIZE);
        if (arrayClass == byte[].class) {
            fullString = StringUtils.join((byte[]) array, '|', 0, end);
        } else if (arrayClass == short[].class) {
            fullString = StringUtils.join((short[]) array, '|', 0, end);
        } else if (arrayClass == int[].class) {
            fullString = StringUtils.join((int[]) array, '|', 0, end);
        } else if (arrayClass == long[].class) {
            fullString = StringUtils.join((long[]) array, '|', 0, end);
        } else if (arrayClass == char[].class) {
            fullString = StringUtils.join((char[]) array, '|', 0, end);
        } else if (arrayClass == float[].class) {
            fullString = StringUtils.join((float[]) array, '|', 0, end);
        } else if (arrayClass == double[].class) {
            fullString = StringUtils.join((double[]) array, '|', 0, end);
        } else if (arrayClass == boolean[].class) {
            fullString = StringUtils.join((boolean[]) array, '|', 0, end);
        } else {
            fullString = Arrays.stream((Object[]) array)
                    .limit(MULTI_MAX_SIZE)
                    .map(x -> truncate(String.valueOf(x)))
                    .collect(Collectors.joining("|"));
        }
        // Array.getLength works for primitive and object arrays alike, so the ignored-count marker
        // is computed the same way after every branch.
        int length = Array.getLength(array);
        if (length > MULTI_MAX_SIZE) {
            fullString += String.format("--ignore %s elements--", length - MULTI_MAX_SIZE);
        }
        return fullString;
    }

    /**
     * Example: a 620-character string becomes its first 500 characters followed by "--ignore 120
     * chars--". Strings of 500 or fewer characters are returned unchanged.
     */
    private static String truncate(String fullString) {
        return fullString.length() <= TRUNCATED_LENGTH ? fullString : fullString.substring(0, TRUNCATED_LENGTH) + String.format("--ignore %s chars--", fullString.length() - TRUNCATED_LENGTH);
    }
}
