// Host part: importbill FORM FILE[#KEY] PLUGIN...: bills imported through the form's plugins (initImportData on all source rows; each source row: beforeImportData,
// which may change the row or refuse it; the row's values into a new bill (the entity's defaults), basedata as {id|number|name}, a dimension group as
// {field: {id}}; afterImportData; save), and
// copies of stored bills (copy FORM PK PLUGIN...: the bill and its rows without their ids).
package host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

final class BillImports {
    private BillImports() {
    }

    static void run(String formId, String file, List<String> plugins) throws Exception {
        String[] parts = file.split("#", 2);
        String text = Imports.read(parts[0]);
        JSONArray rows = parts.length == 1 ? JSON.parseArray(text) : JSON.parseObject(text).getJSONArray(parts[1]);
        List<Map<String, Object>> sources = new java.util.ArrayList<>();
        rows.forEach(row -> sources.add((Map<String, Object>) row));
        // the batch first: the plugins prepare all source rows at once (an exception refuses the whole file)
        FormView first = view(formId, plugins);
        try {
            for (AbstractFormPlugin plugin : first.plugins) {
                plugin.initImportData(new kd.bos.entity.datamodel.events.InitImportDataEventArgs(first, sources));
            }
        } catch (RuntimeException e) {
            FormView.print("import refused: " + e.getMessage());
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            FormView view = view(formId, plugins);
            // a new bill (the entity's defaults, e.g. status A saved), then the template's values
            DynamicObject bill = new DynamicObject(view.getModel().getDataEntityType());
            FormModel.defaults(bill.getDataEntityType(), bill);
            view.getModel().setData(bill);
            Map<String, Object> source = rows.getJSONObject(i);
            try {
                for (AbstractFormPlugin plugin : view.plugins) {
                    plugin.beforeImportData(new BeforeImportDataEventArgs(view, source));
                }
            } catch (RuntimeException e) {
                FormView.print("import row " + (i + 1) + " refused: " + e.getMessage());
                continue;
            }
            view.getModel().beginInit();
            fill(view.getModel().getDataEntity(), source);
            view.getModel().endInit();
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.afterImportData(new ImportDataEventArgs(view));
            }
            Store.current().save(view.getModel().getDataEntity());
            FormView.print("import row " + (i + 1) + " saved:");
            Runner.show(view);
        }
    }

    /** A new bill form with the plugins, as an import opens it. */
    private static FormView view(String formId, List<String> plugins) throws ReflectiveOperationException {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(formId);
        FormView view = new FormView(Metadata.get(formId), parameter, null);
        view.addPlugins(plugins);
        return view;
    }

    /** The values of a source row into an object: fields by key, entries as lists of rows, basedata looked up. */
    private static void fill(DynamicObject object, Map<String, Object> source) {
        DynamicObjectType type = object.getDataEntityType();
        for (Map.Entry<String, Object> value : source.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property instanceof MulBasedataProp) {
                object.set(property.getName(), Values.rows((MulBasedataProp) property, object, value.getValue()));
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection entries = object.getDynamicObjectCollection(property.getName());
                for (Object row : (List<?>) value.getValue()) {
                    DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
                    fill(entry, (Map<String, Object>) row);
                    entries.add(entry);
                }
            } else if (property instanceof BasedataProp) {
                object.set(property.getName(), reference((BasedataProp) property, value.getValue()));
            } else if (property != null) {
                object.set(property.getName(), Values.convert(property, value.getValue()));
            }
        }
    }

    /** The keys a basedata value may be given by, in the order they are tried. */
    static final List<String> REFERENCE_KEYS = java.util.Arrays.asList("id", "number", "name");

    /** A basedata value given as {id}, {number} or {name} (tried in that order), as an import or the open API's save gives it. */
    static DynamicObject reference(BasedataProp property, Object value) {
        if (!(value instanceof Map)) {
            return value == null ? null : Store.current().loadReference(property.getBaseEntityId(), value);
        }
        Map<?, ?> keys = (Map<?, ?>) value;
        for (String key : REFERENCE_KEYS) {
            if (keys.get(key) != null) {
                List<DynamicObject> found = Store.current().load(property.getBaseEntityId(), new QFilter(key, "=", keys.get(key)));
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
        }
        return "gl_assgrp".equals(property.getBaseEntityId()) ? dimensions(keys) : null;
    }

    /** A flex field given as its dimensions {field: {id}}: the stored dimension group of those values, else a new one. */
    static DynamicObject dimensions(Map<?, ?> values) {
        Map<String, Object> ids = new java.util.TreeMap<>();
        values.forEach((field, value) -> {
            Object id = value instanceof Map ? ((Map<?, ?>) value).get("id") : null;
            if (id instanceof Number && ((Number) id).longValue() != 0L) {
                ids.put(field.toString(), id);
            }
        });
        if (ids.isEmpty()) {
            return null;
        }
        String json = JSON.toJSONString(ids);
        List<DynamicObject> found = Store.current().load("gl_assgrp", new QFilter("value", "=", json));
        if (!found.isEmpty()) {
            return found.get(0);
        }
        DynamicObject group = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gl_assgrp");
        group.set("value", json);
        Store.current().save(group);
        return group;
    }

    /** A copy of a stored bill: the same values, the bill and its rows without ids; fields not copied as a new bill's. */
    static DynamicObject copy(DynamicObject data) {
        data.set("id", 0L);
        DynamicObject fresh = new DynamicObject(data.getDataEntityType());
        FormModel.defaults(data.getDataEntityType(), fresh);
        for (String field : Metadata.notCopied(data.getDataEntityType().getName())) {
            data.set(field, fresh.values().get(field));
        }
        DynamicProperty status = data.getDataEntityType().getProperty("billstatus");
        if (status != null && status.getDefaultValue() != null) {
            // a copy is a new bill: its status is a new bill's
            data.set("billstatus", status.getDefaultValue());
        }
        for (DynamicProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                for (DynamicObject row : data.getDynamicObjectCollection(property.getName())) {
                    copy(row);
                }
            } else if (property instanceof MulBasedataProp) {
                for (DynamicObject row : data.getDynamicObjectCollection(property.getName())) {
                    row.set("id", 0L);
                }
            }
        }
        return data;
    }
}
