package kd.fi.gl.constant;

import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.common.Tuple;

/**
 * 单据的组织、账簿类型字段标识
 */
public class FieldConfig {

    private static final Tuple<String, String> DEFAULT_KEYS = new Tuple<>("org", "booktype");

    /** Bills whose book type field is not named booktype. */
    private static final Map<String, Tuple<String, String>> KEYS = new HashMap<>(4);

    static {
        KEYS.put("gl_autotrans", new Tuple<>("org", "bookstype"));
        KEYS.put("gl_templatevoucher", new Tuple<>("org", "bookstype"));
    }

    /**
     * 获取单据的组织字段(item1)和账簿类型字段(item2)
     *
     * @param entity 单据标识
     * @return 组织、账簿类型字段标识
     */
    public static Tuple<String, String> getOrgAndBookTypeFieldKey(String entity) {
        return KEYS.getOrDefault(entity, DEFAULT_KEYS);
    }
}
