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

    /** The rows of the last query as it gave them, before the plugins processed them. */
    private final List<DynamicObject> queryRows = new ArrayList<>();

    /** The host: the rows of the last query as it gives them (kept as copies). */
    public void setQueryRows(List<DynamicObject> rows) {
        queryRows.clear();
        rows.forEach(row -> queryRows.add(copy(row)));
    }

    private static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        copy.values().putAll(row.values());
        return copy;
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    private final List<kd.bos.entity.report.AbstractReportColumn> columns = new ArrayList<>();

    /** The host: the columns the last query created. */
    public void setColumns(List<kd.bos.entity.report.AbstractReportColumn> columns) {
        this.columns.clear();
        this.columns.addAll(columns);
    }

    /** The rows of the report. */
    public class ReportModel extends kd.bos.mvc.report.ReportListModel {
        /** The columns of the report's last query. */
        public List<kd.bos.entity.report.AbstractReportColumn> getColumns() {
            return columns;
        }

        /** The query parameter of the view's last query. */
        @Override
        public kd.bos.entity.report.ReportQueryParam getReportQueryParam() {
            return ((host.FormView) getView()).getQueryParam();
        }

        /** A row fetched as the query gave it, processed alone by the report plugins (processRowData); under the rows: the summary row. */
        public DynamicObject getRowData(int row) {
            if (row == rows.size()) {
                return rows.isEmpty() ? null : summaryRow();
            }
            kd.bos.dataentity.entity.DynamicObjectCollection fetched = new kd.bos.dataentity.entity.DynamicObjectCollection(
                queryRows.get(row).getDynamicObjectType(), null);
            fetched.add(copy(queryRows.get(row)));
            ((host.FormView) getView()).processRows(getKey(), fetched);
            return fetched.get(0);
        }

        public int getRowCount() {
            return rows.size();
        }

        @Override
        protected int[] getSelectedRowIndexes() {
            return getSelectRows();
        }

        public kd.bos.dataentity.entity.DynamicObjectCollection getRowData(int start, int count, boolean selectedOnly) {
            kd.bos.dataentity.entity.DynamicObjectCollection result = new kd.bos.dataentity.entity.DynamicObjectCollection(
                rows.isEmpty() ? new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("reportrow") : rows.get(0).getDynamicObjectType(), null);
            java.util.Set<Integer> selected = new java.util.HashSet<>();
            for (int row : getSelectRows()) {
                selected.add(row);
            }
            for (int i = start; i < Math.min(rows.size(), start + count); i++) {
                if (!selectedOnly || selected.contains(i)) {
                    result.add(rows.get(i));
                }
            }
            return result;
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

    /** The summary row under the rows (index: the row count): each decimal column summed. */
    private DynamicObject summaryRow() {
        DynamicObject sum = new DynamicObject(rows.get(0).getDynamicObjectType());
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty field : sum.getDynamicObjectType().getProperties()) {
            if ("decimal".equals(field.getType())) {
                java.math.BigDecimal total = java.math.BigDecimal.ZERO;
                for (DynamicObject row : rows) {
                    total = total.add(row.getBigDecimal(field.getName()));
                }
                sum.set(field.getName(), total);
            }
        }
        return sum;
    }

    private boolean selectedAll;

    private boolean queried;

    /** The rows the last query showed, the query done (the host runs a query at once). */
    public void setQueriedRows(List<DynamicObject> rows) {
        setRows(rows);
        queried = true;
    }

    /** The list shows a select-all check box in its header. */
    public void setSelectedAll(boolean selectedAll) {
        this.selectedAll = selectedAll;
    }

    public boolean isSelectedAll() {
        return selectedAll;
    }

    /** The query progress: 100 once a query has shown its rows, else 0. */
    public kd.bos.entity.report.IReportCache getReportCache() {
        return pageId -> queried ? 100 : 0;
    }

    /** Clears the selection. */
    public void clearEntryState() {
        selectRows();
    }

    public void setDefaultSelectRow(boolean defaultSelectRow) {
        host.FormView.state(getView(), getKey(), "defaultselectrow", String.valueOf(defaultSelectRow));
    }

    public void setAsynQuery(boolean asynQuery) {
        host.FormView.state(getView(), getKey(), "asynquery", String.valueOf(asynQuery));
    }

    /** The list runs its query task with the parameter (printed; its rows come from a query plugin this project does not hold). */
    public void submitTask(kd.bos.entity.report.ReportQueryParam queryParam, Object selectedObj) {
        host.FormView.print("report list " + getKey() + " query submitted");
    }

    /** The list is closed with its page (printed). */
    public void close() {
        host.FormView.print("report list " + getKey() + " closed");
    }
}
