/*
 * Adds a toolbar item to a bill form that lets the user pick a designated period before generating
 * vouchers. A click looks up the period type of the account book given by the model's org and book
 * type. It then opens "gl_designated_period" modally with that period type and registers this
 * plugin for its close. When that form closes with return data, the data is passed as the
 * "designperiod" option to the "glcreatevoucher" operation.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.gl.accsys.AccountBookInfo;

public class DesignPeriodGenVoucherEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would never receive clicks on the designgenvch
        // item.
        addItemClickListeners(DESIGN_GEN_VCH);
    }

    private static final String PERIODTYPE = "periodtype";
    protected static final String DESIGN_GEN_VCH = "designgenvch";
    private static final String GL_CREATE_VOUCHER_OPERATION = "glcreatevoucher";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (DESIGN_GEN_VCH.equals(itemKey)) {
            long defaultPeriodId = getDefaultPeriodTypeId();
            // A period type id of 0 means the account book has none, so no form is opened.
            if (defaultPeriodId != 0) {
                showDesignationForm(defaultPeriodId);
            }
        }
    }

    private long getDefaultPeriodTypeId() {
        // Both model values are cast to Long; together they identify the account book whose period
        // type is used.
        Long orgId = (Long) this.getModel().getValue("org_id");
        Long bookTypeId = (Long) this.getModel().getValue("bookstype_id");
        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);
        long periodTypeId = accountBookInfo.getPeriodTypeId();
        return periodTypeId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id matches the CloseCallBack created in showDesignationForm, so only closes
        // of the period form get here.
        if ("designperiod".equals(actionId)) {
            // Closing the period form without return data, for example by cancelling, generates no
            // voucher.
            if (evt.getReturnData() != null) {
                OperateOption operateOption = OperateOption.create();
                // The return data is passed on as its String.valueOf text.
                operateOption.setVariableValue("designperiod", String.valueOf(evt.getReturnData()));
                this.getView().invokeOperation(GL_CREATE_VOUCHER_OPERATION, operateOption);
            }
        }
    }

    private void showDesignationForm(long periodTypeId) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("gl_designated_period");
        show.getOpenStyle().setShowType(ShowType.Modal);
        // The child form receives the period type as the "periodtype" custom parameter.
        show.setCustomParam(PERIODTYPE, periodTypeId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "designperiod");
        show.setCloseCallBack(closeCallBack);
        this.getView().showForm(show);
    }
}
