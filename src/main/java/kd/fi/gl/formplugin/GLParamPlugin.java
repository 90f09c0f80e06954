/*
 * Drives the general-ledger parameter form by passing form events to
 * CashFlowOriginalCurrencyParamFormService and CommonAssistParamFormService, while handling two
 * fields itself. Turning isbizvoucher on shows bizvoucherdate and stamps it with the current time.
 * Turning it off asks for confirmation, and the answer arrives in confirmCallBack. Moving
 * timetosend to an earlier node runs validateForTimeToSend, which lists vouchers still without a
 * notice and offers to restore the saved node. Both flows depend on the callback ids set when a
 * dialog opens matching the ones parsed in confirmCallBack.
 */
package kd.fi.gl.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;

/**
 * <p>
 * 总帐参数设置表单插件
 * </p>
 *
 * @see AbstractFormPlugin
 */
public class GLParamPlugin extends AbstractFormPlugin {

    /**
     * Each handler builds a fresh service around the current view, so this plugin keeps no state
     * between events.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        new CashFlowOriginalCurrencyParamFormService(getView()).handleAfterDoOperation(args);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        new CashFlowOriginalCurrencyParamFormService(getView()).handleBeforeFieldPostBack(e);
        new CommonAssistParamFormService(getView()).handleBeforeFieldPostBack(e);
    }

    /**
     * 校验所有状态通过的凭证是否小于当前发送节点，如果有报错，则把发送节点还原成原本状态
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Only timetosend is checked before a change; every other property passes through
        // unvalidated.
        String propName = e.getProperty().getName();
        switch (propName) {
            case "timetosend":
                validateForTimeToSend(e);
                break;
            default:
        }

    }

    /**
     * Sets the date field's visibility from the stored flag, so a new form matches the saved
     * setting before the assist-parameter service runs.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean isbizvoucher = (Boolean) this.getModel().getValue("isbizvoucher");
        if (isbizvoucher) {
            this.getView().setVisible(true, "bizvoucherdate");
        } else {
            this.getView().setVisible(false, "bizvoucherdate");
        }
        new CommonAssistParamFormService(getView()).afterCreateNewData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        new CashFlowOriginalCurrencyParamFormService(getView()).handlePropertyChanged(args);
        String fieldKey = args.getProperty().getName();
        if("isbizvoucher".equals(fieldKey)){
            Boolean isbizvoucher = (Boolean) this.getModel().getValue("isbizvoucher");
            //是否启用业务凭证功能
            DistributeCache distributeCache = CacheHelper
                    .getDistributeCache(CacheModule.ISBIZVOUCHER);
            // Both cached entries are dropped on every toggle, whichever way it goes, so later
            // reads must reload the setting.
            distributeCache.remove("isbizvoucher");
            distributeCache.remove("openorgbizvoucher");
            if (isbizvoucher){
                this.getView().setVisible(true, "bizvoucherdate");
                getModel().setValue("bizvoucherdate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            } else {//禁用业务凭证功能
                // The flag stays false while the dialog is open; confirmCallBack sets it back to
                // true on Cancel and hides the date field otherwise.
                this.getView().showConfirm(ResManager.loadKDString("禁用操作会导致历史数据不可查看，是否继续禁用？", "GLParamPlugin_2", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeisbizvoucher", this));
            }
        }
    }

    /**
     * Runs before the change is applied. It needs an orgid custom parameter and throws
     * KDBizException when that parameter is missing.
     */
    public void validateForTimeToSend(PropertyChangedArgs e) {
        // 调整发送时机
        ChangeData changeData = e.getChangeSet()[0];
        //获取组织
        Long orgId = Long.parseLong(Optional.ofNullable(getView().getFormShowParameter().getCustomParams().get("orgid"))
                .orElseThrow(() -> new KDBizException("org not found")).toString());
        // When the organisation has no saved value, the current node is taken as "B".
        String sysTimeToSend = (String) Optional.ofNullable(GLUtil.getSystemParam("timetosend", orgId)).orElse("B");
        String newTimeToSend = (String) changeData.getNewValue();
        // The values are compared as strings, so only a value sorting before the saved one
        // triggers the check; choosing the same or a later node passes without any query.
        if (newTimeToSend.compareTo(sysTimeToSend) < 0) {// 紧前点 -> 紧后点. 将影响之前已经状态通过的凭证
            // Shows or hides a loading mask on the parent view, and does nothing when the form has
            // no parent.
            Function<String, Boolean> lock = act -> {
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    if (act.equals("show")) {
                        parentView.showLoading(new LocaleString(ResManager.loadKDString("校验凭证中", "GLParamPlugin_1", "fi-gl-formplugin", new Object[0])));
                    } else if (act.equals("hide")) {
                        parentView.hideLoading();
                    }
                }
                return true;
            };
            // The finally block removes the mask even when the lookup or the message throws.
            try {
                //锁定父窗口
                lock.apply("show");
                // Collects every node from the new one up to, but not including, the saved one,
                // one character each; for example, new "A" and saved "C" give ["A", "B"].
                List<String> checkStatus = new ArrayList<>(5);
                for (char i = newTimeToSend.charAt(0); i < sysTimeToSend.charAt(0); i++) {
                    checkStatus.add(String.valueOf(i));
                }
                // Returns the voucher numbers in those statuses for this organisation that have
                // had no notice sent.
                List<String> nonNoticeVchs = NoticeUtils.getNonNoticeVchs(checkStatus, orgId);
                if (!nonNoticeVchs.isEmpty()) {
                    ComboEdit time = (ComboEdit) this.getControl("timetosend");
                    // Strips the commas from the list's bracketed text, so a list of V1 and V2
                    // becomes "[V1 V2]".
                    String voucherNos = nonNoticeVchs.toString().replaceAll(",", "");
                    // Maps each node to its combo item caption and joins the captions with "、" for
                    // the message.
                    String checkStatusTxt = checkStatus.stream().map(v -> {
                        String itemName = ((ComboProp) time.getProperty()).getItemByName(v);
                        return itemName;
                    }).reduce((x, y) -> x + "、" + y).orElse("error");
                    String tips = String.format(ResManager.loadKDString(
                            "存在状态未通过当前发送节点（%s）且未发送通知单的往来凭证，请检查发送后再修改发送通知单节点：",
                            "GLParamPlugin_0", "fi-gl-formplugin", new Object[0]), checkStatusTxt);
                    // The callback id carries the saved node as its last character so that
                    // confirmCallBack can restore it on Cancel.
                    this.getView().showMessage(tips + voucherNos, MessageTypes.Default
                            , new ConfirmCallBackListener("switchmode_" + sysTimeToSend, this));
                }
            } finally {
                //解锁父窗口
                lock.apply("hide");
            }
        }

    }

    /**
     * Lets the assist-parameter service adjust the form once data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        new CommonAssistParamFormService(getView()).afterBindData();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Takes the last character of an id such as "switchmode_B" as the node to put back, so the
        // restore works only for single-character nodes.
        if (callBackId.startsWith("switchmode") && MessageBoxResult.Cancel.equals(e.getResult())) {
            //恢复前端展示的值
            getModel().setValue("timetosend", callBackId.substring(callBackId.length() - 1));
        } else if (callBackId.equals("closeisbizvoucher")){
            // Cancel keeps the business-voucher feature on by restoring the flag; confirming
            // leaves it off and hides the date field.
            if(MessageBoxResult.Cancel.equals(e.getResult())){
                getModel().setValue("isbizvoucher",true);
            } else {
                this.getView().setVisible(false, "bizvoucherdate");
            }
        }
    }
}
