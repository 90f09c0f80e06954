// Stand-in for the SDK's report sum-by-year extension point: tells whether a report row sums by year.
package kd.sdk.fi.gl.extpoint.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;

public interface IReportSumByYear {
    SumByYearInfo getSumByYearInfo(FilterInfo filter, DynamicObject row);
}
