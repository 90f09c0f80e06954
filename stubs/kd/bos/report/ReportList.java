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
    public class ReportModel extends kd.bos.mvc.report.ReportListModel {
        public DynamicObject getRowData(int row) {
            return row == rows.size() && !rows.isEmpty() ? summaryRow() : rows.get(row);
        }

        public int getRowCount() {
            return rows.size();
        }

        @Override
        protected int[] getSelectedRowIndexes() {
            return getSelectRows();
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

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The host: the user clicks the link of a field in a row. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (kd.bos.form.events.HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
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

    /** The report cache: the query parameter a page's report ran with. */
    public ReportCache getReportCache() {
        return new ReportCache();
    }

    /** The report's cache by page. */
    public static class ReportCache {
        public kd.bos.entity.report.ReportQueryParam getReportQueryParam(String pageId) {
            kd.bos.form.IFormView view = host.FormView.page(pageId);
            return view == null ? null : view.getQueryParam();
        }
    }
}
