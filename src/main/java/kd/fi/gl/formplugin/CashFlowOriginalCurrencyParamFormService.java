/*
 * Validates and reacts to edits of the cash-flow original-currency parameters for the accounting
 * organization shown in a form view. Before a value is posted back, the start year is checked
 * against the stored system parameter and against cash-flow data in later years. Switching to
 * enabled-with-balance-check is held back until the user confirms. A cancelled post-back refreshes
 * the control so it shows the model's unchanged value. When the enable state changes, the start
 * year is cleared, and after the "donothing" operation runs while the parameter is not disabled,
 * an index upgrade task is registered in its own transaction.
 */
package kd.fi.gl.formplugin;

import com.google.common.collect.Lists;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bd.business.service.dataupgrade.DataUpgradeHelper;
import kd.fi.bd.business.service.dataupgrade.impl.CashFlowCurrencyIndexUpgradeServiceImpl;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.formplugin.cfitem.bdctl.AssignUtil;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class CashFlowOriginalCurrencyParamFormService {

    /**
     * The view whose model holds the parameter fields and whose show parameter supplies the org
     * id; every check, tip and confirm dialog goes through it.
     */
    private final IFormView iFormView;

    protected CashFlowOriginalCurrencyParamFormService(IFormView iFormView) {
        this.iFormView = iFormView;
    }


    /**
     * 操作执行之后
     * @param afterDoOperationEventArgs
     */
    protected void handleAfterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the "donothing" operation queues the upgrade, and only when the enable state is
        // anything other than DISABLED.
        if (afterDoOperationEventArgs.getOperateKey().equals("donothing")
                && !CashFlowOriginalCurrencyEnableState.DISABLED.getValue().equals(iFormView.getModel().getValue("cforicurenablestate"))) {
            // requiresNew runs the task registration in a separate transaction, which
            // try-with-resources closes when the block ends.
            try (TXHandle txHandle = TX.requiresNew()) {
                DataUpgradeHelper.addTask(CashFlowCurrencyIndexUpgradeServiceImpl.class.getSimpleName(), CashFlowCurrencyIndexUpgradeServiceImpl.class.getName());
            }
        }
    }

    /**
     * 字段值修改前
     * @param e
     */
    protected void handleBeforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only the start-year and enable-state keys are checked; any other key returns here, so
        // its post-back is never cancelled.
        String key = e.getKey();
        boolean cancelFieldPostBack;
        switch (key) {
            case "cforicurstartyear":
                // compareWithDB is true here, so re-selecting the year already stored in the
                // database is always accepted without looking for cash-flow data.
                cancelFieldPostBack = shouldCancelStarYearFieldChange((String) e.getValue(), true);
                break;
            case "cforicurenablestate":
                cancelFieldPostBack = shouldCancelEnabledFieldChange((Boolean) e.getValue());
                break;
            default:
                return;
        }

        if (cancelFieldPostBack) {
            e.setCancel(true);
            // 取消回传后模型中的字段值还是原始数据，需要手动更新视图控件状态
            iFormView.updateView(key);
        }
    }

    /**
     * 字段值修改
     * @param e
     */
    protected void handlePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.equals("cforicurenablestate")) {
            // 参数启用情况发生改变，清空开始年度
            iFormView.getModel().setValue("cforicurstartyear", null);
        }
    }

    /**
     * 判断是否应该取消开始年度字段值的修改
     * @param startYearStr 将要选择的日期，如果为空，则使用当前model中日期
     * @param compareWithDB true表示先和数据库中的参数值比较，false表示直接校验
     * @return
     */
    boolean shouldCancelStarYearFieldChange(String startYearStr, boolean compareWithDB) {
        // A null startYearStr means the year already in the model is checked; that is the path
        // used when disabling the parameter.
        Date validateDate;
        if (startYearStr == null) {
            // 取当前model中日期进行比较
            validateDate = (Date) iFormView.getModel().getValue("cforicurstartyear");
        } else {
            // 将要选择的日期进行比较
            validateDate = DateUtils.stringToDate(startYearStr, "yyyy-MM-dd");
        }
        // The stored value is parsed with a time part while the posted value has none, so they
        // match only when the stored time is midnight of the same day.
        String dbStartDate = (String) GLUtil.getSystemParam("cforicurstartyear", getOrgId());
        // 与数据库中记录的日期相同时允许修改
        if (compareWithDB
                && (dbStartDate != null)
                && DateUtils.stringToDate(dbStartDate, "yyyy-MM-dd HH:mm:ss").compareTo(validateDate) == 0) {
            return false;
        }
        // 该期间后是否发生过现金流量业务，如果是则不允许更改，如果不是则允许更改
        Long orgId = getOrgId();
        // Looks for cash-flow data for this organization in the year of validateDate or any later
        // year; if any exists, the tip names the organization and that year.
        boolean bizHappens = CashflowItemCheckUtil.existOnLaterPeriods(Lists.newArrayList(orgId), DateUtils.getYear(validateDate));
        if (bizHappens) {
            iFormView.showTipNotification(ResManager.loadKDString("组织：%1$s，%2$s年（参数启用的年度）及以后，已有现金流量数据，不允许修改当前参数。", "CFOCParamFormService_0",GLApp.instance.formpluginModule(),
                    AssignUtil.getOrgNameById(orgId), DateUtils.getYear(validateDate)));
            // true tells the caller to cancel the post-back.
            return true;
        }
        return false;
    }

    /**
     * 判断是否应该取消启用字段的修改
     * @param enableState
     * @return
     */
    private boolean shouldCancelEnabledFieldChange(Boolean enableState) {
        // A null value has nothing to check, so the post-back proceeds.
        if (enableState == null) {
            return false;
        }

        CashFlowOriginalCurrencyEnableState originalCurrencyEnableState = CashFlowOriginalCurrencyEnableState.fromSystemValue(enableState);
        // 改为启用并校验原币平衡时，弹出确认提示
        if (originalCurrencyEnableState == CashFlowOriginalCurrencyEnableState.ENABLED_WITH_BALANCE_CHECK) {
            // The post-back is always cancelled on this path. The enable state is written later by
            // ConfirmHandler through model.setValue, and only when the dialog returns Yes.
            ConfirmHandler confirmHandler = new ConfirmHandler();
            confirmHandler.setView(iFormView);
            iFormView.showConfirm(
                    ResManager.loadKDString("若启用现金流量原币核算，系统将强制校验原币平衡，请确认是否启用？", "GLParamPlugin_3",
                            GLApp.instance.formpluginModule()), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("enable_balance_check", confirmHandler));
            return true;
        }

        // For disabling with a start year set, the model's year is checked directly against
        // cash-flow data, with no database comparison. Existing data from that year on blocks
        // disabling.
        if (originalCurrencyEnableState == CashFlowOriginalCurrencyEnableState.DISABLED) {
            // 修改参数值为不启用，需要校验开始年度及以后是否已有现金流量数据
            if (iFormView.getModel().getValue("cforicurstartyear") != null) {
                return shouldCancelStarYearFieldChange(null, false);
            } else {
                return false;
            }
        }

        // Any other enable state passes without checks.
        return false;
    }

    /**
     * Reads the "orgid" custom parameter of the form. A missing value raises a KDBizException
     * asking the user to reopen the page, and non-numeric text fails in parseLong.
     */
    private Long getOrgId() {
        Object orgIdParam = iFormView.getFormShowParameter().getCustomParams().get("orgid");
        if (orgIdParam == null) {
            throw new KDBizException(ResManager.loadKDString("获取“核算组织”失败，请尝试重新打开页面。", "CFOCParamFormService_2",GLApp.instance.formpluginModule()));
        }
        return Long.parseLong(orgIdParam.toString());
    }

    /**
     * Callback for the balance-check confirm dialog, given its view through setView when the
     * dialog opens. Any result other than Yes leaves the model
     * unchanged, so the enable state keeps its earlier value.
     */
    public static class ConfirmHandler implements IConfirmCallBack {

        private IFormView iFormView;

        public void confirmCallBack(MessageBoxClosedEvent e) {
            IDataModel model = iFormView.getModel();
            if (e.getResult() == MessageBoxResult.Yes) {
                model.setValue("cforicurenablestate", CashFlowOriginalCurrencyEnableState.ENABLED_WITH_BALANCE_CHECK.getValue());
            }
        }

        public void setView(IFormView formView) {
            this.iFormView = formView;
        }
    }
}
