// Host part: an open form: its model, plugins, controls, page cache and what the plugins asked of the
// screen (visible, enabled, notifications, shown forms, returned data, close), printed as it happens.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView, kd.bos.mvc.report.ReportView {
    private static int pages;

    private final String pageId;
    final MainEntityType type;
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final FormView parent;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new TreeMap<>();
    final Map<String, Boolean> visible = new TreeMap<>();
    final Map<String, Boolean> enabled = new TreeMap<>();
    final Map<String, String> states = new TreeMap<>();
    final List<FormShowParameter> shownForms = new ArrayList<>();
    final List<ItemClickListener> itemListeners = new ArrayList<>();
    ConfirmCallBackListener confirm;
    private MessageBoxOptions confirmOptions;
    final Map<String, Object> returned = new LinkedHashMap<>();
    boolean closed;

    protected FormView(MainEntityType type, FormShowParameter showParameter, FormView parent) {
        this.type = type;
        this.showParameter = showParameter;
        this.parent = parent;
        // a form opens on the page id its show parameter was given when it was shown
        this.pageId = showParameter.getPageId() != null ? showParameter.getPageId() : "page" + (++pages);
        this.model = new FormModel(this, type);
        PAGES.put(pageId, this);
    }

    /** The plugins of these classes, each new and given this view, in order. */
    void addPlugins(List<String> classNames) throws ReflectiveOperationException {
        for (String name : classNames) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    public static void print(String line) {
        Runner.out().println(line);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        if (!type.getControls().containsKey(key) && type.getControls().containsKey(key.toLowerCase(java.util.Locale.ROOT))) {
            // control keys are not case-sensitive
            key = key.toLowerCase(java.util.Locale.ROOT);
        }
        Control control = controls.get(key);
        if (control == null) {
            DynamicProperty property = (DynamicProperty) model.getProperty(key);
            control = Controls.create(key, this, property, type.getControls().get(key));
            if (customControls.contains(key)) {
                // a custom control: the plugins may put a control of their own in its place
                kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(key, control);
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.onGetControl(args);
                }
                control = args.getControl();
            }
            if (control == null) {
                return null;
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public String getPageId() {
                return pageId;
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void updateView(String key) {
        // the screen shows the model as it is: nothing to push
    }

    @Override
    public void updateView() {
        // the screen shows the model as it is; a bill re-created on the open form binds again, as a new one does
        if (recreated) {
            recreated = false;
            fire("beforeBindData");
            fire("afterBindData");
        }
    }

    /** The model re-created its bill since the form bound it. */
    boolean recreated;

    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        print("message: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pages));
        }
        shownForms.add(parameter);
        print("form shown: " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType()
            + (parameter.getOpenStyle().getTargetKey() == null ? "" : " in " + parameter.getOpenStyle().getTargetKey())
            + (parameter.getCaption() == null ? "" : ", caption " + parameter.getCaption()) + ") params "
            + Values.format(parameter.getCustomParams()) + shownDetail(parameter));
        if (parameter instanceof ListShowParameter) {
            printList((ListShowParameter) parameter);
        }
    }

    /** A shown list: its entity, filters, selection mode, preselected rows and the rows it offers. */
    private static void printList(ListShowParameter list) {
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        if (!list.getLinkQueryPkIds().isEmpty()) {
            // a link query: only the rows of its ids
            filters.add(new QFilter("id", "in", list.getLinkQueryPkIds()));
        }
        print("  list " + list.getBillFormId() + " filters " + filters + (list.isMultiSelect() ? " multi" : " single")
            + (list.getSelectedRows() == null ? "" : " selected " + Values.format(list.getSelectedRows())));
        if (Metadata.exists(list.getBillFormId())) {
            for (kd.bos.dataentity.entity.DynamicObject row : Store.current().load(list.getBillFormId(), filters.toArray(new QFilter[0]))) {
                print("    " + Values.format(row) + " " + row.values().get("name"));
            }
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmCustomValue = null;
        confirmOptions = options;
        print("confirm (" + options + "): " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** The value the open message box carries back with its answer. */
    private String confirmCustomValue;

    @Override
    public void showConfirm(String message, MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmType, ConfirmCallBackListener listener,
            Map<Integer, String> buttonCaptions, String customValue) {
        showConfirm(message, options, listener);
        confirmCustomValue = customValue;
    }

    /** The user answers the open message box: its callback hears the answer (OK on an OK/Cancel box as Yes). */
    void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        if (listener == null) {
            return;
        }
        if (result == MessageBoxResult.OK && confirmOptions == MessageBoxOptions.OKCancel) {
            result = MessageBoxResult.Yes;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        event.setCustomVaule(confirmCustomValue);
        confirmCustomValue = null;
        if (listener.getPlugin() instanceof IConfirmCallBack) {
            ((IConfirmCallBack) listener.getPlugin()).confirmCallBack(event);
        } else {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** The last form shown with a close callback closes with the data given: the callback hears it. */
    void childClosed(FormShowParameter child, Object data) {
        if (child.getCloseCallBack() == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, child.getCloseCallBack().getActionId(), data);
        Object target = child.getCloseCallBack().getPlugin();
        if (target instanceof String) {
            // a callback named by class: the platform makes a new instance of it
            try {
                target = Class.forName((String) target).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (target instanceof ICloseCallBack) {
            ((ICloseCallBack) target).closedCallBack(event);
        } else {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.closedCallBack(event);
            }
        }
    }

    public static void listenItems(kd.bos.form.IFormView view, ItemClickListener listener) {
        of(view).itemListeners.add(listener);
    }

    /** The host's view behind a view a plugin holds (a plugin may wrap it). */
    static FormView of(kd.bos.form.IFormView view) {
        return view instanceof FormView ? (FormView) view : (FormView) view.getViewNoPlugin(view.getPageId());
    }

    void itemClick(String key) {
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(this, key);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            print("item " + key + " cancelled");
            return;
        }
        ItemClickEvent event = new ItemClickEvent(this, key, key);
        for (ItemClickListener listener : new ArrayList<>(itemListeners)) {
            listener.itemClick(event);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        // the operation: the source of its events
        kd.bos.form.operate.FormOperate operate = Operations.formOperate(this, operateKey, option);
        for (AbstractFormPlugin plugin : plugins) {
            // the plugins may set the operation's options first
            plugin.initOperateOption(new kd.bos.form.events.InitOperateOptionEventArgs(operate));
        }
        for (AbstractFormPlugin plugin : plugins) {
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate, operateKey);
            plugin.beforeDoOperation(args);
            if (args.isCancel()) {
                print("operation " + operateKey + " cancelled");
                return null;
            }
        }
        // save-and-new and submit-and-new save (submit) the bill, then a new bill follows
        String done = operateKey.endsWith("andnew") ? operateKey.substring(0, operateKey.length() - "andnew".length()) : operateKey;
        if ("save".equals(done) || "submit".equals(done)) {
            // a bill is saved without its empty entry rows
            model.clearNoDataRow();
        }
        OperationResult result = Operations.execute(this, done, option);
        if ("save".equals(done) && result != null && result.isSuccess()) {
            // what was saved is no change left to ask about
            model.setDataChanged(false);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        }
        if (!done.equals(operateKey) && result != null && result.isSuccess()) {
            model.createNewData();
            updateView();
        }
        return result;
    }

    /** What an operation of this view acts on: the bill on screen. */
    List<Object> operationTargets() {
        List<Object> targets = new ArrayList<>();
        targets.add(model.getDataEntity());
        return targets;
    }

    @Override
    public void returnDataToParent(Object data) {
        returned.put("data", data);
        print("returned to parent: " + Values.format(data));
    }

    @Override
    public void close() {
        kd.bos.form.events.BeforeClosedEvent event = beforeClosed();
        if (event != null) {
            closeNow(event);
        }
    }

    /** beforeClosed to the plugins: the event, or null when one cancelled the close. */
    private kd.bos.form.events.BeforeClosedEvent beforeClosed() {
        kd.bos.form.events.BeforeClosedEvent event = new kd.bos.form.events.BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            print("close of " + getEntityId() + " cancelled");
            return null;
        }
        return event;
    }

    private void closeNow(kd.bos.form.events.BeforeClosedEvent event) {
        closed = true;
        print("closed: " + getEntityId() + (event.isCheckDataChange() ? "" : " (no unsaved-changes check)")
            + (event.isSkipNoField() ? " (changes of fields without a control not checked)" : ""));
        if (parent != null) {
            parent.shownForms.remove(showParameter);
            parent.childClosed(showParameter, returned.get("data"));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.pageRelease(new java.util.EventObject(this));
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    void fire(String event) {
        EventObject args = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            switch (event) {
                case "initialize":
                    plugin.initialize();
                    break;
                case "registerListener":
                    plugin.registerListener(args);
                    break;
                case "afterCreateNewData":
                    // values set on a new bill while it is made fire no change events
                    model.beginInit();
                    try {
                        plugin.afterCreateNewData(args);
                    } finally {
                        model.endInit();
                    }
                    break;
                case "afterLoadData":
                    plugin.afterLoadData(args);
                    break;
                case "afterCopyData":
                    plugin.afterCopyData(args);
                    break;
                case "createNewData":
                    plugin.createNewData(new kd.bos.entity.datamodel.events.BizDataEventArgs(this));
                    break;
                case "beforeBindData":
                    plugin.beforeBindData(args);
                    break;
                default:
                    plugin.afterBindData(args);
                    break;
            }
        }
    }

    /** The user types a value: refused in a locked field or cell; beforeFieldPostBack (which may cancel it), then the model takes it. */
    void edit(String field, Object value, int row) {
        DynamicProperty property = (DynamicProperty) model.getProperty(field);
        // a flex cell is locked with its flex field
        String flex = property instanceof BasedataProp ? FormModel.flexOf(field) : null;
        if (locked(field, row) || flex != null && locked(flex, row)) {
            print(field + (row < 0 ? "" : "[" + row + "]") + " is locked: not changed");
            return;
        }
        if (property != null && !(property instanceof BasedataProp)
            && java.util.Objects.equals(Values.convert(property, value), model.getValue(field, row))) {
            return; // the value did not change: nothing is posted back
        }
        Object posted = property != null && "boolean".equals(property.getType()) ? Values.convert(property, value) : value;
        kd.bos.form.events.BeforeFieldPostBackEvent event = new kd.bos.form.events.BeforeFieldPostBackEvent(this, field, posted, row);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeFieldPostBack(event);
        }
        if (event.isCancel()) {
            print("post-back of " + field + " cancelled");
            return;
        }
        model.setValue(field, value, row);
        if (flex != null) {
            // a flex cell entered: the row's flex field takes the dimension group (found or new) of its values with all its cells as the
            // change events left them (the cell typed, and the others that hold a value)
            String prefix = field.substring(0, flex.length() + 4);
            Map<String, Object> values = new HashMap<>();
            FormModel.groupValues(model.getValue(flex, row)).forEach((key, id) -> values.put(key, Collections.singletonMap("id", Store.toLong(id))));
            for (DynamicProperty cellProperty : property.getParent().getProperties()) {
                Object entered = cellProperty.getName().startsWith(prefix) ? model.getValue(cellProperty.getName(), row) : null;
                if (entered instanceof DynamicObject || cellProperty.getName().equals(field)) {
                    values.put(cellProperty.getName().substring(prefix.length()), entered instanceof DynamicObject
                        ? Collections.singletonMap("id", Store.toLong(((DynamicObject) entered).getPkValue())) : null);
                }
            }
            java.util.Set<String> shown = FormModel.shown(model.getEntryRowEntity(property.getParent().getName(), row), property.getParent().getProperty(flex));
            if (shown != null) {
                values.keySet().retainAll(shown); // only the dimensions the row's flex field shows
            }
            model.setValue(flex, BillImports.dimensions(values), row);
        }
    }

    private boolean locked(String field, int row) {
        Boolean cell = enabled.get(field + "[" + row + "]");
        return Boolean.FALSE.equals(cell != null ? cell : enabled.get(field));
    }

    void fireBeforePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforePropertyChanged(args);
        }
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        print("loading: " + text);
    }

    @Override
    public void hideLoading() {
        print("loading hidden");
    }

    @Override
    public void showMessage(String message, kd.bos.form.MessageTypes messageType, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmOptions = null;
        print("message (" + messageType + "): " + message);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        print("operation result (" + title + "): " + (result.isSuccess() ? "success" : "failed")
            + (result.getMessage() == null ? "" : ": " + result.getMessage()));
    }
    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", value);
            if (packing) {
                packedCells.add(key + "[" + row + "]");
            }
        }
    }

    /** Cells the last packing of the grids locked or enabled: the next packing starts without them. */
    private final java.util.Set<String> packedCells = new java.util.HashSet<>();
    private boolean packing;

    @Override
    public void cacheFormShowParameter() {
        // the show parameter lives with the view: nothing to keep
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        for (FormView view = this; view != null; view = view.parent) {
            if (view.pageId.equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    /** What a control shows (a label's text, a progress bar's percent), kept for show (states: key -> the line printed). */
    public static void state(IFormView view, String key, String text) {
        of(view).states.put(key, key + ": " + text);
    }

    /** What plugins asked of a control beyond visible/enabled (mustinput, caption, items...), kept for show: "key what value". */
    public static void state(IFormView view, String key, String what, String value) {
        of(view).states.put(key + " " + what, key + " " + what + " " + value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) getPageCache();
        }
        if (serviceClass == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.bill.BillViewPluginProxy(plugins);
        }
        if (serviceClass == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.form.IClientViewProxy() {
                @Override
                public Map<String, Object> getControlMetaState(String key) {
                    Map<String, Object> state = new HashMap<>();
                    if (controls.get(key) instanceof kd.bos.form.field.ComboEdit) {
                        List<List<Object>> items = new ArrayList<>();
                        for (kd.bos.form.field.ComboItem item : ((kd.bos.form.field.ComboEdit) controls.get(key)).getComboItems()) {
                            items.add(java.util.Arrays.asList(item.getValue(), item.getCaption().getLocaleValue()));
                        }
                        state.put("st", items);
                    }
                    return state;
                }

                @Override
                public void invokeControlMethod(String key, String method, Object... args) {
                    print("client: " + key + "." + method + Values.format(args));
                }

                @Override
                public void addAction(String action, Object args) {
                    if ("setShortCuts".equals(action) && args instanceof List) {
                        // the keys the client is to report as shortCuts custom events: nothing the user sees, kept for show
                        List<Object> keys = new ArrayList<>();
                        for (Object set : (List<?>) args) {
                            for (Object item : (List<?>) set) {
                                keys.add(((Map<?, ?>) item).get("shortCuts"));
                            }
                        }
                        state(FormView.this, "client", "shortcuts", String.valueOf(keys));
                        return;
                    }
                    kd.bos.form.IClientViewProxy.super.addAction(action, args);
                }
            };
        }
        if (serviceClass == kd.bos.service.ITimeService.class) {
            return (T) (kd.bos.service.ITimeService) java.util.Date::new;
        }
        if (serviceClass == kd.bos.service.IUserService.class) {
            return (T) (kd.bos.service.IUserService) () -> kd.bos.context.RequestContext.get().getCurrUserId();
        }
        throw new UnsupportedOperationException("no service " + serviceClass.getName());
    }

    /** A bill's pk (a shown list prints its own lines). */
    private static String shownDetail(FormShowParameter parameter) {
        if (parameter instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) parameter).getPkId() != null) {
            return " pk " + ((kd.bos.bill.BillShowParameter) parameter).getPkId();
        }
        if (parameter instanceof kd.bos.report.ReportShowParameter && ((kd.bos.report.ReportShowParameter) parameter).getQueryParam() != null) {
            return " filter " + ((kd.bos.report.ReportShowParameter) parameter).getQueryParam().getFilter();
        }
        if (parameter.getOpenStyle().getInlineStyleCss() != null) {
            return " size " + parameter.getOpenStyle().getInlineStyleCss().getWidth() + " x " + parameter.getOpenStyle().getInlineStyleCss().getHeight();
        }
        return "";
    }

    /** A combo's items were replaced: the screen shows them. */
    public static void comboItemsSet(kd.bos.form.field.ComboEdit combo) {
        List<String> items = new ArrayList<>();
        for (kd.bos.form.field.ComboItem item : combo.getComboItems()) {
            items.add(item.getValue() + " " + item.getCaption());
        }
        print("combo " + combo.getKey() + " items " + items);
    }

    /**
     * A stored bill's entry whose grid pages its rows loads a page: its first rows stay in the bill, the model counts the
     * rest (the platform's split-page load; the model's context variable MODEL_INIT_LOADSPLITPAGE says so).
     */
    void loadPage(String entryKey, int pageRow) {
        kd.bos.form.control.EntryGrid grid = getControl(entryKey);
        grid.setSplitPage(true);
        grid.setPageRow(pageRow);
        model.loadPage(entryKey, pageRow);
        print(entryKey + ": " + model.getEntryEntity(entryKey).size() + " of " + model.getEntryRowCount(entryKey) + " rows loaded");
    }

    /** The user clicks a row of an entry grid: the row gets the focus and the selection, row-click listeners hear it. */
    void rowClick(String entryKey, int row) {
        if (model.getDataEntityType().getProperty(entryKey) != null && row >= model.getEntryEntity(entryKey).size()) {
            // a row off the loaded page (or past the last) is not on screen: the user cannot click it
            print("row " + row + " of " + entryKey + " is not shown: not clicked");
            return;
        }
        model.setEntryCurrentRowIndex(entryKey, row);
        kd.bos.form.control.EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        for (kd.bos.form.control.events.RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(grid, row));
        }
    }

    /**
     * getEntityType: the plugins may change the form's entity type in place or give it another one; the model takes
     * the new one (before it gets data when the form opens).
     */
    void fireGetEntityType() {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(args);
        }
        if (args.getNewEntityType() != null) {
            model.setDataEntityType(args.getNewEntityType());
        }
    }

    @Override
    public void showErrMessage(String title, String message) {
        print("error message (" + title + "): " + message);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(this, key, "metadata", Values.format(metadata));
    }

    /** The grids (or those named: the runner's grid command) bind their rows: their bind-data listeners hear every row. */
    void fireEntryGridBindData(String... keys) {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof kd.bos.form.control.EntryGrid && !((kd.bos.form.control.EntryGrid) control).getDataBindListeners().isEmpty()
                && (keys.length == 0 || java.util.Arrays.asList(keys).contains(control.getKey()))) {
                kd.bos.form.control.EntryGrid grid = (kd.bos.form.control.EntryGrid) control;
                List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
                kd.bos.dataentity.entity.DynamicObjectCollection entries = model.getEntryEntity(grid.getKey());
                for (int i = 0; i < entries.size(); i++) {
                    rows.add(new kd.bos.entity.datamodel.RowDataEntity(i, entries.get(i)));
                }
                kd.bos.form.control.events.EntryGridBindDataEvent event = new kd.bos.form.control.events.EntryGridBindDataEvent(grid, rows);
                for (kd.bos.form.control.events.EntryGridBindDataListener listener : grid.getDataBindListeners()) {
                    listener.entryGridBindData(event);
                }
            }
        }
    }

    /**
     * delrow ENTRY ROW: the user deletes a row of an entry (or of a sub-entry, under the focused row of its parent):
     * beforeDeleteRow (which may cancel), then the row goes (afterDeleteRow).
     */
    void deleteRow(String entryKey, int row) {
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs args =
            new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(model.entryProp(entryKey), new int[] {row});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(args);
        }
        if (args.isCancel()) {
            print("delete of " + entryKey + " row " + row + " cancelled");
            return;
        }
        model.deleteEntryRow(entryKey, row);
        print(entryKey + " row " + row + " deleted");
        if (getControl(entryKey) instanceof kd.bos.form.control.EntryGrid) {
            // the deleted row leaves the grid's selection; the rows after it move up
            kd.bos.form.control.EntryGrid grid = getControl(entryKey);
            grid.selectRows(java.util.Arrays.stream(grid.getSelectRows()).filter(r -> r != row).map(r -> r > row ? r - 1 : r).toArray());
        }
        kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs after =
            new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(model.entryProp(entryKey), new int[] {row});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(after);
        }
    }

    /**
     * close: the user closes the form: beforeClosed (which may cancel); data changed since it opened asks first,
     * unless a plugin turned that check off or the form is a report (a form with a report list: nothing to save).
     */
    void userClose() {
        kd.bos.form.events.BeforeClosedEvent event = beforeClosed();
        if (event == null) {
            return;
        }
        if (event.isCheckDataChange() && model.getDataChanged() && !type.getControls().containsValue("reportlist")) {
            print("confirm (YesNoCancel): the data changed; save it before closing?"
                + (event.isSkipNoField() ? " (changes of fields without a control not checked)" : ""));
        } else {
            closeNow(event);
        }
    }

    @Override
    public void openUrl(String url) {
        print("url opened: " + url);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        print("tip: " + message);
    }

    /** close N: the N-th form this one shows and that is still open closes without data; its close callback hears it. */
    void closeShown(int index) {
        FormShowParameter child = shownForms.remove(index);
        print("closed: " + child.getFormId());
        childClosed(child, null);
    }

    /** The query parameter of the last report query (query), else one of the filter as it stands. */
    kd.bos.entity.report.ReportQueryParam queryParam;

    /** Each command (a user action) works on its own copy of the last query; the command that sets it, on the one it set. */
    @Override
    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return queryParam != null ? kd.bos.cache.ThreadCache.get("queryParam" + getPageId(), () -> (kd.bos.entity.report.ReportQueryParam)
            kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(
                kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(queryParam)))
            : new kd.bos.entity.report.ReportQueryParam(new kd.bos.entity.report.FilterInfo(model.getDataEntity()));
    }

    /** The report plugins process rows of a report list (processRowData) with the last query. */
    public void processRows(String listKey, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        ReportRows.processRows(this, listKey, rows);
    }

    /** The report cache keeps a query parameter for the page. */
    public void setQueryParam(kd.bos.entity.report.ReportQueryParam queryParam) {
        this.queryParam = queryParam;
        kd.bos.cache.ThreadCache.put("queryParam" + getPageId(), queryParam);
    }

    /** The user selects rows of an entry grid (selectrows ENTRY ROW...): the grid's row-selection listeners hear it. */
    void selectRows(String entryKey, int... rows) {
        kd.bos.form.control.EntryGrid grid = getControl(entryKey);
        grid.fireSelectRows(rows);
    }

    /** The grids pack their cells for the screen: their package-data listeners hear every field of every row. */
    void fireEntryGridPackageData() {
        enabled.keySet().removeAll(packedCells);
        packedCells.clear();
        packing = true;
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof kd.bos.form.control.EntryGrid && !((kd.bos.form.control.EntryGrid) control).getPackageDataListeners().isEmpty()) {
                kd.bos.form.control.EntryGrid grid = (kd.bos.form.control.EntryGrid) control;
                for (kd.bos.dataentity.entity.DynamicObject row : model.getEntryEntity(grid.getKey())) {
                    for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty field : row.getDataEntityType().getProperties()) {
                        kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(
                            new kd.bos.form.field.FieldEdit(field.getName(), this), row, row.get(field.getName()));
                        for (kd.bos.entity.datamodel.events.PackageDataListener listener : grid.getPackageDataListeners()) {
                            listener.packageData(event);
                        }
                    }
                }
            }
        }
        packing = false;
    }

    /** moveup/movedown ENTRY ROW: the user moves an entry row up or down (rows renumbered); afterMoveEntryUp/Down, then the grid packs again. */
    void moveEntry(String entryKey, int row, boolean up) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int other = up ? row - 1 : row + 1;
        if (other < 0 || other >= rows.size()) {
            print("row " + row + " of " + entryKey + " cannot move");
            return;
        }
        kd.bos.dataentity.entity.DynamicObject moved = rows.get(row);
        rows.set(row, rows.get(other));
        rows.set(other, moved);
        FormModel.renumber(rows);
        model.setEntryCurrentRowIndex(entryKey, other);
        kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs args = new kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs(entryKey, new int[] {other});
        for (AbstractFormPlugin plugin : plugins) {
            if (up) {
                plugin.afterMoveEntryUp(args);
            } else {
                plugin.afterMoveEntryDown(args);
            }
        }
        fireEntryGridPackageData();
    }

    /** The open views by page id (the session's pages). */
    private static final Map<String, FormView> PAGES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The view of a page, while it is open. */
    public static FormView page(String pageId) {
        FormView view = PAGES.get(pageId);
        return view == null || view.closed ? null : view;
    }

    /** A form this one shows closes by itself (a finished job form): its close callback hears it. */
    public void closeShownForm(FormShowParameter child) {
        int index = shownForms.indexOf(child);
        if (index >= 0) {
            closeShown(index);
        }
    }

    /** A report refreshes: it queries again (printed). */
    @Override
    public void refresh() {
        print("report refreshed");
    }

    /** The form is brought to the front. */
    @Override
    public void activate() {
        print("activated: " + getEntityId());
    }

    /** The client gets what changed on that view: the focused cells of its entry grids are printed. */
    @Override
    public void sendFormAction(IFormView view) {
        FormView target = of(view);
        List<String> focus = new ArrayList<>();
        target.controls.forEach((key, control) -> {
            if (control instanceof kd.bos.form.control.EntryGrid && !((kd.bos.form.control.EntryGrid) control).getEntryState().getFocusField().isEmpty()) {
                focus.add(key + " row " + target.model.getEntryCurrentRowIndex(key) + " " + ((kd.bos.form.control.EntryGrid) control).getEntryState().getFocusField());
            }
        });
        print("sent to client: " + target.getEntityId() + (focus.isEmpty() ? "" : ", focus " + String.join(", ", focus)));
    }

    /** Keys of controls the plugins supply (onGetControl). */
    private final java.util.Set<String> customControls = new java.util.HashSet<>();

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }
}
