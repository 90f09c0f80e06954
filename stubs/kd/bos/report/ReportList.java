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
        /** The query parameter of the view's last query. */
        @Override
        public kd.bos.entity.report.ReportQueryParam getReportQueryParam() {
            return ((host.FormView) getView()).getQueryParam();
        }

        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }

        public int getRowCount() {
            return rows.size();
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

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The host: a link of a row's field is clicked (the row gets the focus first). */
    public void fireHyperClick(String field, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(this, field, row);
        for (kd.bos.form.events.HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(event);
        }
    }
}
