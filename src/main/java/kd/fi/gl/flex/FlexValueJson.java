package kd.fi.gl.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 弹性域（核算维度组合）值：JSON 文本，键为核算维度的弹性域字段（如 f0001），值为维度值 id
 */
public class FlexValueJson {

    private final Map<String, Object> valueMap = new LinkedHashMap<>();

    public FlexValueJson(String value) {
        if (StringUtils.isNotBlank(value)) {
            JSONObject json = JSON.parseObject(value);
            valueMap.putAll(json);
        }
    }

    /**
     * 弹性域字段 → 维度值
     */
    public Map<String, Object> getValueMap() {
        return valueMap;
    }
}
