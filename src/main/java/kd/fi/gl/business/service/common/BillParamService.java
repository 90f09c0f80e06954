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
     * 按凭证排序时可过滤的组织数、期间数上限（默认 10 个组织、12 个期间）
     *
     * @return [组织数上限, 期间数上限]
     */
    public static int[] getVoucherSortLimitParam() {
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
}
