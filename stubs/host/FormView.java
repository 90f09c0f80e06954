// Host part: an open form: its model, plugins, controls, page cache and what the plugins asked of the
// screen (visible, enabled, notifications, shown forms, returned data, close), printed as it happens.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private static int pages;

    private final String pageId = "page" + (++pages);
    final MainEntityType type;
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final FormView parent;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new TreeMap<>();
    final Map<String, Boolean> visible = new TreeMap<>();
    final Map<String, Boolean> enabled = new TreeMap<>();
    final List<FormShowParameter> shownForms = new ArrayList<>();
    final List<ItemClickListener> itemListeners = new ArrayList<>();
    ConfirmCallBackListener confirm;
    final Map<String, Object> returned = new LinkedHashMap<>();
    boolean closed;

    protected FormView(MainEntityType type, FormShowParameter showParameter, FormView parent) {
        this.type = type;
        this.showParameter = showParameter;
        this.parent = parent;
        this.model = new FormModel(this, type);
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
        Control control = controls.get(key);
        if (control == null) {
            DynamicProperty property = (DynamicProperty) model.getProperty(key);
            control = Controls.create(key, this, property, type.getControls().get(key));
            if (control != null) {
                controls.put(key, control);
                return (T) control;
            } else if (property instanceof BasedataProp) {
                control = new BasedataEdit(key, this);
            } else if (property != null) {
                control = new FieldEdit(key, this);
            } else if (type.getControls().containsKey(key)) {
                control = new Control(key, this);
            } else {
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
        // the screen shows the model as it is: nothing to push
    }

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
        shownForms.add(parameter);
        print("form shown: " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ") params "
            + Values.format(parameter.getCustomParams()));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        print("confirm (" + options + "): " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** The user answers the open message box: its callback hears the answer. */
    void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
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
        if (target instanceof ICloseCallBack) {
            ((ICloseCallBack) target).closedCallBack(event);
        } else {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.closedCallBack(event);
            }
        }
    }

    public static void listenItems(kd.bos.form.IFormView view, ItemClickListener listener) {
        ((FormView) view).itemListeners.add(listener);
    }

    void itemClick(String key) {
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
        for (AbstractFormPlugin plugin : plugins) {
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(plugin, operateKey);
            plugin.beforeDoOperation(args);
            if (args.isCancel()) {
                print("operation " + operateKey + " cancelled");
                return null;
            }
        }
        OperationResult result = Operations.execute(type.getName(), operateKey, operationTargets(), option);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(plugin, operateKey, result));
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
        closed = true;
        print("closed: " + getEntityId());
        if (parent != null) {
            parent.childClosed(showParameter, returned.get("data"));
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
                    plugin.afterCreateNewData(args);
                    break;
                case "afterLoadData":
                    plugin.afterLoadData(args);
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

    /** What plugins asked of a control beyond visible/enabled (mustinput, caption, items...), printed by show. */
    final Map<String, String> states = new TreeMap<>();

    public static void state(IFormView view, String key, String what, String value) {
        ((FormView) view).states.put(key + " " + what, value);
    }

    /** getEntityType: a plugin may give the form another entity type; the model takes it before it gets data. */
    void fireGetEntityType() {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(args);
        }
        if (args.getNewEntityType() != null) {
            model.setDataEntityType(args.getNewEntityType());
        }
    }
}
