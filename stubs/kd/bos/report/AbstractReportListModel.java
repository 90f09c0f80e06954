// Stand-in for the platform's report list model base: rows by index, ranges of rows (all or the selected ones) and the task result.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportRowSet;

public abstract class AbstractReportListModel implements IReportListModel {
    /** The rows the user selected in the list. */
    protected abstract int[] getSelectedRowIndexes();

    /** The rows from start, at most count of them; only the selected ones when selectedOnly. */
    @Override
    public DynamicObjectCollection getRowData(int start, int count, boolean selectedOnly) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<Integer> selected = new ArrayList<>();
        for (int row : getSelectedRowIndexes()) {
            selected.add(row);
        }
        for (int i = start; i < Math.min(getRowCount(), start + count); i++) {
            if (!selectedOnly || selected.contains(i)) {
                rows.add(getRowData(i));
            }
        }
        return rows;
    }

    /** The result of the list's query task. */
    public ReportTaskResult getReportTaskResult() {
        return new ReportTaskResult();
    }

    /** The rows of the list's query. */
    public class ReportTaskResult {
        /** The rows after the start-th up to the end-th (0-based indexes start+1 to end). */
        public ReportRowSet getData(int start, int end) {
            List<DynamicObject> rows = new ArrayList<>();
            for (int i = Math.max(start + 1, 0); i <= end && i < getRowCount(); i++) {
                rows.add(getRowData(i));
            }
            return new ReportRowSet(rows);
        }
    }
}
