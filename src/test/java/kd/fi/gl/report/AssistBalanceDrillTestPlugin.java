package kd.fi.gl.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The reports that drill into the assist balance report are not in the build yet; this one opens it, as they do, with a
 * query holding dimension items (customers 501 and 502, a note text and a dimension no type uses) on the toolbar item "drill".
 */
public class AssistBalanceDrillTestPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("drill".equals(evt.getItemKey())) {
            FilterInfo filter = new FilterInfo();
            filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Arrays.asList(501L, 502L)), "in"));
            filter.getFlexFilterItems().add(new FilterItemInfo("f0002", "memo", "in"));
            filter.getFlexFilterItems().add(new FilterItemInfo("f0009", "x", "in"));
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("gl_rpt_assistbalance");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setQueryParam(new ReportQueryParam(filter));
            getView().showForm(parameter);
        }
    }
}
