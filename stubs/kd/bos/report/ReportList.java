// Stand-in for the platform's report list control: the rows of the last report query and the selected ones.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    private final List<DynamicObject> rows = new ArrayList<>();

    public ReportList(String key, IFormView view) {
        super(key, view);
    }

    /** The host: the rows the last query showed. */
    public void setRows(List<DynamicObject> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    /** The rows of the report. */
    public class ReportModel implements kd.bos.entity.report.IReportListModel {
        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }

        public int getRowCount() {
            return rows.size();
        }
    }

    /** The report list's selection: the rows the user selected. */
    @Override
    public EntryState getEntryState() {
        return new EntryState() {
            @Override
            public int[] getSelectedRows() {
                return getSelectRows();
            }
        };
    }
}
