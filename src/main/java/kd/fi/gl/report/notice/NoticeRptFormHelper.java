/*
 * Static helpers for a notice report that shows a send list and a receive list side by side.
 * Manual check, automatic check and cancel check gather notice ids from the two lists. Manual and
 * automatic check also build an option carrying the check type and check org. All three then
 * either run the operation at once and show a success count, or pass it to NoticeCheckOpDispatcher
 * when BillParamService enables asynchronous notice operations. Other helpers compute month
 * bounds, the main book's base currency, list totals with debit and credit sign, and open the
 * voucher behind a voucher-number link.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherUtil;

/**
 * 通知单控制助手
 */
public class NoticeRptFormHelper {

    private NoticeRptFormHelper() {}

    /**
     * Returns midnight at the start of the first day of the date's month, in the default time
     * zone. For example, the 15th at 14:30 becomes the 1st at 00:00:00.000; adding zero months
     * leaves the month unchanged.
     */
    protected static Date getMonthStartDate(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns midnight at the start of the month's last day, not the end of that day.
     * getActualMaximum gives the length of that particular month, so any time in a 30-day month
     * maps to the 30th at 00:00:00.000.
     */
    protected static Date getMonthEndDate(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Looks up the org's main-type account book and returns its base currency id, or 0 when the
     * org has no such book.
     */
    protected static long getLocalCurrencyId(final long orgId) {
        final QFBuilder qfBuilder = new QFBuilder("org", "=", orgId);
        qfBuilder.add("bookstype.accounttype", "=", AccountBooksType.MAIN_BOOK.getValue());
        final DynamicObject book =
            BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "basecurrency", qfBuilder.toArray());
        return Objects.isNull(book) ? 0 : book.getLong(AccountBook.id_("basecurrency"));
    }

    /**
     * 手动核对通知单
     */
    protected static boolean manualCheckNoticeOnRptForm(final ReportList sendList, final ReportList receiveList,
        final String entityNumber, final Long orgId) {
        if (null == sendList || null == receiveList) {
            return false;
        }
        final IFormView view = sendList.getView();
        final int[] sendSelectedRows = sendList.getEntryState().getSelectedRows();
        final int[] receiveSelectedRows = receiveList.getEntryState().getSelectedRows();
        final IReportListModel sendModel = sendList.getReportModel();
        final IReportListModel receiveModel = receiveList.getReportModel();
        // For send rows this reads the receive-side org field, and for receive rows the send-side
        // org field; rows of type "2" are skipped. The check below needs exactly one distinct
        // value, so having no usable selection also shows the tip.
        final Set<Long> orgIds = new HashSet<>(sendSelectedRows.length + receiveSelectedRows.length);
        for (final int i : sendSelectedRows) {
            if (!"2".equals(sendModel.getRowData(i).getString(NoticeRptConstant.send("rowtype")))) {
                orgIds.add(sendModel.getRowData(i).getLong(GLField.id_(NoticeRptConstant.receive("org"))));
            }
        }
        for (final int i : receiveSelectedRows) {
            if (!"2".equals(receiveModel.getRowData(i).getString(NoticeRptConstant.receive("rowtype")))) {
                orgIds.add(receiveModel.getRowData(i).getLong(GLField.id_(NoticeRptConstant.send("org"))));
            }
        }
        if (orgIds.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择相同的接收、发送组织。", "NoticeRptFormHelper_0", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        final IDataModel model = view.getModel();
        final BigDecimal receiveTotal = (BigDecimal)model.getValue(NoticeRptConstant.RECEIVE_TOTAL);
        final BigDecimal sendTotal = (BigDecimal)model.getValue(NoticeRptConstant.SEND_TOTAL);
        // The two totals must cancel out, for example send 100 with receive -100; any nonzero sum
        // stops the check before anything runs.
        if (receiveTotal.add(sendTotal).signum() != 0) {
            view.showTipNotification(
                ResManager.loadKDString("发送通知单的金额不等于接收通知单的金额。", "NoticeRptFormHelper_1", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // check_org carries the orgId argument, not the org collected from the rows above.
        final OperateOption option = OperateOption.create();
        option.setVariableValue("checktype", "checktype_manual");
        option.setVariableValue("check_org", orgId.toString());
        return excuteSelectedNoticeOpOnRptForm(sendList, receiveList, entityNumber, "checkstatus", option);
    }

    /**
     * 取消核对通知单
     */
    protected static boolean cancelCheckNoticeOnRptForm(final ReportList sendList, final ReportList receiveList,
        final String entityNumber) {
        // No org or amount validation happens here, and no option variables are set.
        final OperateOption option = OperateOption.create();
        return excuteSelectedNoticeOpOnRptForm(sendList, receiveList, entityNumber, "cancelcheck", option);
    }

    /**
     * 执行选中行的通知单操作
     */
    protected static boolean excuteSelectedNoticeOpOnRptForm(final ReportList sendList, final ReportList receiveList,
        final String entityNumber, final String operationKey, final OperateOption option) {
        if (null == sendList || null == receiveList) {
            return false;
        }
        final IReportListModel sendReportModel = sendList.getReportModel();
        // Both collections come from getRowData(0, rowCount, true) on each list's model; the
        // operation only stops when both are empty.
        final DynamicObjectCollection sendSelectedRows = sendReportModel.getRowData(0, sendReportModel.getRowCount(), true);
        final IReportListModel receiveReportModel = receiveList.getReportModel();
        final DynamicObjectCollection receiveSelectedRows =
            receiveReportModel.getRowData(0, receiveReportModel.getRowCount(), true);
        if (0 == sendSelectedRows.size() && 0 == receiveSelectedRows.size()) {
            sendList.getView().showTipNotification(ResManager.loadKDString("请选择数据进行操作。", "NoticeRptFormHelper_2", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // Send rows contribute sendid and receive rows contribute receiveid. Rows are not filtered
        // by row type here, and duplicate ids are kept.
        final List<Long> noticeIds = new ArrayList<>(sendSelectedRows.size() + receiveSelectedRows.size());
        for (final DynamicObject sendSelectedRow : sendSelectedRows) {
            noticeIds.add(sendSelectedRow.getLong("sendid"));
        }
        for (final DynamicObject receiveSelectedRow : receiveSelectedRows) {
            noticeIds.add(receiveSelectedRow.getLong("receiveid"));
        }

        // In async mode this returns right after dispatch and the count is shown later by the
        // close callback; in sync mode the count is shown now. Both paths return true even when
        // nothing succeeds.
        if (BillParamService.isEnableAsyncNoticeOp()) {
            asyncExecuteNoticeOp(sendList.getView(), noticeIds, entityNumber, operationKey, option);
        } else {
            final OperationResult result = excuteNoticeOpRptForm(noticeIds, entityNumber, operationKey, option);
            sendList.getView().showSuccessNotification(String
                .format(ResManager.loadKDString("操作成功%1$s条“通知单”。", "NoticeRptFormHelper_4", "fi-gl-formplugin", new Object[0]),
                    result.getSuccessPkIds().size()));
        }

        return true;
    }

    /**
     * 获取求和行合计数
     * 
     * @return 合计额
     */
    protected static BigDecimal getSumResult(final ReportList list) {
        if (null == list) {
            return BigDecimal.ZERO;
        }
        final IReportListModel reportModel = list.getReportModel();
        if (null == reportModel) {
            return BigDecimal.ZERO;
        }
        final int rowCount = reportModel.getRowCount();
        // With exactly one row the total is zero without reading any row.
        if (rowCount == 1) {
            return BigDecimal.ZERO;
        }
        // Reads the row at index rowCount, where the summary row is expected. The field name is
        // the list key followed by "amount".
        final DynamicObject sumRow = reportModel.getRowData(rowCount);
        if (null == sumRow) {
            return BigDecimal.ZERO;
        }
        return sumRow.getBigDecimal(list.getKey() + "amount");
    }

    /**
     * 自动核对通知单，未选中行时取全部明细行
     */
    protected static boolean autoCheckNoticeOnRptForm(final ReportList sendList, final ReportList receiveList, final String entityNumber,
        final Long orgId) {
        if (null == sendList || null == receiveList) {
            return false;
        }
        final OperateOption option = OperateOption.create();
        option.setVariableValue("checktype", "checktype_auto");
        option.setVariableValue("check_org", orgId.toString());
        final int[] sendSelectedRows = sendList.getEntryState().getSelectedRows();
        final int[] receiveSelectedRows = receiveList.getEntryState().getSelectedRows();
        // With no selection in either list, every row of both lists is a candidate; if either list
        // is empty, it returns false without a message.
        if (0 == sendSelectedRows.length && 0 == receiveSelectedRows.length) {
            final ReportListModel sendModel = (ReportListModel)sendList.getReportModel();
            final ReportListModel receiveModel = (ReportListModel)receiveList.getReportModel();
            final DynamicObjectCollection sends = sendModel.getRowData(0, sendModel.getRowCount());
            final DynamicObjectCollection receives = receiveModel.getRowData(0, receiveModel.getRowCount());
            if (sends.isEmpty() || receives.isEmpty()) {
                return false;
            }
            final List<Long> noticeIds = new ArrayList<>(sends.size() + receives.size());
            // Only rows of type "1" provide ids, so rows of any other type never reach the
            // operation.
            noticeIds.addAll(sends.stream().filter(x -> x.getString("sendrowtype").equals("1"))
                .map(x -> x.getLong("sendid")).collect(Collectors.toList()));
            noticeIds.addAll(receives.stream().filter(x -> x.getString("receiverowtype").equals("1"))
                .map(x -> x.getLong("receiveid")).collect(Collectors.toList()));
            if (BillParamService.isEnableAsyncNoticeOp()) {
                asyncExecuteNoticeOp(sendList.getView(), noticeIds, entityNumber, "checkstatus", option);
            } else {
                final OperationResult result = excuteNoticeOpRptForm(noticeIds, entityNumber, "checkstatus", option);
                sendList.getView().showSuccessNotification(String
                    .format(ResManager.loadKDString("操作成功%1$s条“通知单”。", "NoticeRptFormHelper_4", "fi-gl-formplugin", new Object[0]),
                        result.getSuccessPkIds().size()));
            }
            return true;
        } else {
            // With any selection, the selected-rows path runs using the automatic-check option;
            // unlike manual check, no org or amount validation is done.
            return excuteSelectedNoticeOpOnRptForm(sendList, receiveList, entityNumber, "checkstatus", option);
        }

    }

    private static void asyncExecuteNoticeOp(final IFormView view, final List<Long> noticeIds, final String entityNumber,
        final String operationKey, final OperateOption option) {
        NoticeCheckOpDispatcher.dispatch(view, noticeIds, entityNumber, operationKey, option);
    }

    /**
     * Runs the operation synchronously on the given ids.
     */
    private static OperationResult excuteNoticeOpRptForm(final List<Long> noticeIds, final String entityNumber,
        final String operationKey, final OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, noticeIds.toArray(), option);
    }

    /**
     * 通知单报表取选中行值求和
     */
    protected static BigDecimal getTotalAmount(final ReportList list, final List<Integer> selectedRows) {
        // Rows of type "2" are skipped. Direction "1" or "i" adds the amount and any other
        // direction subtracts it, so a row of 80 with direction "1" plus a row of 50 with another
        // direction gives 30.
        BigDecimal total = BigDecimal.ZERO;
        if (list == null) {
            return total;
        }
        if (selectedRows.isEmpty()) {
            return total;
        }
        final AbstractReportListModel listModel = (AbstractReportListModel)list.getReportModel();
        // selectedRows must be ascending, because the first and last entries bound the fetch. For
        // [3, 5], rows from 2 to 5 are requested and the counter starts at 3, so only fetched rows
        // counted as 3 and 5 are added.
        final ReportRowSet rowSet =
            listModel.getReportTaskResult().getData(selectedRows.get(0).intValue() - 1, selectedRows.get(selectedRows.size() - 1));
        int i = selectedRows.get(0);
        while (rowSet.next()) {
            if (selectedRows.contains(i) && !"2".equals(rowSet.getObject("rowtype").toString())) {
                final String dc = (String)rowSet.getObject("entrydc");
                if (("1".equals(dc) || "i".equals(dc))) {// 金额方向为正
                    total = total.add((BigDecimal)rowSet.getObject("amount"));
                } else {
                    total = total.add(((BigDecimal)rowSet.getObject("amount")).negate());
                }
            }
            i++;
        }
        return total;
    }

    /**
     * 通知单报表跳转凭证
     */
    protected static void hyperToVoucher(final ReportList list, final HyperLinkClickEvent e) {
        if (null == list || null == e) {
            return;
        }
        // Only clicks on a field whose name ends with "voucherno" open a voucher.
        if (e.getFieldName().endsWith("voucherno")) {
            final IFormView view = list.getView();
            final long voucherId = list.getReportModel().getRowData(e.getRowIndex()).getLong(list.getKey() + "voucherid");
            // Only the voucher's org is queried; try-with-resources closes the DataSet.
            try (final DataSet voucherDt = ((IVoucherQueryService)GLServiceFactory.getService(IVoucherQueryService.class))
                .queryByIds(Collections.singleton(voucherId), null, "org", null)) {
                // If no voucher matches the id, the click does nothing.
                if (voucherDt.hasNext()) {
                    final Row row = voucherDt.next();
                    final Long vchOrgId = row.getLong("org");
                    // The voucher opens in the voucher's own org, and the parameter callback marks
                    // the caller as having permission.
                    VoucherUtil.hyperVoucher(vchOrgId.longValue(), voucherId, view, parameter -> parameter.setHasRight(true));
                }
            }
        }
    }
}
