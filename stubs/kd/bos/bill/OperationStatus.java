// Stand-in for the platform's bill status of a shown form: new, edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status as a number: 0 new, 1 edit, 2 view. */
    public int getValue() {
        return ordinal();
    }
}
