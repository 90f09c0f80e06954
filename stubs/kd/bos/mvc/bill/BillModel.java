// Stand-in for the platform's bill data model: whether the bill on it comes from an import.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;

public abstract class BillModel extends kd.bos.mvc.form.FormDataModel {
    private boolean fromImport;

    protected BillModel(MainEntityType mainEntityType) {
        super(mainEntityType);
    }

    /** The row becomes the entry's current row (the grid shows the model's current row). */
    public void setEntryCurrentRowIndex(String entryKey, int row, boolean selectRow) {
        setEntryCurrentRowIndex(entryKey, row);
    }

    public boolean isFromImport() {
        return fromImport;
    }

    /** The host: the bill is being made from an imported row. */
    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
