// Stand-in for the open API's query helpers: the fields a nested field map asks for, as dotted paths.
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLUtil {
    /** {"billno": "", "org": {"number": ""}, "entries": {"debitlocal": ""}} gives "billno,org.number,entries.debitlocal". */
    @SuppressWarnings("unchecked")
    public static String toPlainRequires(String entityName, String prefix, Map<String, Object> requires) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, Object> require : requires.entrySet()) {
            String name = prefix == null ? require.getKey() : prefix + "." + require.getKey();
            if (require.getValue() instanceof Map && !((Map<String, Object>) require.getValue()).isEmpty()) {
                fields.add(toPlainRequires(entityName, name, (Map<String, Object>) require.getValue()));
            } else {
                fields.add(name);
            }
        }
        return String.join(",", fields);
    }
}
