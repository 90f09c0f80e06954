// Stand-in for the platform's collection utilities (plugin support package).
package kd.bos.entity.plugin.support.util;

import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
