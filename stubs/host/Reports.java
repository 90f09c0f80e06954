// Host part: the report events of a report's filter form: a saved filter scheme chosen
// (afterSetModelValue), and the columns a query builds (afterCreateColumn, from the controls of kind "column").
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

final class Reports {
    private Reports() {
    }

    /** query: the report's columns are created and the plugins may change them. */
    static void query(FormView view) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        view.type.getControls().forEach((key, kind) -> {
            if ("column".equals(kind)) {
                columns.add(new ReportColumn(key));
            }
        });
        CreateColumnEvent event = new CreateColumnEvent(columns);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterCreateColumn(event);
            }
        }
        FormView.print("report columns: " + columns);
    }

    /**
     * The query of a report (after its columns): the plugins see the query parameter (beforeQuery), which the view keeps as its
     * last query; the rows come from the report's query plugin, which this project does not hold, so the plugins process none.
     */
    static void beforeQuery(FormView view) {
        kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam(
            new kd.bos.entity.report.FilterInfo(view.getModel().getDataEntity()));
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setOtherEntryFilter(param.getFilter());
            }
        }
        if (!param.getFilter().getOtherEntryFilter().isEmpty()) {
            param.getFilter().getOtherEntryFilter().forEach((entry, rows) -> FormView.print("report filter entry " + entry + ": "
                + Values.format(rows.stream().map(row -> row instanceof DynamicObject ? rowValues((DynamicObject) row) : row)
                    .collect(java.util.stream.Collectors.toList()))));
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                FormView.print("report query refused");
                return;
            }
        }
        if (!param.getFilter().getFlexFilterItems().isEmpty()) {
            FormView.print("report dimension filter: " + param.getFilter().getFlexFilterItems());
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        view.queryParam = param;
        FormView.print("report query: custom params " + Values.format(param.getCustomParam()));
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(
            new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("reportrow"), null);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).processRowData("reportlistap", rows, param);
            }
        }
        FormView.print("report rows: " + rows.size());
    }

    /** scheme JSON: a saved filter scheme (read with the form's type) is chosen: the plugins put its values on the form. */
    static void scheme(FormView view, JSONObject values) {
        DynamicObject scheme = Runner.object(view.getModel().getDataEntityType(), values);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).loadOtherEntryFilter(scheme);
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterSetModelValue(scheme);
            }
        }
    }

    /** The values of an entry row, without its id and sequence. */
    static java.util.Map<String, Object> rowValues(DynamicObject row) {
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        row.values().forEach((key, value) -> {
            if (!"id".equals(key) && !"seq".equals(key) && !key.endsWith("_id")) {
                values.put(key, value);
            }
        });
        return values;
    }
}
