// Stand-in for the platform's report list model: the rows a report shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportListModel {
    DynamicObject getRowData(int row);

    int getRowCount();

    /** The rows from start (count of them), only the selected ones when asked. */
    DynamicObjectCollection getRowData(int start, int count, boolean selectedOnly);
}
