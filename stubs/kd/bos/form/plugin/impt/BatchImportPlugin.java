// Stand-in for the platform's batch import: cuts the imported rows into batches and saves each batch as bills
// (basedata values given as {id|number|name} are looked up in their entity, of the import handler's entity type); a failed batch is logged.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class BatchImportPlugin {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The host: imports the rows batch by batch. */
    public void importRows(List<Map<String, Object>> rows) {
        ImportLogger logger = new ImportLogger();
        int size = getBatchImportSize();
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = from; i < Math.min(rows.size(), from + size); i++) {
                batch.add(new ImportBillData(i, rows.get(i)));
            }
            try {
                ApiResult result = save(batch, logger);
                host.FormView.print("import batch " + (from / size + 1) + ": " + (result.getSuccess() ? "saved " + result.getData() : result.getMessage()));
            } catch (RuntimeException e) {
                logger.log(from, e.getMessage());
            }
        }
    }

    protected ApiResult save(List<ImportBillData> data, ImportLogger logger) {
        // the rows take the entity type the import handler gives on this thread (common dimensions bound to their sources)
        MainEntityType type = kd.fi.gl.formplugin.comassist.ComAssistImportPlugin.ImportHandler.getEntityType(host.Metadata.get(billFormId));
        List<Object> ids = new ArrayList<>();
        for (ImportBillData bill : data) {
            DynamicObject object = new DynamicObject(type);
            for (Map.Entry<String, Object> value : bill.getData().entrySet()) {
                DynamicProperty property = type.getProperty(value.getKey());
                if (property instanceof BasedataProp) {
                    object.set(property.getName(), reference((BasedataProp) property, value.getValue()));
                } else if (property != null) {
                    object.set(property.getName(), host.Values.convert(property, value.getValue()));
                }
            }
            host.Store.current().save(object);
            ids.add(object.getPkValue());
        }
        return ApiResult.success(ids);
    }

    private static Object reference(BasedataProp property, Object value) {
        if (!(value instanceof Map) || property.getBaseEntityId() == null) {
            return null;
        }
        for (Map.Entry<?, ?> key : ((Map<?, ?>) value).entrySet()) {
            List<DynamicObject> found = host.Store.current().load(property.getBaseEntityId(),
                new QFilter(key.getKey().toString(), "=", key.getValue()));
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }
}
