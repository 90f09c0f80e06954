/*
 * Converts the flex (assist dimension) values of voucher entries in two passes. collect is called
 * over the entries first and gathers every value number per flex field. convert then fills each
 * value map's "id" from a lookup that is built lazily, one query per field, against that field's
 * value source. All collect calls must finish before the first convert touches a field; numbers
 * collected later are not in that field's lookup and get 0. The instance keeps this state across
 * entries.
 */
package kd.fi.gl.formplugin.voucher.ipt.cvrt.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.IEntryConverter;
import kd.fi.gl.util.FlexUtils;

/**
 * 核算维度值的编码转 id：先收集各弹性域字段的编码，再按维度的值来源（基础资料）一次查出，写入值的 id（查不到为 0）
 */
public class FlexValueConverter implements IEntryConverter {

    /**
     * Numbers seen per flex field during collect; a value counts only if it is a map with a
     * non-null "number".
     */
    private final Map<String, Set<String>> numbersByField = new HashMap<>();

    /**
     * Per-field number-to-id lookup, filled on the first convert of that field and reused for
     * every later entry.
     */
    private final Map<String, Map<String, Long>> idsByField = new HashMap<>();

    @Override
    public void collect(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        entry.getAssgrp().getFlexFieldValueMap().forEach((field, value) -> {
            if (value instanceof Map && ((Map<?, ?>) value).get("number") != null) {
                numbersByField.computeIfAbsent(field, key -> new HashSet<>()).add(((Map<?, ?>) value).get("number").toString());
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void convert(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        entry.getAssgrp().getFlexFieldValueMap().forEach((field, value) -> {
            if (value instanceof Map && ((Map<?, ?>) value).get("number") != null) {
                Map<String, Object> valueMap = (Map<String, Object>) value;
                // Writes the id into the entry's own value map in place, and a number not found
                // gives 0L.
                valueMap.put("id", ids(field).getOrDefault(valueMap.get("number").toString(), 0L));
            }
        });
    }

    private Map<String, Long> ids(String field) {
        return idsByField.computeIfAbsent(field, key -> {
            Map<String, Long> ids = new HashMap<>();
            FlexProperty property = FlexUtils.getFlexProperty(field);
            // With no flex property or no value source, the field maps to an empty lookup, so all
            // of its values get id 0.
            if (property != null && property.getValueSource() != null && !property.getValueSource().isEmpty()) {
                QFilter filter = new QFilter("number", "in", numbersByField.getOrDefault(field, new HashSet<>()));
                for (DynamicObject row : QueryServiceHelper.query(property.getValueSource(), "id,number", filter.toArray())) {
                    // If two rows share a number, the id of the later row replaces the earlier
                    // one.
                    ids.put(row.getString("number"), row.getLong("id"));
                }
            }
            return ids;
        });
    }
}
