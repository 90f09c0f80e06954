// Stand-in for the platform's bill operation status: how a bill form opens (new, edit, view).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
