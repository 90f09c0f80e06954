/*
 * Handles government diff items on a single voucher edit form, and shows the diff-deal button only
 * for budget books. On submit, the submit is cancelled when the entries' diff properties changed
 * and the voucher already has designed diff items. A confirmation then asks whether to clear them,
 * and answering yes resubmits with submit_clearDiff set, which the check skips. After a successful
 * itemset, the voucher must have a gl_govdiffrecord row and pass isCanDesign before the
 * gl_govdiff_design form opens modally.
 */
package kd.fi.gl.govt.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.govt.business.service.IDiffDealService;

public class VoucherEditDiffDeal extends AbstractBillPlugIn implements ItemClickListener {
    /**
     * Toolbar item key whose visibility follows isBudget each time data is bound.
     */
    private static final String DIFFDEAL = "bar_diffdeal";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDiffDealBtnVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            // 提交时判断。
            if ("submit".equals(operateKey)) {
                // Only confirmCallBack sets this flag, so a resubmit after the user agrees to
                // clear diff items passes without being asked again.
                boolean isClearDiff = "true".equals(formOp.getOption().getVariableValue("submit_clearDiff", ""));
                // 提交动作，非清除差异项
                if (!isClearDiff) {
                    IDataModel model = getModel();
                    Long vchId = (Long) model.getValue("id");
                    // isBudget is evaluated first, so vouchers of non-budget books never reach the
                    // diff-property comparison or the service lookup.
                    if (isBudget() && isDataChange()) {
                        IDiffDealService service = (IDiffDealService) GLServiceFactory
                            .getService(IDiffDealService.class);
                        if (service.isDesign(vchId)) {
                            this.getView().showConfirm(ResManager.loadKDString("凭证已发生变化，是否清空差异项？",
                                "VoucherEditDiffDeal_1", "fi-gl-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("callBackId_clearDesign"));
                            // The first submit is always cancelled while the question is open; the
                            // answer in confirmCallBack decides whether a second submit runs.
                            args.setCancel(true);
                        }
                    }
                }
            } else if ("itemset".equals(operateKey)) {
                // Vouchers in status B that have unsaved edits must be submitted before diff items
                // are set, so itemset is cancelled while the form holds unsaved changes.
                if (getModel().getValue("billstatus").equals("B")) {
                    if (getModel().getDataChanged()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先提交凭证，再“设置差异项”。",
                            "VoucherEditDiffDeal_2", "fi-gl-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if ("itemset".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            // The id is looked up among diff records. An empty result means no record was synced
            // for this voucher; otherwise the single returned id is checked with isCanDesign and
            // then used to open the design form.
            Long vchId = (Long) getModel().getValue("id");
            Set<Long> vchIds = this.getDiffRecordVchIds(vchId);
            if (vchIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未同步差异明细记录，不允许设置差异项。",
                    "VoucherListDiffDeal_2", "fi-gl-formplugin"));
            } else if (!((IDiffDealService) GLServiceFactory.getService(IDiffDealService.class))
                .isCanDesign(vchIds.iterator().next())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("所选凭证无需“设置差异项”。", "VoucherListDiffDeal_4", "fi-gl-formplugin"));
            } else {
                this.openDesignForm(vchIds.iterator().next());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("callBackId_clearDesign".equals(callBackId)) {
            // Yes starts a new submit that carries submit_clearDiff; No leaves the cancelled
            // submit as it is and only reports that submitting failed.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("submit_clearDiff", "true");
                this.getView().invokeOperation("submit", option);
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("提交失败。", "VoucherEdit_40", "fi-gl-formplugin"));
            }
        }
    }

    private Set<Long> getDiffRecordVchIds(Long vchId) {
        // Returns the voucher ids of gl_govdiffrecord rows for this voucher, which is either an
        // empty set or a set holding only vchId.
        QFilter vchFilter = new QFilter("voucher", "=", vchId);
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
        formShowParameter.setCustomParam("voucherId", voucherId);
        // The edit form adds fromEdit=true, which the list plugin does not pass when it opens the
        // same form.
        formShowParameter.setCustomParam("fromEdit", "true");
        this.getView().showForm(formShowParameter);
    }

    private void setDiffDealBtnVisible() {
        this.getView().setVisible(isBudget(), DIFFDEAL);
    }

    private boolean isBudget() {
        // Finds the voucher's book through AccSysUtil from its org and booktype; a voucher without
        // a booktype is treated as non-budget. The org value is cast without a null check, so it
        // must be set.
        IDataModel model = this.getModel();
        long orgId = (Long) ((DynamicObject) model.getValue("org")).get("id");

        Object value = model.getValue("booktype");
        if (value == null) {
            return false;
        }
        long bookTypeId = (Long) ((DynamicObject) value).get("id");
        AccountBookInfo curperiod = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        boolean isbudgat = curperiod.isBudget();
        return isbudgat;
    }

    // 判断凭证是否调整
    private boolean isDataChange() {
        DynamicObjectCollection entries = getModel().getEntryEntity("entries");
        return ((IDiffDealService) GLServiceFactory.getService(IDiffDealService.class))
            .isDiffPropChange(entries);
    }
}
