/*
 * Handles the set-diff-items action on the voucher list, where the tbldiffdeal button is shown
 * when any budget account book exists. After a successful itemset, exactly one selected voucher is
 * required. It is rejected when its account book is found and is not budget, when its status is A,
 * when no gl_govdiffrecord row exists for it, or when IDiffDealService.isCanDesign refuses it.
 * Otherwise the gl_govdiff_design form opens modally for it.
 */
package kd.fi.gl.govt.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.govt.business.service.IDiffDealService;
import kd.fi.gl.util.QFBuilder;

public class VoucherListDiffDeal extends AbstractListPlugin {
    /**
     * Toolbar item key toggled in beforeBindData.
     */
    private static final String DIFFDEAL = "tbldiffdeal";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setDiffDealBtnVisible();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if ("itemset".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection listSelect = billList.getSelectedRows();
            if (listSelect.isEmpty()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "VoucherListDiffDeal_1", "fi-gl-formplugin"));
            } else {
                if (listSelect.size() > 0) {
                    Object[] primaryKeys = listSelect.getPrimaryKeyValues();
                    // Only a single voucher is supported; selecting two or more shows a tip and
                    // nothing else runs.
                    if (primaryKeys.length > 1) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("仅支持单张凭证设置差异项。", "VoucherListDiffDeal_3", "fi-gl-formplugin"));
                    } else {
                        // The voucher's org and booktype are queried by primary key to find its
                        // account book.
                        QFilter vchFilter = new QFilter("id", "=", primaryKeys[0]);
                        DynamicObject selVch = QueryServiceHelper.queryOne("gl_voucher",
                            "org,booktype,billstatus", new QFilter[] {vchFilter});
                        Long orgId = selVch.getLong("org");
                        Long bookTypeId = selVch.getLong("booktype");

                        QFBuilder qfBuilder = new QFBuilder();
                        qfBuilder.add("org", "=", orgId);
                        qfBuilder.add("bookstype", "=", bookTypeId);
                        // The book is read from cache by org and bookstype. When no book matches,
                        // the check below lets the voucher through; only a book found with
                        // isbudget false stops it.
                        DynamicObject accountBookDynObj =
                            BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "isbudget",
                                qfBuilder.toArray());

                        // 判断凭证所在账簿是否启用预算
                        if (accountBookDynObj != null && !accountBookDynObj.getBoolean("isbudget")) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("凭证所在会计账簿未启用“预算会计”，不允许“设置差异项”。",
                                    "VoucherListDiffDeal_5", "fi-gl-formplugin"));
                            return;
                        }

                        // The status comes from the selected list row, not from the billstatus
                        // queried above; status A, marked as temporary save, stops the action.
                        String billStatus = listSelect.get(0).getBillStatus();
                        // 暂存
                        if ("A".equals(billStatus)) {
                            this.getView().showTipNotification(ResManager
                                .loadKDString("请先提交凭证，再“设置差异项”。", "VoucherListDiffDeal_6", "fi-gl-formplugin"));
                            return;
                        }

                        // Passing the single selected key yields either an empty set or a set
                        // holding only that voucher id, which iterator().next() then picks.
                        Set<Long> vchIds = this.getDiffRecordVchIds(primaryKeys);

                        if (vchIds.isEmpty()) {
                            this.getView().showTipNotification(ResManager
                                .loadKDString("未同步差异明细记录，不允许设置差异项。", "VoucherListDiffDeal_2", "fi-gl-formplugin"));
                        } else if (!((IDiffDealService) GLServiceFactory.getService(IDiffDealService.class))
                            .isCanDesign(vchIds.iterator().next())) {
                            this.getView().showTipNotification(ResManager
                                .loadKDString("所选凭证无需“设置差异项”。", "VoucherListDiffDeal_4", "fi-gl-formplugin"));
                        } else {
                            this.openDesignForm(vchIds.iterator().next());
                        }
                    }
                }
            }
        }
    }

    private void setDiffDealBtnVisible() {
        this.getView().setVisible(isBudget(), DIFFDEAL);
    }

    private boolean isBudget() {
        // Checks whether any account book in gl_accountbook is budget, with no restriction by
        // organization, so the button is shown for the list as a whole rather than per voucher.
        QFilter isBudgetF = new QFilter("isBudget", "=", "1");
        boolean exiBudgetBook = QueryServiceHelper.exists("gl_accountbook", new QFilter[] {isBudgetF});
        return exiBudgetBook;
    }

    private Set<Long> getDiffRecordVchIds(Object[] selVchIds) {
        // Collects the voucher ids of gl_govdiffrecord rows whose voucher is among the given keys;
        // an empty or missing query result gives an empty set.
        QFilter vchFilter = new QFilter("voucher", "in", selVchIds);
        final DynamicObjectCollection diffDeals = QueryServiceHelper.query("gl_govdiffrecord", "voucher",
            vchFilter.toArray());
        if (diffDeals == null || diffDeals.isEmpty()) {
            return new HashSet<>();
        } else {
            Set<Long> vchIds = diffDeals.stream().map(x -> x.getLong("voucher")).collect(Collectors.toSet());
            return vchIds;
        }
    }

    private void openDesignForm(long voucherId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("gl_govdiff_design");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only voucherId is passed; unlike the edit form, no fromEdit parameter is set.
        formShowParameter.setCustomParam("voucherId", voucherId);
        this.getView().showForm(formShowParameter);
    }

}
