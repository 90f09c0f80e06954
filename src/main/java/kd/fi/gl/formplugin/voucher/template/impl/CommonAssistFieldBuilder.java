/*
 * Copies the caller-supplied common-dimension references from a template entry as primary-key
 * values.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 公共维度：模式凭证分录上同名的公共维度字段（以 id 设值）
 */
public class CommonAssistFieldBuilder implements IRowBuilder {

    private final String[] commonAssistKeys;

    public CommonAssistFieldBuilder(String[] commonAssistKeys) {
        this.commonAssistKeys = commonAssistKeys;
    }

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        Map<String, Object> values = new HashMap<>(commonAssistKeys.length);
        for (String key : commonAssistKeys) {
            // Keys the template entry lacks are skipped entirely, while keys present with an empty
            // reference yield null, which the row table later drops.
            if (entry.containsProperty(key)) {
                DynamicObject value = entry.getDynamicObject(key);
                values.put(key, value == null ? null : value.getPkValue());
            }
        }
        return values;
    }
}
