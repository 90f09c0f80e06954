/*
 * Reads and writes one imported entry row directly in its source map. Reference fields such as
 * account, currency and maincfitem are kept as nested maps with number and id; ref turns a plain
 * value into such a map and stores it back, so even reads can change the source map. Account
 * details are written into the account map by setAccountInfo and rebuilt from it by
 * getAccountInfo.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.format.DateFormatter;

/**
 * 一行导入分录：包装其数据（科目、主表项目、币别等为 {number, id}），设值都写回数据
 */
public class VoucherImportEntryInfo {

    /**
     * Used when the account map has no check items or a null info is set: id 0, accheck false and
     * no flex fields.
     */
    private static final VoucherImportAccountInfo NO_ACCOUNT = new VoucherImportAccountInfo(0L, false, Collections.emptyMap());

    private final Map<String, Object> sourceEntryMap;

    public VoucherImportEntryInfo(Map<String, Object> sourceEntryMap) {
        this.sourceEntryMap = sourceEntryMap;
    }

    public Map<String, Object> getSourceEntryMap() {
        return sourceEntryMap;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> ref(String key) {
        Object value = sourceEntryMap.get(key);
        if (!(value instanceof Map)) {
            Map<String, Object> map = new HashMap<>(2);
            // A string value becomes the number of a new map, e.g. account ABC becomes {number:
            // ABC}; any other non-map value, including null, gives an empty map.
            if (value instanceof String) {
                map.put("number", value);
            }
            // The new map replaces the original value, so a later ref call sees the same map.
            sourceEntryMap.put(key, map);
            return map;
        }
        return (Map<String, Object>) value;
    }

    private String number(String key) {
        Object number = ref(key).get("number");
        return number == null ? "" : number.toString();
    }

    private long id(String key) {
        Object id = ref(key).get("id");
        // Any numeric id type is accepted; a missing or non-numeric id reads as 0.
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }

    public String getAccountNumber() {
        return number("account");
    }

    public long getAccountId() {
        return id("account");
    }

    public void setAccountId(long accountId) {
        ref("account").put("id", accountId);
    }

    /**
     * 科目信息也写回数据（科目的 accheck、checkitems），逐行校验时由数据重建
     */
    @SuppressWarnings("unchecked")
    public VoucherImportAccountInfo getAccountInfo() {
        // Account info exists only when checkitems is a map, as setAccountInfo stores it;
        // otherwise NO_ACCOUNT is returned.
        Object checkItems = ref("account").get("checkitems");
        return checkItems instanceof Map ? new VoucherImportAccountInfo(getAccountId(), Boolean.TRUE.equals(ref("account").get("accheck")),
                (Map<String, Boolean>) checkItems) : NO_ACCOUNT;
    }

    public void setAccountInfo(VoucherImportAccountInfo accountInfo) {
        // A null argument writes NO_ACCOUNT's values, setting the id to 0.
        VoucherImportAccountInfo info = accountInfo == null ? NO_ACCOUNT : accountInfo;
        setAccountId(info.getId());
        ref("account").put("accheck", info.isAccheck());
        ref("account").put("checkitems", info.getFlexMustInputMap());
    }

    public String getMainCFItemNumber() {
        // The null check keeps ref from creating a maincfitem map when the entry has none; both
        // getters then give empty values.
        return sourceEntryMap.get("maincfitem") == null ? "" : number("maincfitem");
    }

    public long getMainCFItemId() {
        return sourceEntryMap.get("maincfitem") == null ? 0L : id("maincfitem");
    }

    public void setMainCFItemId(long itemId) {
        ref("maincfitem").put("id", itemId);
    }

    public String getCurrencyNumber() {
        return number("currency");
    }

    public void setCurrencyNumber(String number) {
        ref("currency").put("number", number);
    }

    public long getCurrencyId() {
        return id("currency");
    }

    public void setCurrencyId(long currencyId) {
        ref("currency").put("id", currencyId);
    }

    public void setRate(BigDecimal rate) {
        sourceEntryMap.put("localrate", rate);
    }

    public Date getDueDate() {
        return date("expiredate");
    }

    public void setDueDate(Date dueDate) {
        // Stored as a Timestamp; null clears the due date.
        sourceEntryMap.put("expiredate", dueDate == null ? null : new Timestamp(dueDate.getTime()));
    }

    public Date getBizDate() {
        return date("ebizdate");
    }

    public void setDescFlexesId(long descFlexesId) {
        ref("descflexes").put("id", descFlexesId);
    }

    @SuppressWarnings("unchecked")
    public VoucherImportAssgrpInfo getAssgrp() {
        Object assgrp = sourceEntryMap.get("assgrp");
        // A missing or non-map assgrp is replaced by an empty map stored in the entry, so values
        // put through the returned info land in the source data.
        if (!(assgrp instanceof Map)) {
            assgrp = new HashMap<String, Object>(4);
            sourceEntryMap.put("assgrp", assgrp);
        }
        return new VoucherImportAssgrpInfo((Map<String, Object>) assgrp);
    }

    private Date date(String key) {
        Object value = sourceEntryMap.get(key);
        if (value instanceof Date) {
            return (Date) value;
        }
        // Strings are parsed as year-month-day dates; empty strings, null and other types give
        // null.
        return value instanceof String && !((String) value).isEmpty() ? DateFormatter.yearMonthDayParse((String) value) : null;
    }
}
