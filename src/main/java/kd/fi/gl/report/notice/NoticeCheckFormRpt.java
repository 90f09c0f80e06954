/*
 * A report form with two lists, "send" and "receive". verifyQuery requires org and currencyfield,
 * then submits the same query parameter to both lists before the main query proceeds. afterQuery
 * shows the panel, resets both selection totals to zero and fills the all-row totals from each
 * list's sum. Selecting rows in either list recomputes that list's total field. A hyperlink click
 * in either list is routed to voucher navigation, and pageRelease closes both lists.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.notice.NoticeReportSizeCheckHelper;
import kd.fi.gl.util.GLApp;

public class NoticeCheckFormRpt extends AbstractReportFormPlugin implements SelectRowsEventListener {

    @Override
    public void pageRelease(EventObject e) {
        // Both lists are closed when the page is released.
        ReportList sendList = getControl("send");
        sendList.close();
        ReportList receiveList = getControl("receive");
        receiveList.close();
    }

    @Override
    public void initialize() {
        super.initialize();
        ReportList sendList = getControl("send");
        ReportList receiveList = getControl("receive");
        // One listener serves both lists, and selectRowsChange tells them apart by the source
        // list's key.
        sendList.addSelectRowsListener(this);
        receiveList.addSelectRowsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList sendList = getControl("send");
        ReportList receiveList = getControl("receive");
        sendList.addHyperClickListener(evt -> {
            NoticeRptFormHelper.hyperToVoucher(sendList, evt);
        });
        receiveList.addHyperClickListener(evt -> {
            NoticeRptFormHelper.hyperToVoucher(receiveList, evt);
        });
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query id is recorded before validation, so it is set even when org or currency is
        // missing.
        NoticeReportSizeCheckHelper.get().setQueryId((ReportView) getView(), queryParam);
        IDataModel model = this.getModel();
        if (model.getValue("org") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "NoticeCheckFormRpt_0",
                    GLApp.instance.formpluginModule(), new Object[0]));
            return false;
        } else if (model.getValue("currencyfield") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“币种”。", "NoticeCheckFormRpt_1",
                    GLApp.instance.formpluginModule(), new Object[0]));
            return false;
        } else {
            ReportList sendList = getControl("send");
            ReportList receiveList = getControl("receive");
            // Each list has its entry state cleared, default row selection turned off and
            // asynchronous query turned off before its task is submitted.
            sendList.clearEntryState();
            sendList.setDefaultSelectRow(false);
            sendList.setAsynQuery(false);
            receiveList.clearEntryState();
            receiveList.setDefaultSelectRow(false);
            receiveList.setAsynQuery(false);
            // Both lists are given the same parameter as the main report, so send and receive
            // reflect one filter.
            sendList.submitTask(queryParam, null);
            receiveList.submitTask(queryParam, null);
            // The lists have already been submitted at this point, even if the superclass check
            // rejects the query.
            return super.verifyQuery(queryParam);
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Columns are matched by suffix, so a column whose name ends in "amount" or "org" becomes
        // filterable.
        String[] fields = "org,amount,billno,creator,account,period,desc,voucherno,vouchertype,dc,cashflowitem,assgrp"
                .split(",");
        String[] sortFields = "bookeddate".split(",");
        allColumns.forEach((column) -> {
            // 可过滤的列不再设置排序
            String[] candidates = fields;
            int length = fields.length;
            int i = 0;
            String field;
            while (i < length) {
                field = candidates[i];
                if (column.getColumnName().endsWith(field)) {
                    column.setFilter(true);
                    // Returning here skips the sort check, so a column is either filterable or
                    // sortable, never both.
                    return;
                }
                ++i;
            }
            candidates = sortFields;
            length = sortFields.length;
            i = 0;
            while (i < length) {
                field = candidates[i];
                // Only columns ending in "bookeddate" get sorting.
                if (column.getColumnName().endsWith(field)) {
                    column.setSort(true);
                }
                ++i;
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The results panel stays hidden until the first query completes, when afterQuery reveals
        // it.
        getView().setVisible(false, new String[]{"flexpanel"});
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        NoticeReportSizeCheckHelper.get().showMsgIfOverSize(getView(), queryParam);
        getView().setVisible(true, new String[]{"flexpanel", "receive", "send"});
        // A fresh query has no selected rows, so both selection totals restart at zero.
        this.getModel().setValue(NoticeRptConstant.RECEIVE_TOTAL, BigDecimal.ZERO);
        this.getModel().setValue(NoticeRptConstant.SEND_TOTAL, BigDecimal.ZERO);
        this.getModel().setValue(NoticeRptConstant.RECEIVE_ALL_TOTAL, NoticeRptFormHelper.getSumResult((ReportList) this.getControl("receive")));
        this.getModel().setValue(NoticeRptConstant.SEND_ALL_TOTAL, NoticeRptFormHelper.getSumResult((ReportList) this.getControl("send")));
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        SelectRowsEventListener.super.selectRowsChange(evt);
        Object source = evt.getSource();
        if (source instanceof ReportList) {
            ReportList list = (ReportList) source;
            // Only the newly selected rows of the list that raised the event are summed.
            BigDecimal total = NoticeRptFormHelper.getTotalAmount(list, evt.getNewRows());
            // The target field key is the list key plus "total", for example "receive" becomes
            // "receivetotal".
            this.getModel().setValue(list.getKey() + "total", total);
        }
    }
}
