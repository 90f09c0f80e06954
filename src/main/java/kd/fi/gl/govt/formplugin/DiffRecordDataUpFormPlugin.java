/*
 * Upgrades government diff-detail data for budget account books in batch. After checkInput passes,
 * diffRecordUp pairs every chosen organization with every chosen book type. It skips pairs whose
 * book is missing or not budget, and runs one GL_PARELLEL_COMPUTE task for each remaining pair.
 * Each task collects the matching vouchers over the periods that overlap the booked-date range and
 * passes them in batches to IDiffDealService.synDiffDeal. The form waits for all tasks before
 * telling the user the result.
 */
package kd.fi.gl.govt.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.govt.business.service.IDiffDealService;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.PermissonType;

public class DiffRecordDataUpFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(DiffRecordDataUpFormPlugin.class);

    /**
     * Besides listening to btnok, this narrows the org picker before it opens: its list is
     * filtered to the organizations matched by the AccSysUtil filter for gl_voucher with VIEW
     * permission.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
        BasedataEdit orgF7 = (BasedataEdit) this.getView().getControl("org");
        orgF7.addBeforeF7SelectListener(evt -> {
            QFilter filter = AccSysUtil.getAccountingOrgFilter("gl_voucher", false, PermissonType.VIEW);
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Validation runs before the key is compared, so the upgrade never starts with an empty
        // org or book type list, or with a missing or over-long date range.
        if (!this.checkInput()) {
            return;
        }
        if (key.equals("btnok")) {
            diffRecordUp();
        }
    }

    private void diffRecordUp() {
        // Values are read again here rather than passed from checkInput; the selected ids of the
        // multi-select fields sit under fbasedataid.id.
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("org");
        DynamicObjectCollection booktypes = (DynamicObjectCollection) getModel().getValue("booktype");
        Date begindate = (Date) getModel().getValue("bookeddate_begindate");
        Date enddate = (Date) getModel().getValue("bookeddate_enddate");

        final List<Future<Boolean>> futures = new ArrayList<>(16);
        // Two organizations and three book types give six book lookups and at most six tasks.
        for (DynamicObject org : orgs) {
            final long org_id = org.getLong("fbasedataid.id");
            for (DynamicObject booktype : booktypes) {
                final long booktype_id = booktype.getLong("fbasedataid.id");
                final AccountBookInfo book = AccSysUtil.getBookFromAccSys(org_id, booktype_id);
                // 无账簿或非预算账簿，跳过
                if (book == null || !book.isBudget()) {
                    continue;
                }
                Future<Boolean> future = ThreadService.submit(() -> {
                    // The book's period type is passed in, so the task can look up period ids of
                    // that type without loading the book again.
                    this.diffRecordUp(org_id, booktype_id, begindate, enddate, book.getPeriodTypeId());
                    return true;
                }, TaskType.GL_PARELLEL_COMPUTE);
                futures.add(future);
            }
        }
        // A task that completes always yields true, so result turns true once any pair has
        // finished. A task that threw surfaces from get, is logged and makes the form report a
        // failure. When every pair was skipped, futures is empty and the no-data tip is shown.
        Boolean result = false;
        Exception failure = null;
        for (Future<Boolean> future : futures) {
            try {
                if (future.get() && !result) {
                    result = future.get();
                }
            } catch (Exception e) {
                logger.error("diffRecordUp error", e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("差异明细数据升级失败：%s", "DiffRecordDataUpFormPlugin_8", "fi-gl-formplugin"), failure.getMessage()));
        } else if (result) {
            getView().showSuccessNotification(ResManager.loadKDString("差异明细数据升级成功。", "DiffRecordDataUpFormPlugin_6", "fi-gl-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据。", "DiffRecordDataUpFormPlugin_7", "fi-gl-formplugin"));
        }
    }

    /**
     * 同步预算分录差异预处理数据
     */
    private void diffRecordUp(long org_id, long booktype_id, Date begindate, Date enddate,
                              long periodTypeId) {

        // A voucher must match the organization and book type, lie in a period of the book's type
        // that overlaps the range, have a booked date inside the inclusive range, and have a
        // billstatus of B or C.
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("org", "=", org_id));
        lstFilters.add(new QFilter("booktype", "=", booktype_id));
        lstFilters.add(new QFilter("period", "in", this.getPeriodIdSet(begindate, enddate, periodTypeId)));
        lstFilters.add(new QFilter("bookeddate", ">=", begindate));
        lstFilters.add(new QFilter("bookeddate", "<=", enddate));
        lstFilters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        final List<Object> vchId = VoucherQueryUtils.queryPrimaryKeys(lstFilters.toArray(new QFilter[0]), null, -1);

        // Ids go out in batches of at most 200, so 450 vouchers become three calls with 200, 200
        // and 50 ids. Each key is cast to Long, and the second set passed is always empty.
        List<List<Object>> partition = Lists.partition(new ArrayList<>(vchId), 200);
        for (List<Object> vchSubList : partition) {
            Set<Long> vchIdSet = vchSubList.stream().map(x -> (Long) x).collect(Collectors.toSet());
            IDiffDealService syn = (IDiffDealService) GLServiceFactory.getService(IDiffDealService.class);
            syn.synDiffDeal(vchIdSet, new HashSet<>(0));
        }
    }

    private Set<Long> getPeriodIdSet(Date begindate, Date enddate, long periodTypeId) {
        // Matches periods that overlap the range rather than lie inside it: a period that starts
        // before begindate still counts if it ends on or after begindate.
        QFilter beginFilter = new QFilter("begindate", "<=", enddate);
        QFilter endFilter = new QFilter("enddate", ">=", begindate);
        QFilter ptFilter = new QFilter("periodtype", "=", periodTypeId);
        return QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[] {beginFilter, endFilter, ptFilter}, null, -1).stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
    }

    private boolean checkInput() {
        // Every check runs even after one fails, so each problem raises its own tip; only the
        // date-span check needs both dates to be present.
        boolean isPass = true;
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("org");
        if (orgs == null || orgs.size() <= 0) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "DiffRecordDataUpFormPlugin_1", "fi-gl-formplugin"));
        }
        DynamicObjectCollection booktypes = (DynamicObjectCollection) getModel().getValue("booktype");
        if (booktypes == null || booktypes.size() <= 0) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择“账簿类型”。", "DiffRecordDataUpFormPlugin_2", "fi-gl-formplugin"));
        }

        Date begindate = (Date) getModel().getValue("bookeddate_begindate");
        if (begindate == null) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择“记账日期.开始”。", "DiffRecordDataUpFormPlugin_3", "fi-gl-formplugin"));
        }
        Date enddate = (Date) getModel().getValue("bookeddate_enddate");
        if (enddate == null) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择“记账日期.结束”。", "DiffRecordDataUpFormPlugin_4", "fi-gl-formplugin"));
        }
        // 限制不超过一年
        if (begindate != null && enddate != null && DateUtils.getDiffDays(begindate, enddate) > 365) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("记账日期范围必须在一年内。", "DiffRecordDataUpFormPlugin_5", "fi-gl-formplugin"));
        }
        return isPass;
    }

}
