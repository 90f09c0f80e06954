// Stand-in for the platform's before-delete-row event: the entry (its property and key) and the indexes of the rows about to be deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs.clone();
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    /** The key of the entry, the name of its property. */
    public String getEntryKey() {
        return entryProp.getName();
    }

    public int[] getRowIndexs() {
        return rowIndexs.clone();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
