// Stand-in for the platform's bill show parameter: a bill form, new or opened on a stored pk, in a status (new, edit, view).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private boolean hasRight;

    /** The opener vouches for the user's right to see the bill (no permission check when shown). */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
        setCustomParam("hasright", hasRight);
    }

    public boolean isHasRight() {
        return hasRight;
    }

    private BillOperationStatus billStatus;

    /** The bill status (new, edit, view), which is also the status the bill opens in. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    /** The status by its value (0 new, 1 edit, 2 view). */
    public void setBillStatusValue(int value) {
        setStatus(OperationStatus.values()[value]);
    }
}
