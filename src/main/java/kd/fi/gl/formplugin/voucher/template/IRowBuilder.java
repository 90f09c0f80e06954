/*
 * Builds voucher entry field values from a template voucher's entries. Implementers map one
 * template entry to field names and values, and the default method runs that over a whole
 * collection to produce a row-by-field table.
 */
package kd.fi.gl.formplugin.voucher.template;

import java.util.Map;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 由模式凭证分录生成凭证分录的字段值
 */
public interface IRowBuilder {

    /**
     * 一行模式凭证分录对应的凭证分录字段值
     */
    Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry);

    /**
     * 各行的字段值：行号、字段、值
     */
    default Table<Integer, String, Object> values(TemplateVoucherContext ctx, DynamicObjectCollection entries) {
        Table<Integer, String, Object> table = TreeBasedTable.create();
        for (int row = 0; row < entries.size(); row++) {
            for (Map.Entry<String, Object> value : values(ctx, entries.get(row)).entrySet()) {
                // Null values are dropped because a Guava table does not accept null values, so a
                // null in a builder's map means the field is left unset.
                if (value.getValue() != null) {
                    table.put(row, value.getKey(), value.getValue());
                }
            }
        }
        return table;
    }
}
