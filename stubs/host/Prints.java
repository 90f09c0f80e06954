// Host part: print FORM [PLUGIN...]: prints the open report with print plugins (none named: the template's "plugins"). The print template
// (src/main/resources/print/FORM.json) names its data sources with their fields, and the stored rows it outputs
// (entity, order, rows a page) through text widgets and grids; the plugins hear loadCustomData for each data source,
// afterOutputWidget for each widget output and endExport.
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.widget.grid.PWGrid;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputGridEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;

final class Prints {
    private Prints() {
    }

    static void print(FormView view, String template, List<String> pluginNames) throws Exception {
        JSONObject json;
        try (InputStream in = Prints.class.getResourceAsStream("/print/" + template + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no print template " + template);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        }
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        List<kd.bos.entity.plugin.AbstractPrintServicePlugin> servicePlugins = new ArrayList<>();
        // without plugins named on the command, the template names them ("plugins")
        for (String name : pluginNames.isEmpty() ? json.getJSONArray("plugins").toJavaList(String.class) : pluginNames) {
            Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
            if (plugin instanceof kd.bos.entity.plugin.AbstractPrintServicePlugin) {
                servicePlugins.add((kd.bos.entity.plugin.AbstractPrintServicePlugin) plugin);
            } else {
                plugins.add((AbstractPrintPlugin) plugin);
            }
        }
        String formId = view.getEntityId();
        // a main data source: its rows are the pages; the custom data sources are loaded for each page
        List<Object> pages = new ArrayList<>();
        pages.add(null);
        if (json.getJSONObject("main") != null) {
            pages = mainRows(view, json.getJSONObject("main"), plugins);
        }
        JSONObject sources = json.getJSONObject("datasources");
        for (Object page : sources == null ? new ArrayList<>() : pages) {
            for (String name : sources.keySet()) {
                CustomDataSource source = new CustomDataSource(name, formId, view.getPageId(),
                    sources.getJSONArray(name).toJavaList(String.class));
                source.setPkId(page);
                CustomDataLoadEvent event = new CustomDataLoadEvent(source);
                for (AbstractPrintPlugin plugin : plugins) {
                    plugin.loadCustomData(event);
                }
                if (!plugins.isEmpty()) {
                    FormView.print("print data " + name + ": " + event.getCustomDataRows());
                }
                // the older print API: the data entities of the data source
                kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs args = new kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs(name, view.getPageId(),
                    source.getQueryField());
                for (kd.bos.entity.plugin.AbstractPrintServicePlugin plugin : servicePlugins) {
                    plugin.customPrintDataEntities(args);
                }
                if (!servicePlugins.isEmpty()) {
                    List<Object> entities = new ArrayList<>();
                    for (DynamicObject entity : args.getDataEntities()) {
                        entities.add(entity.values());
                    }
                    FormView.print("print data " + name + ": " + entities);
                }
            }
        }
        JSONObject output = json.getJSONObject("output");
        if (output != null) {
            output(output, plugins);
        }
        EndExportEvent end = new EndExportEvent(formId);
        for (AbstractPrintPlugin plugin : plugins) {
            plugin.endExport(end);
        }
        FormView.print("print exported: " + template);
    }

    /**
     * The template's main data source ("main": name, fields, children: entry data source -> fields): the plugins may add fields
     * (beforeLoadData); its rows are the bills a list selected, else the open bill (a report page has none), with their entries,
     * each field typed by its value or property; the plugins may change or replace them (afterLoadData); they are printed, and
     * their ids returned as the pages.
     */
    private static List<Object> mainRows(FormView view, JSONObject main, List<AbstractPrintPlugin> plugins) {
        String name = main.getString("name");
        kd.bos.print.core.data.datasource.MainDataSource source = new kd.bos.print.core.data.datasource.MainDataSource(name, view.getPageId(),
            main.getJSONArray("fields").toJavaList(String.class));
        JSONObject children = main.getJSONObject("children");
        if (children != null) {
            for (String child : children.keySet()) {
                source.getChildrenDs().add(new kd.bos.print.core.data.datasource.PrtDataSource(child, children.getJSONArray(child).toJavaList(String.class)));
            }
        }
        for (AbstractPrintPlugin plugin : plugins) {
            plugin.beforeLoadData(new kd.bos.print.core.plugin.event.BeforeLoadDataEvent(source));
        }
        List<Object> ids = new ArrayList<>();
        if (view instanceof ListView) {
            // each selected bill once (a list of entry rows selects a bill once per row)
            ids.addAll(((ListView) view).getSelectedRows().stream().map(row -> row.getPrimaryKeyValue()).distinct().collect(java.util.stream.Collectors.toList()));
        } else if (name.equals(view.getEntityId()) && view.getModel().getDataEntity().getLong("id") != 0L) {
            ids.add(view.getModel().getDataEntity().getPkValue());
        }
        List<kd.bos.print.core.data.DataRowSet> rows = new ArrayList<>();
        kd.bos.print.service.dataprovider.utils.DataRowSetHelper helper = new kd.bos.print.service.dataprovider.utils.DataRowSetHelper();
        for (Object id : ids) {
            DynamicObject bill = Store.current().loadById(name, id);
            kd.bos.print.core.data.DataRowSet row = helper.toDataRowSet(bill, withId(source.getQueryField()));
            for (kd.bos.print.core.data.datasource.PrtDataSource child : source.getChildrenDs()) {
                String entry = child.getDsName().substring(child.getDsName().indexOf('.') + 1);
                List<kd.bos.print.core.data.DataRowSet> entryRows = new ArrayList<>();
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                    entryRows.add(helper.toDataRowSet(entryRow, withId(child.getQueryField())));
                }
                row.put(entry, new kd.bos.print.core.data.field.CollectionField(entryRows));
            }
            rows.add(row);
        }
        kd.bos.print.core.plugin.event.AfterLoadDataEvent event = new kd.bos.print.core.plugin.event.AfterLoadDataEvent(source, rows);
        for (AbstractPrintPlugin plugin : plugins) {
            plugin.afterLoadData(event);
        }
        List<Object> pages = new ArrayList<>();
        for (kd.bos.print.core.data.DataRowSet row : event.getDataRowSets()) {
            FormView.print("print data " + name + ": " + row);
            pages.add(row.getField("id") == null ? null : row.getField("id").getValue());
        }
        return pages;
    }

    private static List<String> withId(List<String> fields) {
        List<String> all = new ArrayList<>();
        all.add("id");
        for (String field : fields) {
            if (!all.contains(field)) {
                all.add(field);
            }
        }
        return all;
    }

    /** The stored rows, a page of pagerows at a time: each text widget per row, each grid per page (its title row first). */
    private static void output(JSONObject output, List<AbstractPrintPlugin> plugins) {
        List<DynamicObject> rows = new ArrayList<>(Store.current().loadAll(output.getString("entity")));
        String order = output.getString("order");
        rows.sort((a, b) -> Query.compare(Query.value(a, order), Query.value(b, order)));
        int pageRows = output.getIntValue("pagerows");
        JSONObject widgets = output.getJSONObject("widgets");
        JSONObject grids = output.getJSONObject("grids");
        int pages = (rows.size() + pageRows - 1) / pageRows;
        for (int page = 0; page < pages; page++) {
            List<DynamicObject> pageRowList = rows.subList(page * pageRows, Math.min(rows.size(), (page + 1) * pageRows));
            for (DynamicObject row : pageRowList) {
                if (widgets != null) {
                    for (String key : widgets.keySet()) {
                        StringBuilder text = new StringBuilder();
                        for (Object path : widgets.getJSONArray(key)) {
                            text.append(text.length() == 0 ? "" : " ").append(Query.value(row, String.valueOf(path)));
                        }
                        fire(plugins, new AfterOutputWidgetEvent(key, page, new TextField(text.toString())));
                    }
                }
            }
            if (grids != null) {
                for (String key : grids.keySet()) {
                    PWGrid grid = new PWGrid();
                    List<String> title = new ArrayList<>();
                    JSONArray columns = grids.getJSONArray(key);
                    for (int i = 0; i < columns.size(); i++) {
                        title.add(columns.getJSONArray(i).getString(0));
                    }
                    grid.getOutputRows().add(new PWGrid.Row(title));
                    for (DynamicObject row : pageRowList) {
                        List<String> cells = new ArrayList<>();
                        for (int i = 0; i < columns.size(); i++) {
                            cells.add(String.valueOf(Query.value(row, columns.getJSONArray(i).getString(1))));
                        }
                        grid.getOutputRows().add(new PWGrid.Row(cells));
                    }
                    fire(plugins, new AfterOutputGridEvent(key, page, grid));
                }
            }
        }
        FormView.print("print output: " + rows.size() + " rows on " + pages + " pages");
    }

    private static void fire(List<AbstractPrintPlugin> plugins, AfterOutputWidgetEvent event) {
        for (AbstractPrintPlugin plugin : plugins) {
            plugin.afterOutputWidget(event);
        }
    }
}
