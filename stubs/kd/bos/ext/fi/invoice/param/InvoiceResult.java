// Stand-in for the finance extension's invoice result: for one bill, the form that shows its invoices, or why there is none.
package kd.bos.ext.fi.invoice.param;

import java.io.Serializable;

import kd.bos.form.FormShowParameter;

public class InvoiceResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityId;
    private final Long billId;
    private final boolean success;
    private final transient FormShowParameter formShowParameter;
    private final String errorMsg;

    public InvoiceResult(String entityId, Long billId, FormShowParameter formShowParameter, String errorMsg) {
        this.entityId = entityId;
        this.billId = billId;
        this.success = formShowParameter != null;
        this.formShowParameter = formShowParameter;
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

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return entityId + "#" + billId + (success ? " ok" : " " + errorMsg);
    }
}
