// Host part: the project's start. Reads typed commands (from the files named as arguments, else standard
// input), one a line, opens forms with their plugins, fires the platform's events in the platform's order
// and prints what a user would see. Tests call run(script), which returns the printed text.
package host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Runner {
    private static PrintStream out = System.out;

    private final Map<String, Object> params = new LinkedHashMap<>();
    private final List<FormView> views = new ArrayList<>();
    /** linkquery ID...: the bills the next list opens to show (a link query). */
    private final List<Object> linkQuery = new ArrayList<>();
    /** on FORM COMMAND...: the open form the command goes to, though another stands in front of it. */
    private FormView target;
    /** pagerow ENTRY N: the entries the next stored bill opened loads a page of (its first N rows). */
    private final Map<String, Integer> pageRows = new LinkedHashMap<>();

    static PrintStream out() {
        return out;
    }

    public static void main(String[] args) throws IOException {
        Runner runner = new Runner();
        runner.start();
        if (args.length == 0) {
            runner.runLines(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toArray(String[]::new));
        }
        for (String arg : args) {
            runner.runLines(Files.readAllLines(Paths.get(arg), StandardCharsets.UTF_8).toArray(new String[0]));
        }
    }

    /** Runs a script on a fresh store and returns what it printed. */
    public static synchronized String run(String script) {
        PrintStream previous = out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        try {
            Runner runner = new Runner();
            runner.start();
            runner.runLines(script.split("\r?\n"));
        } finally {
            out = previous;
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private void start() {
        Store.reset();
        RequestContext.reset();
        Metadata.clear();
        Operations.answers.clear();
    }

    private void runLines(String[] lines) {
        for (String line : lines) {
            String command = line.trim();
            if (command.isEmpty() || command.startsWith("#")) {
                continue;
            }
            out.println("> " + command);
            kd.bos.cache.ThreadCache.clear();
            kd.bos.util.ThreadLocals.removeAll();
            try {
                execute(command);
                // a child form that closed hands the screen back to the form that showed it
                views.removeIf(v -> v.closed && v.getParentView() != null);
            } catch (Exception e) {
                Throwable cause = e;
                while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                out.println("exception: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            }
        }
    }

    private void execute(String command) throws Exception {
        String[] words = command.split("\\s+");
        String rest = command.substring(words[0].length()).trim();
        switch (words[0]) {
            case "data":
                data(rest);
                break;
            case "sql":
                sql(rest);
                break;
            case "param":
                params.put(words[1], rest.substring(words[1].length()).trim());
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(words[1]));
                break;
            case "open":
                open(words, false, false);
                break;
            case "list":
                open(words, true, false);
                break;
            case "select":
                if ("all".equals(words[1])) {
                    ((ListView) view()).selectAll();
                    break;
                }
                // rows by index, or a range of them (0..999)
                ((ListView) view()).select(Arrays.stream(words).skip(1).flatMapToInt(w -> w.contains("..")
                    ? java.util.stream.IntStream.rangeClosed(Integer.parseInt(w.split("\\.\\.")[0]), Integer.parseInt(w.split("\\.\\.")[1]))
                    : java.util.stream.IntStream.of(Integer.parseInt(w))).toArray());
                break;
            case "item":
                if (view() instanceof ListView) {
                    ((ListView) view()).toolbar();
                }
                view().itemClick(words[1]);
                break;
            case "answer":
                view().answer(kd.bos.form.MessageBoxResult.valueOf(words[1]));
                break;
            case "return":
                returnData(rest);
                break;
            case "set": {
                // set FIELD VALUE [ROW]: the value may hold spaces ("quoted" when it ends with a number)
                String value = rest.substring(words[1].length()).trim();
                java.util.regex.Matcher rowed = java.util.regex.Pattern.compile("(.*\\S)\\s+(-?\\d+)").matcher(value);
                int row = rowed.matches() ? Integer.parseInt(rowed.group(2)) : rowOf(words[1]);
                value = rowed.matches() ? rowed.group(1) : value;
                value = value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
                view().edit(words[1], "null".equals(value) ? null : value, row);
                break;
            }
            case "addrow":
                view().getModel().createNewEntryRow(words[1]);
                break;
            case "row":
                view().rowClick(words[1], Integer.parseInt(words[2]));
                break;
            case "entitytype":
                entityType();
                break;
            case "click":
                click(words[1]);
                break;
            case "op":
                view().invokeOperation(words[1]);
                break;
            case "f7":
                f7(words[1], words.length > 2 ? Integer.parseInt(words[2]) : rowOf(words[1]));
                break;
            case "show":
                show(view());
                break;
            case "paramlist":
                params.put(words[1], Arrays.stream(words).skip(2).map(Long::valueOf).collect(java.util.stream.Collectors.toList()));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(words[1]));
                break;
            case "tick":
                tick(words[1]);
                break;
            case "tab":
                kd.bos.form.control.Tab tab = view().getControl(words[1]);
                if (tab instanceof kd.bos.form.container.Tab) {
                    ((kd.bos.form.container.Tab) tab).setCurrentTab(words[2]);
                }
                for (kd.bos.form.control.events.TabSelectListener listener : tab.getTabSelectListeners()) {
                    listener.tabSelected(new kd.bos.form.control.events.TabSelectEvent(tab, words[2]));
                }
                break;
            case "filter":
                if (!(view() instanceof ListView)) {
                    Reports.filter(view(), words[1], new ArrayList<>(Arrays.asList(words).subList(2, words.length)));
                    break;
                }
                ((ListView) view()).filter(words[1], new ArrayList<>(Arrays.asList(words).subList(2, words.length)));
                break;
            case "search":
                if (!(view() instanceof ListView)) {
                    Reports.search(view());
                    break;
                }
                ((ListView) view()).search();
                break;
            case "switchmode":
                ((ListView) view()).switchMode();
                break;
            case "export":
                ((ListView) view()).export();
                break;
            case "query":
                Reports.runQuery(view());
                break;
            case "scheme":
                Reports.scheme(view(), JSON.parseObject(rest));
                break;
            case "rowdata":
                Entries.setRowData(view(), words[1], Integer.parseInt(words[2]), Arrays.asList(words).subList(3, words.length));
                break;
            case "link":
                if (view().getControl("reportlistap") instanceof kd.bos.report.ReportList) {
                    ((kd.bos.report.ReportList) view().getControl("reportlistap")).fireHyperClick(words[1], Integer.parseInt(words[2]));
                    break;
                }
                if (!(view() instanceof ListView)) {
                    // a hyperlink cell of a form's entry grid (or in a row of a card entry)
                    kd.bos.form.control.EntryGrid entry = view().getControl(view().getModel().entryOf(words[1]));
                    entry.fireHyperClick(words[1], Integer.parseInt(words[2]));
                    break;
                }
                ((ListView) view()).link(words[1], Integer.parseInt(words[2]));
                break;
            case "selectrows":
                view().selectRows(words[1], Arrays.stream(words).skip(2).mapToInt(Integer::parseInt).toArray());
                break;
            case "paramjson":
                params.put(words[1], json(rest.substring(words[1].length()).trim()));
                break;
            case "import":
                Imports.run(words[1], words[2], plugins(words, 3, words[1], kd.bos.form.plugin.impt.BatchImportPlugin.class));
                break;
            case "ok":
                // a lookup list's OK: its selected rows go back to its opener, then it closes (its plugins may keep it open)
                view().returnDataToParent(((ListView) view()).getSelectedRows());
                view().close();
                break;
            case "close":
                if (words.length > 1) {
                    view().closeShown(Integer.parseInt(words[1]));
                } else {
                    view().userClose();
                }
                break;
            case "copy":
                open(words, false, true);
                break;
            case "importbill":
                BillImports.run(words[1], words[2], plugins(words, 3, words[1], AbstractFormPlugin.class));
                break;
            case "delrow":
                view().deleteRow(words[1], Integer.parseInt(words[2]));
                break;
            case "filterf7":
                if (!(view() instanceof ListView)) {
                    Reports.filterF7(view(), words[1]);
                    break;
                }
                ((ListView) view()).filterF7(words[1]);
                break;
            case "comparetypes":
                ((ListView) view()).compareTypes(words[1], Arrays.asList(words).subList(2, words.length));
                break;
            case "openchild":
                // the user opens a form from the current one through an opener this project does not hold
                FormShowParameter child = new FormShowParameter();
                child.setFormId(words[1]);
                child.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
                view().showForm(child);
                open(words, false, false);
                break;
            case "print":
                Prints.print(view(), words[1], Arrays.asList(words).subList(2, words.length));
                break;
            case "moveup":
            case "movedown":
                view().moveEntry(words[1], Integer.parseInt(words[2]), "moveup".equals(words[0]));
                break;
            case "btnperm":
                Analysis.buttonPermission(words[1], words[2], words[3], words[4], command.split("\\s+", 6)[5]);
                break;
            case "rptlink":
                ReportRows.link(view(), words[1], words[2], Integer.parseInt(words[3]));
                break;
            case "tree":
                Reports.tree(view(), rest);
                break;
            case "treeselect":
                Reports.treeSelect(view(), words[1]);
                break;
            case "rptrows":
                ReportRows.rows(view(), words[1], command.split("\\s+", 3)[2]);
                break;
            case "on": {
                // on FORM COMMAND...: the user works in an open form behind the current one (a floating dialog stays open)
                FormView previous = target;
                target = null;
                for (FormView open : views) {
                    if (!open.closed && open.getEntityId().equals(words[1])) {
                        target = open;
                    }
                }
                if (target == null) {
                    target = previous;
                    throw new IllegalArgumentException("no open form " + words[1]);
                }
                try {
                    execute(rest.substring(words[1].length()).trim());
                } finally {
                    target = previous;
                }
                break;
            }
            case "custom":
                // a client event (a shortcut key pressed): its name and arguments
                for (AbstractFormPlugin plugin : view().plugins) {
                    plugin.customEvent(new kd.bos.form.events.CustomEventArgs(view(), words[1], words.length > 2 ? words[2] : ""));
                }
                break;
            case "apiquery": {
                // apiquery ENTITY [LISTPLUGIN SERIALIZER] START LIMIT FIELDS [FILTER]: none named, the entity's metadata names them
                int at = words[2].matches("\\d+") ? 2 : 4;
                OpenApi.query(words[1], at == 4 ? Arrays.asList(words[2]) : Metadata.listPlugins(words[1]),
                    at == 4 ? words[3] : Metadata.plugins(words[1], kd.bos.openapi.api.plugin.ApiSerializerPlugin.class).get(0),
                    Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), words[at + 2],
                    words.length > at + 3 ? command.split("\\s+", at + 4)[at + 3] : null);
                break;
            }
            case "apisave": {
                // apisave ENTITY [SAVEPLUGIN] ROWS: none named, the entity's metadata names it
                boolean named = !words[2].startsWith("[");
                OpenApi.save(words[1], named ? words[2] : Metadata.plugins(words[1], kd.bos.openapi.api.plugin.ApiSavePlugin.class).get(0),
                    command.split("\\s+", named ? 4 : 3)[named ? 3 : 2]);
                break;
            }
            case "apilist":
                OpenApi.list(words[1], command.split("\\s+", 3)[2]);
                break;
            case "linkquery":
                Arrays.stream(words).skip(1).map(Long::valueOf).forEach(linkQuery::add);
                break;
            case "schemerow":
                ((ListView) view()).schemeRow(words[1], words[2], words[3], words[4], words[5]);
                break;
            case "page":
                ((ListView) view()).page(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                break;
            case "sort":
                ((ListView) view()).sort(rest);
                break;
            case "count":
                ((ListView) view()).count();
                break;
            case "totals":
                ((ListView) view()).totals();
                break;
            case "grid":
                view().fireEntryGridBindData(words[1]);
                break;
            case "cell":
            case "dblclick":
                cellClick(words[1], Integer.parseInt(words[2]), words[3], "dblclick".equals(words[0]));
                break;
            case "fill":
                fill(words[1], Integer.parseInt(words[2]), words[3]);
                break;
            case "opresult":
                // opresult KEY fail [VAR=VALUE...] [MESSAGE] | opresult KEY ID...: how the server answers the next KEY operation
                Operations.answer(words[1], "fail".equals(words[2]) ? null
                    : Arrays.stream(words).skip(2).map(Long::valueOf).collect(java.util.stream.Collectors.toList()),
                    "fail".equals(words[2]) ? Arrays.asList(words).subList(3, words.length) : new ArrayList<>());
                break;
            case "tenant":
                // tenant ID COMMAND...: a command (data, sql) run on the store of another tenant
                String onTenant = rest.substring(words[1].length()).trim();
                Store.using(Store.tenant(words[1]), () -> {
                    try {
                        execute(onTenant);
                    } catch (Exception e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    return null;
                });
                break;
            case "upload":
            case "remove":
                upload(words, "upload".equals(words[0]));
                break;
            case "pagerow":
                pageRows.put(words[1], Integer.valueOf(words[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** The plugins a command names from its word FIRST on, else those of the kind that the form's metadata names. */
    private static List<String> plugins(String[] words, int first, String formId, Class<?> kind) throws ClassNotFoundException {
        return words.length > first ? Arrays.asList(words).subList(first, words.length) : Metadata.plugins(formId, kind);
    }

    private FormView view() {
        if (views.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        if (target != null && !target.closed) {
            return target;
        }
        // commands go to the last form still open (a closed child hands back to its opener)
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!views.get(i).closed) {
                return views.get(i);
            }
        }
        return views.get(views.size() - 1);
    }

    private int rowOf(String field) {
        String entry = view().getModel().entryOf(field);
        return entry == null ? -1 : view().getModel().getEntryCurrentRowIndex(entry);
    }

    /** Loads rows into the store: a JSON file (or class-path resource) of entity number -> rows. */
    private void data(String file) throws IOException {
        JSONObject json = JSON.parseObject(Imports.read(file), com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String entity : json.keySet()) {
            JSONArray rows = json.getJSONArray(entity);
            MainEntityType type = Metadata.get(entity);
            for (int i = 0; i < rows.size(); i++) {
                Store.current().save(object(type, rows.getJSONObject(i)));
            }
            out.println(rows.size() + " " + entity + " rows loaded");
        }
    }

    static DynamicObject object(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, JSONObject row) {
        DynamicObject object = new DynamicObject(type);
        FormModel.defaults(type, object);
        for (String key : row.keySet()) {
            DynamicProperty property = type.getProperty(key);
            if (property == null) {
                throw new IllegalArgumentException("no field " + key + " on " + type.getName());
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection entries = object.getDynamicObjectCollection(key);
                JSONArray entryRows = row.getJSONArray(key);
                for (int i = 0; i < entryRows.size(); i++) {
                    entries.add(object(((EntryProp) property).getDynamicCollectionItemPropertyType(), entryRows.getJSONObject(i)));
                }
            } else {
                object.set(key, Values.convert(property, row.get(key)));
            }
        }
        return object;
    }

    private void sql(String sql) throws SQLException {
        Store.current().ensureMetadataTables();
        try (Statement statement = Store.current().connection().createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet resultSet = statement.executeQuery(sql)) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    while (resultSet.next()) {
                        List<String> cells = new ArrayList<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            cells.add(meta.getColumnLabel(i).toLowerCase() + "=" + Values.format(resultSet.getObject(i)));
                        }
                        out.println(String.join(", ", cells));
                    }
                }
            } else {
                out.println(statement.getUpdateCount() + " rows");
            }
        }
    }

    /**
     * open FORM [PK] PLUGIN...: a new (or, with a PK, the stored) form with its plugins; list ENTITY PLUGIN...:
     * the list of an entity's stored rows; copy FORM PK PLUGIN...: the stored bill opens as a new copy (afterCopyData in
     * place of afterLoadData).
     */
    private void open(String[] words, boolean list, boolean copy) throws ReflectiveOperationException {
        String formId = words[1];
        boolean copying = copy;
        int first = 2;
        Object pk = null;
        if (words.length > 2 && words[2].matches("\\d+")) {
            pk = Long.valueOf(words[2]);
            first = 3;
        }
        FormView parent = views.isEmpty() ? null : view();
        FormShowParameter parameter = null;
        if (parent != null) {
            for (FormShowParameter shown : parent.shownForms) {
                if (formId.equals(shown.getFormId()) || list && shown instanceof ListShowParameter && formId.equals(((ListShowParameter) shown).getBillFormId())) {
                    parameter = shown;
                }
            }
        }
        if (parameter == null) {
            // a report (a form with a report list) opens with a report show parameter
            parameter = list ? new ListShowParameter() : Metadata.get(formId).getControls().containsValue("reportlist")
                ? new kd.bos.report.ReportShowParameter() : new kd.bos.bill.BillShowParameter();
            parameter.setFormId(formId);
            if (list) {
                ((ListShowParameter) parameter).setBillFormId(formId);
            }
            parent = null;
        }
        if (pk == null && parameter instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) parameter).getPkId() != null) {
            // a bill a list opened on a row: that row, for editing, or copied for a new bill
            pk = Long.valueOf(((kd.bos.bill.BillShowParameter) parameter).getPkId().toString());
            copying = parameter.getStatus() == kd.bos.bill.OperationStatus.ADDNEW;
        }
        if (pk != null && !copying && parameter instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) parameter).getPkId() == null) {
            // a stored bill opens for editing
            parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        }
        parameter.getCustomParams().putAll(params);
        params.clear();
        if (list) {
            linkQuery.forEach(((ListShowParameter) parameter)::addLinkQueryPkId);
        }
        linkQuery.clear();
        FormView view = list ? new ListView(Metadata.get(formId), parameter, parent)
            : new FormView(Metadata.get(formId), parameter, parent);
        // without plugins named on the command, the form's metadata names them
        view.addPlugins(list && words.length <= first ? Metadata.listPlugins(formId) : plugins(words, first, formId, AbstractFormPlugin.class));
        views.add(view);
        view.fireGetEntityType();
        view.fire("initialize");
        view.fire("registerListener");
        if (list && ((ListView) view).hasFilterContainer()) {
            view.getModel().createNewData();
            ((ListView) view).load();
        } else if (list) {
            List<DynamicObject> rows = ((ListView) view).rows();
            for (int i = 0; i < rows.size(); i++) {
                out.println("  [" + i + "] " + Values.format(rows.get(i)) + " " + rows.get(i).values().get("name"));
            }
            view.getModel().createNewData();
        } else if (pk == null) {
            view.fire("createNewData");
            view.getModel().createNewData();
            view.fire("afterCreateNewData");
        } else {
            DynamicObject data = Store.current().loadById(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " " + pk);
            }
            view.getModel().setData(copying ? BillImports.copy(data) : data);
            if (!copying) {
                pageRows.forEach(view::loadPage);
            }
            pageRows.clear();
            view.fire(copying ? "afterCopyData" : "afterLoadData");
        }
        if (!list || !((ListView) view).hasFilterContainer()) {
            // a list with a filter container binds its data when it queries
            view.fire("beforeBindData");
        }
        view.fire("afterBindData");
        if (!list && view.getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer) {
            // a report's filter container is built with the form
            Reports.initFilterContainer(view);
        }
        if (parameter instanceof kd.bos.report.ReportShowParameter && ((kd.bos.report.ReportShowParameter) parameter).getQueryParam() != null) {
            // a report opened with a query (a drill-in) loads it as it loads a filter scheme
            Reports.opened(view);
        }
        if (!list) {
            view.fireEntryGridBindData();
            view.fireEntryGridPackageData();
        }
        // a form (or list) that just opened holds no changes of the user
        view.getModel().setDataChanged(false);
    }

    private void click(String key) {
        Control control = view().getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        for (ClickListener listener : control.getClickListeners()) {
            listener.click(new EventObject(control));
        }
    }

    /**
     * upload KEY URL... / remove KEY URL...: the user uploads files into an attachment panel (not saved yet: the panel's
     * attachment data), each a map with its url and name, or removes them; its listeners hear afterUpload (or remove, which
     * may cancel the removal).
     */
    @SuppressWarnings("unchecked")
    private void upload(String[] words, boolean upload) {
        kd.bos.form.control.AttachmentPanel panel = view().getControl(words[1]);
        Object[] urls = new Object[words.length - 2];
        for (int i = 2; i < words.length; i++) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("url", words[i]);
            file.put("name", words[i].substring(words[i].lastIndexOf('/') + 1));
            urls[i - 2] = file;
        }
        kd.bos.form.control.events.UploadEvent event = new kd.bos.form.control.events.UploadEvent(panel, urls);
        for (kd.bos.form.control.events.UploadListener listener : panel.getUploadListeners()) {
            if (upload) {
                listener.afterUpload(event);
            } else {
                listener.remove(event);
            }
        }
        if (upload) {
            for (Object file : urls) {
                panel.getAttachmentData().add((Map<String, Object>) file);
            }
        } else if (!event.isCancel()) {
            panel.getAttachmentData().removeIf(file -> Arrays.asList(words).subList(2, words.length).contains(file.get("url")));
        }
        out.println((upload ? "uploaded " : event.isCancel() ? "removal cancelled " : "removed ") + urls.length + " file(s) on " + words[1]);
    }

    /**
     * cell / dblclick ENTRY ROW FIELD: the user clicks (or double-clicks) a cell of an entry grid: the row and the cell
     * get the focus, the grid's cell-click listeners hear it; a double click also reaches its row-click listeners.
     */
    private void cellClick(String entryKey, int row, String field, boolean twice) {
        kd.bos.form.control.EntryGrid grid = view().getControl(entryKey);
        grid.focusCell(row, field);
        if (view().getControl(field) instanceof kd.bos.form.field.FlexEdit) {
            // a flex cell entered shows the flex editor's items for the row: its pre-render listeners hear it
            ((kd.bos.form.field.FlexEdit) view().getControl(field)).firePreRender();
        }
        kd.bos.form.control.events.CellClickEvent event = new kd.bos.form.control.events.CellClickEvent(grid, row, field);
        for (kd.bos.form.control.events.CellClickListener listener : new ArrayList<>(grid.getCellClickListeners())) {
            if (twice) {
                listener.cellDoubleClick(event);
            } else {
                listener.cellClick(event);
            }
        }
        if (twice) {
            for (kd.bos.form.control.events.RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
                listener.entryRowDoubleClick(new kd.bos.form.control.events.RowClickEvent(grid, row));
            }
        }
    }

    /**
     * fill ENTRY ROW FIELD: batch fill, the value of the cell is filled into the rows below it: the plugins' beforeBatchFillEntry
     * gives the rows a predicate; each row it lets through takes the value as a user's edit.
     */
    private void fill(String entryKey, int row, String field) {
        FormView view = view();
        kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs args = new kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs(field);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeBatchFillEntry(args);
        }
        Object value = view.getModel().getValue(field, row);
        List<Integer> filled = new ArrayList<>();
        for (int i = row + 1; i < view.getModel().getEntryRowCount(entryKey); i++) {
            if (args.getPredicate() == null || args.getPredicate().test(new kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs.RowItem(i, field))) {
                view.getModel().setValue(field, value, i);
                filled.add(i);
            }
        }
        out.println("filled " + entryKey + "." + field + " rows " + filled);
    }

    /** return VALUE: the last form the current one showed closes with this data (null, a number, JSON, rows ID... or text). */
    private void returnData(String value) {
        FormView view = view();
        if (view.shownForms.isEmpty()) {
            throw new IllegalStateException("no form was shown");
        }
        FormShowParameter child = view.shownForms.remove(view.shownForms.size() - 1);
        Object data = value;
        if (child instanceof ListShowParameter && !"null".equals(value) && !value.isEmpty()) {
            // the rows the user picked in the shown list, by id: "11,12" or "rows 11 12"
            data = selectedRows(((ListShowParameter) child).getBillFormId(), value.replaceFirst("^rows\\s+", "").trim().replaceAll("[\\s,]+", ","));
        } else if ("null".equals(value) || value.isEmpty()) {
            data = null;
        } else if (value.matches("-?\\d+")) {
            data = Long.valueOf(value);
        } else if (value.startsWith("{") || value.startsWith("[")) {
            data = JSON.parse(value);
        }
        out.println("closed: " + child.getFormId() + " returning " + Values.format(data));
        view.childClosed(child, data);
    }

    private void f7(String field, int row) {
        BasedataEdit edit = view().getControl(field);
        Object property = view().getModel().getProperty(field);
        String entity = property instanceof kd.bos.entity.property.MulBasedataProp
            ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, row, parameter);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            out.println("f7 " + field + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(edit.getQFilters());
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        filters.addAll(event.getCustomQFilters());
        // a listener may point the lookup at another entity (a flex field's value by its dimension)
        entity = parameter.getBillFormId();
        out.println("f7 " + field + " list " + entity + " filters " + filters);
        for (DynamicObject object : Store.current().load(entity, filters.toArray(new QFilter[0]))) {
            out.println("  " + Values.format(object) + " " + object.getString("name"));
        }
        if (parameter.getCloseCallBack() != null) {
            // a lookup with a close callback hands the picked rows to it (return ROWS) instead of setting the field
            parameter.setParentPageId(view().getPageId());
            view().shownForms.add(parameter);
            out.println("f7 " + field + " answers close callback " + parameter.getCloseCallBack().getActionId());
        }
    }

    static void show(FormView view) {
        out.println("form " + view.getEntityId() + (view.closed ? " (closed)" : ""));
        DynamicObject data = view.getModel().getDataEntity();
        for (DynamicProperty property : view.getModel().getDataEntityType().getProperties()) {
            if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                // a multi-select basedata field shows the objects its rows hold
                out.println("  " + property.getName() + " = " + Values.format(data.get(property.getName())));
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                out.println("  " + property.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    List<String> cells = new ArrayList<>();
                    List<DynamicProperty> subEntries = new ArrayList<>();
                    for (DynamicProperty column : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                        if (column instanceof EntryProp) {
                            subEntries.add(column);
                            continue;
                        }
                        cells.add(column.getName() + "=" + Values.format(rows.get(i).get(column.getName())));
                    }
                    out.println("    [" + i + "] " + String.join(", ", cells));
                    for (DynamicProperty sub : subEntries) {
                        // a sub-entry: its rows under the row that holds them
                        DynamicObjectCollection subRows = rows.get(i).getDynamicObjectCollection(sub.getName());
                        for (int j = 0; j < subRows.size(); j++) {
                            List<String> subCells = new ArrayList<>();
                            for (DynamicProperty column : ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperties()) {
                                subCells.add(column.getName() + "=" + Values.format(subRows.get(j).get(column.getName())));
                            }
                            out.println("      " + sub.getName() + "[" + j + "] " + String.join(", ", subCells));
                        }
                    }
                }
            } else {
                out.println("  " + property.getName() + " = " + Values.format(data.get(property.getName())));
            }
        }
        view.visible.forEach((key, value) -> out.println("  " + key + (value ? " visible" : " hidden")));
        view.states.forEach((key, line) -> out.println("  " + line));
        view.enabled.forEach((key, value) -> out.println("  " + key + (value ? " enabled" : " disabled")));
        if (!view.returned.isEmpty()) {
            out.println("  returned: " + Values.format(view.returned.get("data")));
        }
    }

    /** return on a list: the rows of these ids ("11,12"), with their numbers, as the list's selection. */
    private static kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows(String entity, String ids) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (String id : ids.split(",")) {
            DynamicObject object = Store.current().loadById(entity, id.trim());
            kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(object == null ? id.trim() : object.getPkValue());
            row.setNumber(object == null ? null : object.getString("number"));
            rows.add(row);
        }
        return rows;
    }

    /** entitytype: the host rebuilds the form's data type (getEntityType) and prints where its basedata fields point. */
    private void entityType() {
        FormView view = view();
        view.fireGetEntityType();
        for (DynamicProperty property : view.getModel().getDataEntityType().getProperties()) {
            List<DynamicProperty> fields = new ArrayList<>();
            if (property instanceof EntryProp && !(property instanceof kd.bos.entity.property.MulBasedataProp)) {
                fields.addAll(((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties());
            } else {
                fields.add(property);
            }
            for (DynamicProperty field : fields) {
                if (field instanceof BasedataProp) {
                    out.println("  " + field.getName() + " -> " + ((BasedataProp) field).getBaseEntityId());
                } else if (field instanceof kd.bos.entity.property.MulBasedataProp) {
                    out.println("  " + field.getName() + " -> " + ((kd.bos.entity.property.MulBasedataProp) field).getBaseEntityId());
                }
            }
        }
    }

    /** tick KEY: a started progress bar ticks: its listeners hear onProgress and set the progress shown. */
    private void tick(String key) {
        kd.bos.form.control.ProgressBar bar = view().getControl(key);
        if (!bar.isRunning()) {
            out.println("progress " + key + " not running");
            return;
        }
        kd.bos.form.control.events.ProgressEvent event = new kd.bos.form.control.events.ProgressEvent(bar);
        for (kd.bos.form.control.events.ProgresssListener listener : new ArrayList<>(bar.getProgressListeners())) {
            listener.onProgress(event);
        }
        out.println("progress " + key + " " + event.getProgress() + "%");
    }

    /** A typed custom parameter: JSON (an object, a list, text), whole numbers as Long. */
    private static Object json(String text) {
        Object value = JSON.parse(text);
        return value instanceof Number && !(value instanceof java.math.BigDecimal) ? Long.valueOf(((Number) value).longValue()) : value;
    }
}
