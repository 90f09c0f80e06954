/*
 * Turns the template entry's account, assgrp, currency and measureunit references into their
 * primary-key values, with null where a reference is empty. The IRowBuilder table step then drops
 * those nulls, leaving the field unset.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 科目、核算维度、币别、计量单位（以 id 设值）
 */
public class BaseDataFieldBuilder implements IRowBuilder {

    private static final String[] FIELDS = {"account", "assgrp", "currency", "measureunit"};

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        Map<String, Object> values = new HashMap<>(FIELDS.length);
        for (String field : FIELDS) {
            DynamicObject value = entry.getDynamicObject(field);
            values.put(field, value == null ? null : value.getPkValue());
        }
        return values;
    }
}
