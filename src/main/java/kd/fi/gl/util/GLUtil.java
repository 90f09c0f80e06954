package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 总账通用工具
 */
public class GLUtil {

    /**
     * 序列化为文本（JSON，集合带上类型，如 Set[1L,2L]、[3L]）；查询结果的行按字段名写成对象
     */
    public static String toSerializedString(Object value) {
        Object plain = value;
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(item instanceof DynamicObject ? rowValues((DynamicObject) item) : item);
            }
            plain = value instanceof java.util.Set ? new java.util.LinkedHashSet<>(items) : items;
        }
        return JSON.toJSONString(plain, SerializerFeature.WriteClassName);
    }

    /**
     * 由 toSerializedString 的文本还原对象：Set[...] 为 Set，[...] 为 List，长整数带 L
     */
    public static Object fromSerializedString(String text) {
        return JSON.parse(text, Feature.SupportAutoType);
    }

    private static Map<String, Object> rowValues(DynamicObject row) {
        Map<String, Object> values = new JSONObject(new LinkedHashMap<>());
        row.getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
        return values;
    }
}
