/*
 * Builds a print page key from a report row as an ordered map from field path to text. toString
 * turns the key into JSON text, fromStr rebuilds it from that text, and addPageField hands its
 * entries to a page-header consumer. Both factories use LinkedHashMap, so the header fields come
 * out in the order createPK put them. An instance never changes after construction.
 */
package kd.fi.gl.report.subledger.print;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bd.vo.CommonAssist;

/**
 * 辅助账打印的分页键：行的科目（编码、名称）、核算维度组合（名称）与各公共维度的值（名称）；键相同的连续行打在一页，
 * 键的各项印在页头
 */
public class SLPrintPageKey {

    /**
     * Field path to display text, in this order: account number, account name, group name, then
     * one entry per common assist.
     */
    private final Map<String, String> fields;

    private SLPrintPageKey(Map<String, String> fields) {
        this.fields = fields;
    }

    /**
     * 行的分页键；没有科目的行（如合计行）没有分页键
     */
    public static Optional<SLPrintPageKey> createPK(DynamicObject row, List<CommonAssist> commonAssists) {
        DynamicObject account = row.containsProperty("account") ? row.getDynamicObject("account") : null;
        if (account == null) {
            return Optional.empty();
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("account.number", account.getString("number"));
        fields.put("account.name", account.getString("name"));
        DynamicObject assgrp = row.containsProperty("assgrp") ? row.getDynamicObject("assgrp") : null;
        // A row without an assist group still gets this key with an empty value, so keys from rows
        // with and without a group have the same entries.
        fields.put("assgrp.name", assgrp == null ? "" : assgrp.getString("name"));
        for (CommonAssist commonAssist : commonAssists) {
            // Each common assist is read from the row field <key>id and stored as <key>id.name;
            // for the key comassist1 the entry is comassist1id.name.
            String key = commonAssist.key + "id";
            DynamicObject value = row.containsProperty(key) ? row.getDynamicObject(key) : null;
            fields.put(key + ".name", value == null ? "" : value.getString("name"));
        }
        return Optional.of(new SLPrintPageKey(fields));
    }

    public static SLPrintPageKey fromStr(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        // OrderedField keeps the JSON member order, so a key written by toString comes back with
        // its fields in the same order; String.valueOf turns each value into text, so a JSON null
        // becomes the text null.
        JSON.parseObject(text, Feature.OrderedField).forEach((key, value) -> fields.put(key, String.valueOf(value)));
        return new SLPrintPageKey(fields);
    }

    /** 把分页键的各项交给页头 */
    public void addPageField(BiConsumer<String, String> consumer) {
        fields.forEach(consumer);
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(fields);
    }
}
