/*
 * Runs as the operation behind both voucher generation and merged voucher generation for
 * final-processing schemes. Instead of letting the framework run the operation, it stops it and
 * starts generation asynchronously. The path depends on the "ismerge" flag and on whether a
 * designated period arrived in the operate option. For single generation without a designated
 * period, any historically opened periods are looked up first; a single scheme then lets the user
 * pick one through a list whose close callback returns here. The same callback also receives the
 * result of the asynchronous "createvoucher" step, shows success or failure, and refreshes a list
 * view.
 */
package kd.fi.gl.formplugin;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.fi.gl.util.GLUtil;

/**
 * @Desc 生成凭证和合并生成凭证操作插件
 */
public class FinalProcessing extends DefaultEntityOperate implements ICloseCallBack {
    /**
     * Key read both from the operation's JSON parameter and from the async result map.
     */
    private static final String ISMERGE = "ismerge";

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // The parent's checks still apply; if they veto, nothing is generated.
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        // 改为异步生成凭证，不再继续执行原操作
        this.doGenerateAsync();
        // Always returns false after starting async generation, so the framework's own operation
        // body never runs.
        return false;
    }

    /**
     * 生成凭证异步方法
     */
    protected void doGenerateAsync() {
        Object[] schemeIds = this.getOperateIds().toArray();
        // The operation parameter "parameter" is a JSON string; its "ismerge" entry is read as a
        // boolean, and any value other than "true" (case-insensitive) selects single generation.
        Map<String, Object> paramMap =
            (Map<String, Object>)SerializationUtils.fromJsonString(
                String.valueOf(this.getParameter().get("parameter")), Map.class);
        if (Boolean.parseBoolean(String.valueOf(paramMap.get(ISMERGE)))) {
            // 合并生成凭证
            OperateOption option = getOption();
            // 如有设置指定期间，则从option中获取指定期间。
            if (option.containsVariable("designperiod")) {
                // A designated period from DesignPeriodGenVoucherList arrives as the
                // "designperiod" variable and is forwarded with the whole option.
                FPFormUtil.doGenerateVoucherWithMergeVoucherAsync(this, schemeIds, option);
            } else {
                FPFormUtil.doGenerateVoucherWithMergeVoucherAsync(this, schemeIds);
            }
        } else {

            OperateOption option = getOption();
            if (option.containsVariable("designperiod")) {
                FPFormUtil.doGenerateVoucherWithOptionAsync(this, schemeIds, option);
            } else {
                // 获取历史打开期间
                Set<Long> openPeriodIds = FPFormUtil.getGeneratePeriodByFinalProcessScheme(
                    this.getEntityId(), this.getOperateIds().toArray(new Object[0]));
                // With no historically opened periods, generation starts at once with a fresh,
                // empty option.
                if (openPeriodIds.isEmpty()) {
                    FPFormUtil.doGenerateVoucherWithOptionAsync(this, schemeIds,
                        OperateOption.create());
                } else {
                    // Only one scheme's opened periods can be offered for picking, so several
                    // selected schemes are refused with a tip.
                    if (schemeIds.length > 1) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString(
                                "当前选择多个方案对应的账簿中有历史打开期间，请重新单独选择生成凭证。",
                                "AbstractFinalProcessList_0", "fi-gl-formplugin", new Object[0]));
                    } else {
                        // The callback names this class and "openedperiod-closecallback", so
                        // closedCallBack below resumes generation with the picked period.
                        FPFormUtil.showOpenedPeriodListOnFinalProcessView(this.getView(),
                            openPeriodIds,
                            new CloseCallBack(this.getClass().getName(), "openedperiod-closecallback"));
                    }
                }
            }
        }
    }

    /**
     * 选择打开期间后生成凭证，或处理生成凭证的结果
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The view is taken from the event so that getView() and getOperateIds() below act on the
        // view that raised the callback.
        setView(e.getView());
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        if ("openedperiod-closecallback".equals(actionId) && (returnData instanceof ListSelectedRowCollection)) {
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)returnData;
            Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
            // Only the first selected row is used; for example a selection with ids [1001, 1002]
            // gives period 1001, and an empty selection gives 0.
            Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
            FPFormUtil.doGenerateVoucherWithSpecifiedPeriodAsync(this,
                this.getOperateIds().toArray(new Object[0]), openedPeriod);
        }
        // Result of the async generation: a map with "success", "message", "ismerge" and, on
        // success, "FinalProcessingVouchers".
        if ("createvoucher".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnMap = (Map<String, String>)returnData;
            if (null == returnMap) {
                return;
            }
            boolean success = Boolean.parseBoolean(returnMap.get("success"));
            String message = returnMap.get("message");
            String isMerge = returnMap.get(ISMERGE);
            if (success) {
                getView().showSuccessNotification(message);
                // 生成成功后查询生成的凭证
                OperateOption operateOption = OperateOption.create();
                String finalProcessingVouchers = returnMap.get("FinalProcessingVouchers");
                operateOption.setVariableValue("FinalProcessingVouchers", finalProcessingVouchers);
                // The generated vouchers are passed on as an option variable so the follow-up
                // query can find them.
                FPFormUtil.queryVcouherAfterDoGenVchOp(getView(), operateOption);
            } else {
                // A failure without a message shows nothing and also skips the list refresh below.
                if (StringUtils.isEmpty(message)) {
                    return;
                }
                // The message is deserialized: an OperationResult is shown as a per-row result
                // titled by operation kind, a plain String as an error, and anything else is
                // ignored.
                Object object = GLUtil.fromSerializedString(message);
                if (object instanceof OperationResult) {
                    OperationResult operationResult = (OperationResult)object;
                    String opName =
                        ResManager.loadKDString("生成凭证", "AbstractFinalProcessList_1", "fi-gl-formplugin");
                    if ("true".equalsIgnoreCase(isMerge)) {
                        opName = ResManager.loadKDString("合并生成凭证", "AbstractFinalProcessList_2",
                            "fi-gl-formplugin");
                    }
                    getView().showOperationResult(operationResult, opName);
                } else if (object instanceof String) {
                    String errorMsg = (String)object;
                    getView().showErrorNotification(errorMsg);
                }
            }
            // Runs after both success and failure so the list reflects the new state while keeping
            // the current selection.
            if (getView() instanceof IListView) {
                ((IListView)getView()).refreshWithSelected();
            }
        }
    }

    @Override
    protected Set<Object> getOperateIds() {
        // On a list, the ids are the selected rows' primary keys, so the schemes acted on follow
        // the current selection, not a fixed set.
        if (getView() instanceof IListView) {
            ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
            return Sets.newHashSet(selectedRows.getPrimaryKeyValues());
        }
        // On a bill form the single open bill's primary key is used; any other view yields an
        // empty set.
        IDataModel model = getView().getModel();
        if (model instanceof IBillModel) {
            return Sets.newHashSet(((IBillModel)model).getPKValue());
        }
        return Collections.emptySet();
    }

    @Override
    protected boolean needSplitBatch() {
        return false;
    }

    @Override
    public int getBatchSize() {
        return super.getBatchSize();
    }
}
