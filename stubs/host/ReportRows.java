// Host part: the rows a report list shows (rptrows), as the report's query plugin, which this project does not hold, would give them.
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;
import kd.bos.report.ReportList;

final class ReportRows {
    private ReportRows() {
    }

    /**
     * rptrows LIST JSON: the list's rows (typed by the form's entry of the list's key) as the query gives them: the report plugins
     * process them (processRowData), then they are printed as the list shows them.
     */
    static void rows(FormView view, String listKey, String json) {
        EntryProp entry = (EntryProp) view.getModel().getDataEntityType().getProperty(listKey);
        JSONArray array = JSON.parseArray(json);
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            rows.add(Runner.object(entry.getDynamicCollectionItemPropertyType(), array.getJSONObject(i)));
        }
        // the report plugins process the rows before the list shows them
        kd.bos.dataentity.entity.DynamicObjectCollection rowData =
            new kd.bos.dataentity.entity.DynamicObjectCollection(entry.getDynamicCollectionItemPropertyType(), null);
        rowData.addAll(rows);
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).processRowData(listKey, rowData, view.getQueryParam());
            }
        }
        ReportList list = view.getControl(listKey);
        list.setRows(rowData);
        FormView.print(listKey + ": " + rows.size() + " rows");
        for (int i = 0; i < rowData.size(); i++) {
            // the cells that hold a value
            List<String> cells = new ArrayList<>();
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty column : rowData.get(i).getDynamicObjectType().getProperties()) {
                Object value = rowData.get(i).get(column.getName());
                if (value != null && !"".equals(value) && !"id".equals(column.getName()) && !"seq".equals(column.getName())) {
                    cells.add(column.getName() + "=" + Values.format(value));
                }
            }
            FormView.print("  [" + i + "] " + String.join(", ", cells));
        }
    }

    /** Before a report query: verifyQuery to the report plugins; one that refuses stops the query. */
    static boolean verifyQuery(FormView view) {
        kd.bos.entity.report.ReportQueryParam param = view.getQueryParam();
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin
                && !((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                FormView.print("report query refused");
                return false;
            }
        }
        return true;
    }

    /**
     * After a report query: the columns of the report lists (their entries' fields) may be made sortable or filterable
     * (setSortAndFilter, printed), then afterQuery.
     */
    static void afterQuery(FormView view) {
        List<kd.bos.report.events.SortAndFilterEvent> columns = new ArrayList<>();
        view.type.getControls().forEach((key, kind) -> {
            if ("reportlist".equals(kind) && view.type.getProperty(key) instanceof EntryProp) {
                for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty field
                    : ((EntryProp) view.type.getProperty(key)).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!"id".equals(field.getName()) && !"seq".equals(field.getName())) {
                        columns.add(new kd.bos.report.events.SortAndFilterEvent(field.getName()));
                    }
                }
            }
        });
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                kd.bos.report.plugin.AbstractReportFormPlugin report = (kd.bos.report.plugin.AbstractReportFormPlugin) plugin;
                if (!columns.isEmpty()) {
                    report.setSortAndFilter(columns);
                }
                report.afterQuery(view.queryParam);
            }
        }
        if (!columns.isEmpty()) {
            FormView.print("report list columns: " + columns);
        }
    }
}
