/*
 * Field keys on gl_voucher: id_ builds the id property of a basedata field, and the two lists name
 * the user fields and the editable entry fields. Both lists are unmodifiable, so adding to them
 * throws.
 */
package kd.fi.gl.constant;

/**
 * 凭证（gl_voucher）字段标识
 */
public class Voucher {

    /**
     * 凭证基础资料字段的 id 属性，如 booktype → booktype_id
     */
    public static String id_(String field) {
        return GLField.id_(field);
    }

    /** 凭证上的各用户字段：制单、审核、出纳、过账、提交人 */
    public static final java.util.List<String> ALL_USER = java.util.Collections.unmodifiableList(
            java.util.Arrays.asList("creator", "auditor", "cashier", "poster", "submitter"));

    /** 分录上可编辑的业务字段 */
    public static final java.util.List<String> ENTRY_PROPS = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
            "edescription", "account", "assgrp", "currency", "localrate", "oriamount", "debitori", "creditori", "debitlocal",
            "creditlocal", "measureunit", "price", "quantity", "expiredate", "businessnum", "ebizdate"));
}
