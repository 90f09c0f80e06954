/*
 * Reads GL bill parameters by key, falling back to each constant's default string; a constant is
 * read as a boolean or an integer depending on which getter the caller uses.
 */
package kd.fi.gl.enums;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLApp;

/**
 * 总账单据参数：参数标识与默认值
 */
public enum GLBillParamEnum {
    /** 凭证列表允许“或”条件查询 */
    VOUCHER_LIST_OR_QUERY_ENABLE("fi.gl.voucher.list.orquery", "true"),
    /** 凭证列表多核算组织分批查询 */
    VOUCHER_MULTI_ORG_QUERY_ENABLE("fi.gl.voucher.list.multiorgquery", "true"),
    /** 凭证列表多核算组织分批查询：每批组织数 */
    VOUCHER_MULTI_ORG_QUERY_BATCH_SIZE("fi.gl.voucher.list.multiorgquery.batchsize", "500"),
    /** 凭证列表查询去除分录排序（内存中排序） */
    VOUCHER_QUERY_WITHOUT_ENTRY_ORDER_ENABLE("fi.gl.voucher.list.withoutentryorder", "false"),
    /** 凭证编辑记录用户请求日志 */
    VOUCHER_EDIT_REQUEST_LOG_ENABLE("fi.gl.voucher.edit.requestlog", "false"),
    /** 凭证打印的核算维度每项一行 */
    VOUCHER_FLEX_PRINTLN("fi.gl.voucher.flexprintln", "false");

    private final String key;

    private final String defaultValue;

    GLBillParamEnum(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getBooleanValue() {
        // The default is parsed here, so "true" becomes true and any other text false.
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, key, Boolean.parseBoolean(defaultValue));
    }

    public int getIntegerValue() {
        // Calling this on a constant with a non-numeric default, such as one of the boolean flags,
        // throws NumberFormatException; only VOUCHER_MULTI_ORG_QUERY_BATCH_SIZE has a numeric
        // default, 500.
        return BillParamUtil.getIntegerValue(GLApp.APP_ID, key, Integer.parseInt(defaultValue));
    }
}
