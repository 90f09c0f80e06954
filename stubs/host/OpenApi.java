// Host part: plays the open-API host. apiquery runs a voucher list query as the API's list does (the list plugin's data
// provider under the API list form, one page of entry rows) and hands the response to a serializer plugin; apisave hands
// the request rows to a save plugin, then saves them; apilist calls a list query service with a parameter typed as JSON.
// Each prints the response body, or the refusal (error code and message).
package host;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;

final class OpenApi {
    /** The form the open API's list queries run under. */
    private static final String API_LIST = "kd.fi.gl.voucher.list.RestfullList";

    private OpenApi() {
    }

    /**
     * apiquery ENTITY [LISTPLUGIN SERIALIZER] START LIMIT FIELDS [FILTER]: the API's page (START, LIMIT of entry rows) of the
     * entity's list with the fields (FIELDS, comma-separated; entries.x for entry fields) and a serialized filter; a row per
     * bill with its entry rows under "entries", field paths with "_" (org.number: org_number).
     */
    static void query(String entity, List<String> listPlugins, String serializer, int start, int limit, String fields, String filter)
        throws ReflectiveOperationException {
        OperationContext.get().setFormName(API_LIST);
        Object result;
        try {
            MainEntityType type = Metadata.get(entity);
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
            for (String listPlugin : listPlugins) {
                ((AbstractListPlugin) Class.forName(listPlugin).getDeclaredConstructor().newInstance()).beforeCreateListDataProvider(args);
            }
            ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            provider.setEntityType(type);
            List<ListField> listFields = new ArrayList<>();
            Arrays.stream(fields.split(",")).forEach(field -> listFields.add(new ListField(field.trim())));
            provider.setListFields(listFields);
            provider.setQFilters(filter == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(QFilter.fromSerializedString(filter))));
            provider.setQueryBuilder(QueryBuilderFactory.createQueryBuilder(provider, start, limit, false, false, true));
            // the query's total, asked before the page (whose query narrows the provider's to the page's rows)
            int total = provider.getRealCount();
            DynamicObjectCollection rows = provider.getData(start, limit);
            ApiQueryResult data = new ApiQueryResult();
            data.setRows(bills(rows, listFields));
            data.setTotalCount(total);
            result = OpenApiResult.success(data);
        } catch (KDException e) {
            result = OpenApiResult.fail(e.getErrorCode() == null ? "" : e.getErrorCode().getCode(), e.getMessage());
        } finally {
            OperationContext.get().setFormName(null);
        }
        SerializerResult body = ((ApiSerializerPlugin) Class.forName(serializer).getDeclaredConstructor().newInstance())
            .serialize(result, "application/json", null);
        FormView.print("api response (" + body.getContentType() + "): " + body.getBody());
    }

    /** List rows (a row per entry row) as the API's bill maps: head fields once, entry fields in "entries" rows. */
    private static List<Map<String, Object>> bills(DynamicObjectCollection rows, List<ListField> fields) {
        Map<Object, Map<String, Object>> bills = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Map<String, Object> bill = bills.computeIfAbsent(row.getPkValue(), id -> new LinkedHashMap<>());
            Map<String, Object> entry = new LinkedHashMap<>();
            for (ListField field : fields) {
                Object value = Query.value(row, field.getFieldName());
                if (field.getFieldName().startsWith("entries.")) {
                    entry.put(field.getFieldName().substring("entries.".length()).replace('.', '_'), value);
                } else {
                    bill.put(field.getFieldName().replace('.', '_'), value);
                }
            }
            if (!entry.isEmpty()) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> entries = (List<Map<String, Object>>) bill.computeIfAbsent("entries", k -> new ArrayList<>());
                entries.add(entry);
            }
        }
        return new ArrayList<>(bills.values());
    }

    /**
     * apisave ENTITY SAVEPLUGIN ROWS: the request rows (a JSON list of field maps; basedata as {id|number|name}; entries as
     * lists of maps) go to the save plugin, then each is saved; prints the saved ids, or the refusal.
     */
    static void save(String entity, String savePlugin, String rows) throws ReflectiveOperationException {
        List<Map<String, Object>> request = new ArrayList<>();
        JSONArray array = JSON.parseArray(rows);
        for (int i = 0; i < array.size(); i++) {
            request.add(array.getJSONObject(i).getInnerMap());
        }
        try {
            List<Map<String, Object>> handled = ((ApiSavePlugin) Class.forName(savePlugin).getDeclaredConstructor().newInstance())
                .preHandleRequestData(request);
            List<Object> ids = new ArrayList<>();
            // the type the save plugin pinned (common dimensions bound to their sources), as the batch import takes it
            MainEntityType type = kd.fi.gl.formplugin.comassist.ComAssistImportPlugin.ImportHandler.getEntityType(Metadata.get(entity));
            for (Map<String, Object> row : handled) {
                DynamicObject bill;
                try {
                    bill = object(type, row);
                } catch (KDBizException refused) {
                    // this voucher is refused; the others of the batch go on
                    FormView.print("api refused: " + refused.getMessage());
                    continue;
                }
                // the save keeps the entry rows' copies of the header's org and period (eorg, eperiod)
                type.getProperties().stream().filter(p -> p instanceof EntryProp).forEach(p -> bill.getDynamicObjectCollection(p.getName())
                    .forEach(entry -> Arrays.asList("org", "period").forEach(field -> {
                        if (entry.getDataEntityType().getProperty("e" + field) != null && entry.get("e" + field) == null) {
                            entry.set("e" + field, bill.get(field));
                        }
                    })));
                Store.current().save(bill);
                ids.add(bill.getPkValue());
            }
            FormView.print("api saved " + entity + " " + Values.format(ids));
        } catch (KDException e) {
            FormView.print("api refused: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject object(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        FormModel.defaults(type, object);
        for (Map.Entry<String, Object> value : row.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property instanceof EntryProp) {
                for (Object entry : (List<Object>) value.getValue()) {
                    object.getDynamicObjectCollection(property.getName())
                        .add(object(((EntryProp) property).getDynamicCollectionItemPropertyType(), (Map<String, Object>) entry));
                }
            } else if (property instanceof BasedataProp && value.getValue() instanceof Map) {
                DynamicObject reference = BillImports.reference((BasedataProp) property, value.getValue());
                // a value that names a record (by id, number or name) no record has is refused
                Map.Entry<?, ?> named = reference != null ? null : ((Map<?, ?>) value.getValue()).entrySet().stream()
                    .filter(key -> BillImports.REFERENCE_KEYS.contains(key.getKey()) && key.getValue() != null
                        && !Arrays.asList("", "0").contains(key.getValue().toString())).findFirst().orElse(null);
                if (named != null) {
                    throw new KDBizException(String.format("字段“%s”的%s“%s”不存在。", property.getName(), named.getKey(), named.getValue()));
                }
                object.set(property.getName(), reference);
            } else if (property != null) {
                object.set(property.getName(), Values.convert(property, value.getValue()));
            }
        }
        return object;
    }

    /**
     * apilist SERVICE PARAM: the list query service (a class with getRealCount, getBillDataCount and getData of one
     * parameter) called with the parameter its setters take from the JSON (id sets, a field map, serialized filters,
     * text and numbers); prints the counts and the rows.
     */
    static void list(String service, String param) throws ReflectiveOperationException {
        Object target = Class.forName(service).getDeclaredConstructor().newInstance();
        Method getData = Arrays.stream(target.getClass().getMethods()).filter(m -> "getData".equals(m.getName())).findFirst().get();
        Object parameter = getData.getParameterTypes()[0].getDeclaredConstructor().newInstance();
        JSONObject json = JSON.parseObject(param, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String key : json.keySet()) {
            Method setter = Arrays.stream(parameter.getClass().getMethods())
                .filter(m -> m.getName().equalsIgnoreCase("set" + key) && m.getParameterCount() == 1).findFirst().get();
            setter.invoke(parameter, typed(setter, json.get(key)));
        }
        try {
            FormView.print("api count: " + target.getClass().getMethod("getRealCount", parameter.getClass()).invoke(target, parameter)
                + ", bills: " + target.getClass().getMethod("getBillDataCount", parameter.getClass()).invoke(target, parameter));
            FormView.print("api rows: " + JSON.toJSONString(getData.invoke(target, parameter), com.alibaba.fastjson.serializer.SerializerFeature.WriteBigDecimalAsPlain));
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (!(e.getCause() instanceof KDException)) {
                throw e;
            }
            KDException refusal = (KDException) e.getCause();
            FormView.print("api refused: " + refusal.getErrorCode().getCode() + " " + refusal.getMessage());
        }
    }

    /** A JSON value as a setter's parameter: ids as a set of Long, filters from their serialized form, maps and texts as they are. */
    private static Object typed(Method setter, Object value) {
        Class<?> type = setter.getParameterTypes()[0];
        if (type == java.util.Set.class) {
            LinkedHashSet<Long> ids = new LinkedHashSet<>();
            ((JSONArray) value).forEach(id -> ids.add(Long.valueOf(id.toString())));
            return ids;
        }
        if (type == List.class && setter.getGenericParameterTypes()[0] instanceof ParameterizedType
            && ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0] == QFilter.class) {
            List<QFilter> filters = new ArrayList<>();
            ((JSONArray) value).forEach(f -> filters.add(QFilter.fromSerializedString(JSON.toJSONString(f))));
            return filters;
        }
        if (type == Map.class) {
            return JSON.parseObject(JSON.toJSONString(value), LinkedHashMap.class, com.alibaba.fastjson.parser.Feature.OrderedField);
        }
        return type == int.class ? ((Number) value).intValue() : value;
    }
}
