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

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The host: a click on the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        for (kd.bos.form.events.HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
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

        /** count rows from start. */
        public kd.bos.dataentity.entity.DynamicObjectCollection getRowData(int start, int count) {
            kd.bos.dataentity.entity.DynamicObjectCollection result = new kd.bos.dataentity.entity.DynamicObjectCollection(
                rows.isEmpty() ? new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("reportrow") : rows.get(0).getDynamicObjectType(), null);
            result.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size())));
            return result;
        }
    }
}
