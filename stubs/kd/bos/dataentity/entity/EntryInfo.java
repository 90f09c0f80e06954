// Stand-in for the platform's entry paging info: which rows of an entry the grid holds (the stand-in's grids hold all rows on one page).
package kd.bos.dataentity.entity;

public class EntryInfo {
    private final int startRowIndex;
    private final int pageSize;

    public EntryInfo(int startRowIndex, int pageSize) {
        this.startRowIndex = startRowIndex;
        this.pageSize = pageSize;
    }

    public boolean inCurrentPage(int rowIndex) {
        return rowIndex >= startRowIndex && rowIndex < startRowIndex + pageSize;
    }
}
