/*
 * Parses the JSON object of a flex value into an insertion-ordered map of field to value.
 */
package kd.fi.gl.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 弹性域取值（核算维度组合的 value）：JSON 对象，维度弹性域字段 → 取值
 */
public class FlexValueJson {

    private final Map<String, Object> valueMap = new LinkedHashMap<>();

    public FlexValueJson(String json) {
        // Null or blank text leaves the map empty; malformed JSON makes fastjson throw, and
        // getValueMap hands out the live internal map.
        if (json != null && !json.trim().isEmpty()) {
            JSONObject values = JSON.parseObject(json);
            valueMap.putAll(values);
        }
    }

    public Map<String, Object> getValueMap() {
        return valueMap;
    }
}
