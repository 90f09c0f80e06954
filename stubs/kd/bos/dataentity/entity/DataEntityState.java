// Stand-in for the platform's data entity state: whether an object was read from the store, and the paging of its entries
// (the first row of the page shown, rows a page, all rows).
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    private final java.util.Map<String, int[]> entryPages = new java.util.HashMap<>();

    private int[] page(String entryKey) {
        return entryPages.computeIfAbsent(entryKey, k -> new int[3]);
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        page(entryKey)[0] = startRowIndex;
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        page(entryKey)[1] = pageSize;
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        page(entryKey)[2] = rowCount;
    }
}
