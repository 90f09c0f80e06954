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
}
