// Stand-in for the platform's left tree of a report: its nodes (given by the report's tree query) and the selected one.
package kd.bos.report;

import kd.bos.entity.report.TreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

public class ReportTree extends TreeView {
    private final TreeModel treeModel = new TreeModel();

    public ReportTree(String key, IFormView view) {
        super(key, view);
    }

    public ReportTreeModel getReportModel() {
        return () -> treeModel;
    }

    /** The model of the report tree. */
    public interface ReportTreeModel {
        TreeModel getTreeModel();
    }
}
