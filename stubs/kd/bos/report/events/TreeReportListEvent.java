// Stand-in for the platform's tree-report-list event: whether a report list shows its rows as a tree.
package kd.bos.report.events;

public class TreeReportListEvent {
    private boolean treeReportList;

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    private String treeExpandColId;

    public String getTreeExpandColId() {
        return treeExpandColId;
    }

    public void setTreeExpandColId(String treeExpandColId) {
        this.treeExpandColId = treeExpandColId;
    }
}
