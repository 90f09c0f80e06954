/*
 * Narrows the assist-group values on voucher entries to chosen dimension keys, in two phases.
 * addReplace queues each entry with its keys to keep and its current JSON value. finish parses
 * each value, keeps only the listed keys, and writes to the flex field the id of the gl_assgrp
 * record whose value equals the narrowed JSON, creating that record if allowed. Nothing changes
 * until finish runs, and finish empties the queue afterwards.
 */
package kd.fi.gl.util.replace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;

/**
 * 核算维度批量替换：先收集各分录的核算维度及其要保留的维度项，finish 时统一替换。
 * 只保留目标维度项后值有变的分录，改为该值的核算维度记录（没有时新建或清空）。
 */
public class AssgrpBatchReplacer<T extends IVoucherEntry> {

    /**
     * When no gl_assgrp record has the narrowed value: true creates one, false writes null.
     */
    private final boolean createIfAbsent;

    /**
     * Name of the entry field that receives the assist-group id.
     */
    private final String flexField;

    /**
     * Each element holds the entry, its list of keys to keep, and its JSON value, in that order.
     */
    private final List<Object[]> replaces = new ArrayList<>();

    public AssgrpBatchReplacer(boolean createIfAbsent, String flexField) {
        this.createIfAbsent = createIfAbsent;
        this.flexField = flexField;
    }

    public void addReplace(T entry, List<String> targetFlexFields, String assgrpValue, long assgrpId) {
        // An entry with id 0 or a blank value is not queued, so finish leaves it unchanged.
        if (assgrpId != 0L && StringUtils.isNotBlank(assgrpValue)) {
            replaces.add(new Object[]{entry, targetFlexFields, assgrpValue});
        }
    }

    @SuppressWarnings("unchecked")
    public void finish() {
        for (Object[] replace : replaces) {
            T entry = (T) replace[0];
            List<String> targetFlexFields = (List<String>) replace[1];
            Map<String, Object> value = SerializationUtils.fromJsonString((String) replace[2], Map.class);
            Map<String, Object> kept = new LinkedHashMap<>();
            value.forEach((key, item) -> {
                if (targetFlexFields.contains(key)) {
                    kept.put(key, item);
                }
            });
            // Equal maps mean no key was dropped, so the entry is skipped without a query.
            // Example: {"a":1,"b":2} with keys [a,b] is skipped, but with [a] it becomes {"a":1},
            // which is then looked up.
            if (Objects.equals(kept, value)) {
                continue;
            }
            // If every key is dropped, the field is set to null. Otherwise the lookup compares the
            // re-serialized JSON text exactly, with kept in the parsed map's iteration order.
            entry.setValue(flexField, kept.isEmpty() ? null : assgrpOf(SerializationUtils.toJsonString(kept)));
        }
        replaces.clear();
    }

    private Object assgrpOf(String value) {
        // Runs one query per changed entry. A found record's id is returned whatever
        // createIfAbsent is.
        DynamicObject assgrp = QueryServiceHelper.queryOne("gl_assgrp", "id", new QFilter("value", "=", value).toArray());
        if (assgrp != null) {
            return assgrp.getLong("id");
        }
        if (!createIfAbsent) {
            return null;
        }
        DynamicObject created = BusinessDataServiceHelper.newDynamicObject("gl_assgrp");
        created.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{created});
        return created.getLong("id");
    }
}
