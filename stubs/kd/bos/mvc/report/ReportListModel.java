// Stand-in for the platform's report list model implementation: the rows of a report list.
package kd.bos.mvc.report;

import kd.bos.entity.report.IReportListModel;

public abstract class ReportListModel implements IReportListModel {
}
