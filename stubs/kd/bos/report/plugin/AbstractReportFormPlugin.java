// Stand-in for the platform's report form plugin base: the report's filter form, its query parameter and events.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** The query parameter of the running (else the last) query, or of the filter as it stands on the form. */
    public ReportQueryParam getQueryParam() {
        return getView() instanceof host.FormView ? ((host.FormView) getView()).getQueryParam()
            : new ReportQueryParam(new FilterInfo(getModel().getDataEntity()));
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, kd.bos.dataentity.entity.DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    /** The report's view. */
    @Override
    public kd.bos.report.IReportView getView() {
        return (kd.bos.report.IReportView) super.getView();
    }

    /** The filter is built for a query (or a scheme): the plugin adds the entry rows it keeps. */
    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    /** A saved scheme is chosen: the plugin puts back the entry rows it kept. */
    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    /** Before a query: false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** The columns that may be sorted or filtered. */
    public void setSortAndFilter(java.util.List<kd.bos.report.events.SortAndFilterEvent> allColumns) {
    }

    /** A report cell is packed for the screen (its value as shown may change). */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    /** The report list is about to show: a plugin may show it as a tree. */
    public void setTreeReportList(kd.bos.report.events.TreeReportListEvent event) {
    }

    /** The filter text the report shows above its list is formatted (a plugin may rewrite it). */
    public void formatDisplayFilterField(kd.bos.report.events.FormatShowFilterEvent evt) {
    }

    /** The host: the report's filter container is built; the plugin hears it with the report's query parameter. */
    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
        filterContainerInit(new kd.bos.form.control.events.FilterContainerInitEvent(args.getFilterContainerInitEvent().getCommonFilterColumns()),
            getQueryParam());
    }

    /** The report's filter container builds its common filter columns. */
    protected void filterContainerInit(kd.bos.form.control.events.FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    /** A lookup of a filter container field opens. */
    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    /** The filter container's search is clicked. */
    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }
}
