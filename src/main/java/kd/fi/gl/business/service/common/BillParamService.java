/*
 * Reads general-ledger bill parameters by key, each with a built-in default passed along for when
 * the parameter is not set. Boolean flags come straight from the parameter utility, while numeric
 * limits are fetched as text and parsed to int.
 */
package kd.fi.gl.business.service.common;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLApp;

/**
 * 总账的单据参数
 */
public class BillParamService {

    /**
     * 是否限制列表单据编号的比较符（不提供包含、为空、开头/结尾等慢查询的比较方式），默认不限制
     */
    public static boolean isEnableLimitComPareType() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.list.limitcomparetype", false);
    }

    /**
     * 往来通知单的核对、取消核对是否在后台执行（带进度），默认不启用
     */
    public static boolean isEnableAsyncNoticeOp() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.notice.asyncop", false);
    }

    /**
     * 报表银行账户过滤是否按新的组织范围（账簿、会计体系委托方、组织关系）取数，默认否
     */
    public static boolean getEnableRptNewBankOrgFilter() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.rpt.newbankorgfilter", false);
    }

    /**
     * 交叉报表（核算维度）可组合的维度类型数上限，默认 5
     */
    public static int getIntersectionReportAssistFilterLimit() {
        // Integer.parseInt throws NumberFormatException when the stored text is not a whole
        // number, so a malformed value fails the caller instead of falling back to 5.
        return Integer.parseInt(BillParamUtil.getStringValue(GLApp.APP_ID, "fi.gl.rpt.assistfilterlimit", "5"));
    }

    /**
     * 按凭证排序时可过滤的组织数、期间数上限（默认 10 个组织、12 个期间）
     *
     * @return [组织数上限, 期间数上限]
     */
    public static int[] getVoucherSortLimitParam() {
        // Index 0 is the org limit and index 1 the period limit; each is parsed on its own, so
        // with neither set the result is {10, 12}.
        return new int[] {
                Integer.parseInt(BillParamUtil.getStringValue(GLApp.APP_ID, "fi.gl.voucher.sort.orglimit", "10")),
                Integer.parseInt(BillParamUtil.getStringValue(GLApp.APP_ID, "fi.gl.voucher.sort.periodlimit", "12"))};
    }

    /**
     * 多租户时子租户是否显示凭证审核、复核、过账及其反操作按钮（默认否）
     */
    public static boolean isShowSubTenantVoucherOpButton() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.voucher.subtenant.showopbutton", false);
    }

    /**
     * 报表的核算维度值是否按期间取当时的基础资料版本（个性化），默认否
     */
    public static boolean flexPersonalEnable() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.rpt.flexpersonal", false);
    }

    /**
     * 凭证分录一次可选的业务编号（往来记录）数上限，默认 1000
     */
    public static int getBizBillNumLimitSize() {
        // Same parsing rule as the other limits: the stored value must be plain integer text, or
        // the call throws.
        return Integer.parseInt(BillParamUtil.getStringValue(GLApp.APP_ID, "fi.gl.voucher.biznumlimit", "1000"));
    }

    /**
     * 余额类报表是否每行都填科目、组织、币别（不把与上一行相同的留空），默认否
     */
    public static boolean isBalReportFillAcctOrgCur() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.rpt.balfillacctorgcur", false);
    }

    /**
     * 核算维度余额表一次最多展示的核算维度组合数，默认 100000
     */
    public static int getAssistBalBatchLimit() {
        // The default text is parsed too, so with nothing set the call returns 100000.
        return Integer.parseInt(BillParamUtil.getStringValue(GLApp.APP_ID, "fi.gl.rpt.assistbal.batchlimit", "100000"));
    }
}
