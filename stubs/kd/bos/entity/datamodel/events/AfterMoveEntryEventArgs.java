// Stand-in for the platform's after-move-entry-row event: the entry and the rows moved.
package kd.bos.entity.datamodel.events;

public class AfterMoveEntryEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
