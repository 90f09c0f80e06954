package kd.fi.gl.enums;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLApp;

/**
 * 总账单据参数：参数标识与默认值
 */
public enum GLBillParamEnum {
    /** 凭证列表允许“或”条件查询 */
    VOUCHER_LIST_OR_QUERY_ENABLE("fi.gl.voucher.list.orquery", "true"),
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
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, key, Boolean.parseBoolean(defaultValue));
    }
}
