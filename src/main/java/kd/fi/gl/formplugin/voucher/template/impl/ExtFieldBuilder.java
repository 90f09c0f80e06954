/*
 * Copies each template-entry property whose name starts with "ext" and that also exists on the
 * voucher edit model, so extension fields present on only one side are ignored.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 分录扩展字段：模式凭证分录与凭证分录同名的扩展字段（以 "ext" 开头；基础资料以 id 设值）
 */
public class ExtFieldBuilder implements IRowBuilder {

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        Map<String, Object> values = new HashMap<>(4);
        for (DynamicProperty property : entry.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (name.startsWith("ext") && ctx.getVoucherEditView().getVoucherEditModel().getProperty(name) != null) {
                Object value = entry.get(name);
                // Reference values are reduced to their primary key; plain values such as text,
                // numbers or dates pass through unchanged.
                values.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return values;
    }
}
