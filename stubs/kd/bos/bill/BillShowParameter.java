// Stand-in for the platform's bill show parameter: a bill form, new or opened on a stored pk.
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
}
