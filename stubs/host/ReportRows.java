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
        LAST_ROWS.put(view, new String[] {listKey, json});
        kd.bos.dataentity.entity.DynamicObjectCollection rowData = typedRows(view, listKey, json);
        Reports.markLimits(view, view.getQueryParam(), rowData.size());
        ReportList list = view.getControl(listKey);
        list.setQueryRows(rowData);
        // the report plugins process the rows before the list shows them
        processRows(view, listKey, rowData);
        list.setRows(rowData);
        // the report's model holds the rows the list shows
        kd.bos.dataentity.entity.DynamicObjectCollection modelRows = view.getModel().getEntryEntity(listKey);
        modelRows.clear();
        modelRows.addAll(rowData);
        FormView.print(listKey + ": " + rowData.size() + " rows");
        printRows(rowData);
        packageData(view, rowData);
        listPackageData(view, listKey, rowData);
    }

    /** The rows (rptrows) a report list last showed, by view: the host's export queries them again. */
    private static final java.util.Map<FormView, String[]> LAST_ROWS = new java.util.WeakHashMap<>();

    private static kd.bos.dataentity.entity.DynamicObjectCollection typedRows(FormView view, String listKey, String json) {
        EntryProp entry = (EntryProp) view.getModel().getDataEntityType().getProperty(listKey);
        JSONArray array = JSON.parseArray(json);
        kd.bos.dataentity.entity.DynamicObjectCollection rowData =
            new kd.bos.dataentity.entity.DynamicObjectCollection(entry.getDynamicCollectionItemPropertyType(), null);
        for (int i = 0; i < array.size(); i++) {
            rowData.add(Runner.object(entry.getDynamicCollectionItemPropertyType(), array.getJSONObject(i)));
        }
        return rowData;
    }

    static void processRows(FormView view, String listKey, kd.bos.dataentity.entity.DynamicObjectCollection rowData) {
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).processRowData(listKey, rowData, view.getQueryParam());
            }
        }
    }

    /**
     * The host exports a report (operation exportexcel): its export progress bar (progressbarap) runs, the last query's rows go through
     * the report plugins again (processRowData) and are printed as exported; then the progress reaches 100 and the bar stops.
     */
    static void exportExcel(FormView view) {
        // the export builds the report's columns
        Reports.query(view);
        Object control = view.getControl("progressbarap");
        kd.bos.form.control.ProgressBar bar = control instanceof kd.bos.form.control.ProgressBar ? (kd.bos.form.control.ProgressBar) control : null;
        if (bar != null) {
            bar.start();
        }
        String[] last = LAST_ROWS.get(view);
        String rowEntity = Reports.rowEntity(view.getEntityId());
        kd.bos.dataentity.entity.DynamicObjectCollection rowData;
        if (last != null) {
            rowData = typedRows(view, last[0], last[1]);
        } else {
            rowData = new kd.bos.dataentity.entity.DynamicObjectCollection(Metadata.get(rowEntity), null);
            rowData.addAll(Reports.storeRows(view, rowEntity));
        }
        processRows(view, last == null ? "reportlistap" : last[0], rowData);
        FormView.print("report exported: " + rowData.size() + " rows");
        printRows(rowData);
        if (bar != null) {
            kd.bos.form.control.events.ProgressEvent event = new kd.bos.form.control.events.ProgressEvent(bar);
            event.setProgress(100);
            for (kd.bos.form.control.events.ProgresssListener listener : new ArrayList<>(bar.getProgressListeners())) {
                listener.onProgress(event);
            }
            FormView.print("progress progressbarap " + event.getProgress() + "%");
            bar.stop();
        }
    }

    /** Each row with the cells that hold a value. */
    private static void printRows(kd.bos.dataentity.entity.DynamicObjectCollection rowData) {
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

    /** The report list's own package-data listeners hear each row; the links a row does not show are printed. */
    private static void listPackageData(FormView view, String listKey, kd.bos.dataentity.entity.DynamicObjectCollection rowData) {
        ReportList list = view.getControl(listKey);
        for (int i = 0; i < rowData.size(); i++) {
            kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(list, rowData.get(i), null);
            for (kd.bos.entity.datamodel.events.PackageDataListener listener : list.getPackageDataListeners()) {
                listener.packageData(event);
            }
            if (!event.getNoLinkKey().isEmpty()) {
                FormView.print("  [" + i + "] no links: " + event.getNoLinkKey());
            }
        }
    }

    /** The report's cells are packed for the screen (packageData on each column of kind "column"); cells shown otherwise are printed. */
    private static void packageData(FormView view, kd.bos.dataentity.entity.DynamicObjectCollection rowData) {
        for (int i = 0; i < rowData.size(); i++) {
            for (java.util.Map.Entry<String, String> control : view.type.getControls().entrySet()) {
                if (!"column".equals(control.getValue()) || rowData.get(i).getDynamicObjectType().getProperty(control.getKey()) == null) {
                    continue;
                }
                Object value = rowData.get(i).get(control.getKey());
                kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.report.ReportColumn(control.getKey()), rowData.get(i), value);
                for (kd.bos.form.plugin.AbstractFormPlugin plugin : view.plugins) {
                    if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                        ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).packageData(event);
                    }
                }
                if (event.getFormatValue() != value) {
                    FormView.print("  [" + i + "] " + control.getKey() + " shows " + Values.format(event.getFormatValue()));
                }
            }
        }
    }

    /** rptlink LIST FIELD ROW: the user clicks the link of a field in a row of a report list (the row gets the focus). */
    static void link(FormView view, String listKey, String field, int row) {
        ((ReportList) view.getControl(listKey)).fireHyperClick(field, row);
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
