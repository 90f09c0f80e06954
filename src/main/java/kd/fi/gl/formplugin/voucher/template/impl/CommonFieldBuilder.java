/*
 * Copies a template entry's description, debit/credit direction, quantity and price unchanged
 * under the same field names; any that are null are left out by the row table step.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 摘要、借贷方向、数量、单价
 */
public class CommonFieldBuilder implements IRowBuilder {

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        Map<String, Object> values = new HashMap<>(4);
        values.put("edescription", entry.getString("edescription"));
        values.put("entrydc", entry.getString("entrydc"));
        values.put("quantity", entry.getBigDecimal("quantity"));
        values.put("price", entry.getBigDecimal("price"));
        return values;
    }
}
