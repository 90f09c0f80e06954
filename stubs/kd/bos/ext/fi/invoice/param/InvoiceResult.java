// Stand-in for the platform's invoice lookup result of a bill: success with the form that shows its invoices, or the error.
package kd.bos.ext.fi.invoice.param;

import java.io.Serializable;

import kd.bos.form.FormShowParameter;

public class InvoiceResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entityId;
    private Long billId;
    private boolean success;
    private String errorMsg;
    private transient FormShowParameter formShowParameter;

    public InvoiceResult() {
    }

    public InvoiceResult(String entityId, Long billId, FormShowParameter formShowParameter, String errorMsg) {
        this.entityId = entityId;
        this.billId = billId;
        this.formShowParameter = formShowParameter;
        this.success = formShowParameter != null;
        this.errorMsg = errorMsg;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getBillId() {
        return billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String toString() {
        return entityId + ":" + billId + (success ? "" : " " + errorMsg);
    }
}
