/*
 * Singleton used in two steps by the notice report. setQueryId puts a fresh random id in the page
 * cache for each query. showMsgIfOverSize reads the row limit from a bill parameter, checks the
 * send and receive lists against it, and shows at most one tip.
 */
package kd.fi.gl.notice;

import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLApp;

/**
 * 往来通知单报表的查询规模检查：每次查询记下查询号，查询后发送或接收列表的行数超过上限（单据参数
 * fi.gl.notice.rptmaxrows，默认 50000 行）时提示用户缩小查询范围。
 */
public class NoticeReportSizeCheckHelper {

    private static final NoticeReportSizeCheckHelper INSTANCE = new NoticeReportSizeCheckHelper();

    /** 页面缓存里查询号的键 */
    private static final String QUERY_ID = "notice_rpt_queryid";

    private NoticeReportSizeCheckHelper() {
    }

    public static NoticeReportSizeCheckHelper get() {
        return INSTANCE;
    }

    /**
     * 为本次查询生成查询号，记在报表页面缓存
     */
    public void setQueryId(ReportView view, ReportQueryParam queryParam) {
        // Every call overwrites the previous id under the same cache key, so only the latest
        // query's id remains.
        view.getPageCache().put(QUERY_ID, UUID.randomUUID().toString());
    }

    /**
     * 发送或接收列表的行数超过上限时提示
     */
    public void showMsgIfOverSize(IFormView view, ReportQueryParam queryParam) {
        // Falls back to 50000 rows when the parameter is not configured.
        int limit = BillParamUtil.getIntegerValue(GLApp.APP_ID, "fi.gl.notice.rptmaxrows", 50000);
        // The send list is checked first; the return below stops a second tip when both lists are
        // over the limit.
        for (String key : new String[]{"send", "receive"}) {
            ReportList list = view.getControl(key);
            // A list that is not on the view is skipped. The comparison is strict, so with the
            // limit at 50000, exactly 50000 rows passes and 50001 rows shows the tip.
            if (list != null && list.getReportModel().getRowCount() > limit) {
                view.showTipNotification(String.format(ResManager.loadKDString("查询结果超过%s行，请缩小查询范围。",
                        "NoticeReportSizeCheckHelper_0", GLApp.instance.formpluginModule(), new Object[0]), limit));
                return;
            }
        }
    }
}
