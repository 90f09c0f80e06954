package kd.fi.gl.report.notice;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The notice report's check buttons (their plugin is not in this project): manualcheck, autocheck and cancelcheck run
 * NoticeRptFormHelper's checks on the notices gl_acnotice for the report's org.
 */
public class NoticeCheckTestPlugin extends AbstractReportFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        ReportList send = getControl("send");
        ReportList receive = getControl("receive");
        long orgId = getModel().getDataEntity().getLong("org");
        switch (evt.getItemKey()) {
            case "manualcheck":
                NoticeRptFormHelper.manualCheckNoticeOnRptForm(send, receive, "gl_acnotice", orgId);
                break;
            case "autocheck":
                NoticeRptFormHelper.autoCheckNoticeOnRptForm(send, receive, "gl_acnotice", orgId);
                break;
            case "cancelcheck":
                NoticeRptFormHelper.cancelCheckNoticeOnRptForm(send, receive, "gl_acnotice");
                break;
            default:
                break;
        }
    }
}
