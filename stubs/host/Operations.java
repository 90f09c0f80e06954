// Host part: the stand-in's operation service. save and delete act on the store, submit, audit and unaudit set a bill's
// status letter (B, C, B) and save it; an operation whose
// server side is not in this project is recorded with its entity, ids and options (printed) and succeeds, unless the runner
// gave the server's answer for it (opresult: refused, with its message and option variables, or the ids of the bills it produced).
// An operation whose entity metadata names an operation class for it is run by that class. copy on a stored bill shows
// the bill as a new copy of it (open FORM then opens it).
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    /** The answers the runner gives for the next operation of a key (opresult): null refuses it, else the ids it produced. */
    static final java.util.Map<String, List<Long>> answers = new java.util.HashMap<>();

    /** The words of a refusal: VAR=VALUE the option variables the server hands back, the others its message. */
    private static final java.util.Map<String, List<String>> refusals = new java.util.HashMap<>();

    static void answer(String key, List<Long> ids, List<String> refusal) {
        answers.put(key, ids);
        refusals.put(key, refusal);
    }

    /** Runs an operation on bills (DynamicObject) or on stored ids. */
    public static OperationResult execute(String entity, String key, List<Object> targets, OperateOption option) {
        OperationResult result = new OperationResult();
        if (answers.containsKey(key)) {
            // the server's answer the runner gave: refused (nothing changes) or the ids of the bills it produced
            List<Long> produced = answers.remove(key);
            result.setSuccess(produced != null);
            FormView.print("operation " + key + " on " + entity + (produced == null ? " refused" : " produced ids " + Values.format(produced)));
            if (produced != null) {
                result.getSuccessPkIds().addAll(produced);
            }
            List<String> message = new ArrayList<>();
            for (String word : refusals.remove(key)) {
                if (word.contains("=")) {
                    option.setVariableValue(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
                } else {
                    message.add(word);
                }
            }
            result.setMessage(message.isEmpty() ? null : String.join(" ", message));
            return result;
        }
        List<Object> ids = new ArrayList<>();
        for (Object target : targets) {
            if (target instanceof DynamicObject) {
                DynamicObject data = (DynamicObject) target;
                if (setStatus(data, key)) {
                    Store.current().save(data);
                }
                if ("save".equals(key)) {
                    Store.current().save(data);
                }
                if (data.getLong("id") != 0L) {
                    ids.add(data.getPkValue());
                }
            } else {
                ids.add(target);
            }
        }
        switch (key) {
            case "save":
                FormView.print("saved: " + entity + " " + Values.format(ids));
                break;
            case "delete":
                for (Object id : ids) {
                    Store.current().delete(entity, id);
                }
                FormView.print("deleted: " + entity + " " + Values.format(ids));
                break;
            default:
                FormView.print("operation " + key + " on " + entity + " ids " + Values.format(ids) + " options "
                    + Values.format(option == null ? null : option.getVariables()));
                break;
        }
        result.getSuccessPkIds().addAll(ids);
        return result;
    }

    /**
     * The status letter a standard operation gives a bill that has one: submit B, audit C (with the auditor), unaudit B
     * (no auditor); whether it changed the bill.
     */
    private static boolean setStatus(DynamicObject data, String key) {
        String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "unaudit".equals(key) ? "B" : null;
        if (status == null || data.getDataEntityType().getProperty("billstatus") == null) {
            return false;
        }
        data.set("billstatus", status);
        if (data.getDataEntityType().getProperty("auditor") != null) {
            data.set("auditor", "audit".equals(key) ? kd.bos.context.RequestContext.get().getCurrUserId() : null);
        }
        return true;
    }

    /** An operation of a view: the operation class its entity's metadata names for the key runs it, else the stand-in does. */
    static OperationResult execute(FormView view, String key, OperateOption option) {
        if (view instanceof ListView && ("new".equals(key) || "copy".equals(key) || "modify".equals(key))) {
            return ((ListView) view).showBill(key);
        }
        if ("copy".equals(key) && !(view instanceof ListView) && view.getModel().getDataEntity().getLong("id") != 0L) {
            // a stored bill's copy: the bill opens as a new copy of it
            kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
            parameter.setFormId(view.type.getName());
            parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
            parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            parameter.setPkId(view.getModel().getDataEntity().getPkValue());
            view.showForm(parameter);
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        if (view instanceof ListView && "view".equals(key)) {
            // the view operation (with its options), then the bill opens to look at
            OperationResult viewed = execute(view.type.getName(), key, view.operationTargets(), option);
            ((ListView) view).showBill(key);
            return viewed;
        }
        if ("exportexcel".equals(key) && view.getControl("reportlistap") instanceof kd.bos.report.ReportList) {
            // a report's export: the host exports its rows
            ReportRows.exportExcel(view);
            return new OperationResult();
        }
        java.util.Map<String, Object> settings = view.type.getOperations().get(key);
        if (settings != null && "navigationentry".equals(settings.get("type"))) {
            // an entry navigation moves the entry's focused row (no row click: the grid's focus moves)
            java.util.Map<String, Object> parameter = (java.util.Map<String, Object>) settings.get("parameter");
            String entry = (String) parameter.get("entryId");
            int row = view.getModel().getEntryCurrentRowIndex(entry) + ((Number) parameter.get("step")).intValue();
            row = Math.max(0, Math.min(row, view.getModel().getEntryRowCount(entry) - 1));
            view.getModel().setEntryCurrentRowIndex(entry, row);
            ((kd.bos.form.control.EntryGrid) view.getControl(entry)).selectRows(row);
            FormView.print(entry + " focus row " + row);
            OperationResult moved = new OperationResult();
            moved.setSuccess(true);
            return moved;
        }
        if (settings == null || settings.get("class") == null) {
            return execute(view.type.getName(), key, view.operationTargets(), option);
        }
        List<Object> ids = new ArrayList<>();
        for (Object target : view.operationTargets()) {
            Object id = target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : target;
            if (id != null && Store.toLong(id) != 0L) {
                ids.add(id);
            }
        }
        FormView.print("operation " + key + " on " + view.type.getName() + " ids " + Values.format(ids) + " options "
            + Values.format(option == null ? null : option.getVariables()) + " runs " + settings.get("class"));
        try {
            kd.bos.entity.operate.DefaultEntityOperate operate = (kd.bos.entity.operate.DefaultEntityOperate)
                Class.forName(settings.get("class").toString()).getDeclaredConstructor().newInstance();
            operate.setView(view);
            operate.setOperateInfo(view.type.getName(), key, option, settings, ids);
            return operate.invokeOperation();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The form operation of a key on a view: an operation its form's metadata gives the type navigationentry is an entry
     * navigation (its parameter: entryId, the entry it moves in, and step, the rows it moves by).
     */
    static kd.bos.form.operate.FormOperate formOperate(FormView view, String key, kd.bos.dataentity.OperateOption option) {
        java.util.Map<String, Object> settings = view.type.getOperations().get(key);
        if (settings == null || !"navigationentry".equals(settings.get("type"))) {
            return formOperate(key, option);
        }
        kd.bos.form.operate.NavigationEntry navigation = new kd.bos.form.operate.NavigationEntry(key, option);
        navigation.getParameter().putAll((java.util.Map<String, Object>) settings.get("parameter"));
        return navigation;
    }

    /** The form operation of a key with its options, the source of its before-operation event. */
    static kd.bos.form.operate.FormOperate formOperate(String key, kd.bos.dataentity.OperateOption option) {
        switch (key) {
            case "submit":
                return new kd.bos.entity.operate.Submit(key, option);
            case "copy":
                return new kd.bos.form.operate.Copy(key, option);
            case "saveandnew":
                return new kd.bos.entity.operate.SaveAndNew(key, option);
            case "submitandnew":
                return new kd.bos.entity.operate.SubmitAndNew(key, option);
            case "view":
                return new kd.bos.form.operate.View(key, option);
            case "printpreview":
                return new kd.bos.form.operate.printop.PrintPreview(key, option);
            default:
                return new kd.bos.form.operate.FormOperate(key, option);
        }
    }
}
