// Stand-in for the platform's report list model: the rows a report list shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);

    int getRowCount();

    /** The rows from start, at most count of them; only the selected ones when selectedOnly. */
    kd.bos.dataentity.entity.DynamicObjectCollection getRowData(int start, int count, boolean selectedOnly);
}
