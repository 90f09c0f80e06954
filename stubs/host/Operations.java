// Host part: the stand-in's operation service. save and delete act on the store; an operation whose
// server side is not in this project is recorded with its entity, ids and options (printed) and succeeds.
package host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entity, String key, DynamicObject data, Map<String, String> options) {
        OperationResult result = new OperationResult();
        switch (key) {
            case "save":
                Store.current().save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                FormView.print("saved: " + entity + " #" + data.getPkValue());
                break;
            case "delete":
                Store.current().delete(entity, data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                FormView.print("deleted: " + entity + " #" + data.getPkValue());
                break;
            default:
                Object id = data == null || data.getLong("id") == 0L ? null : data.getPkValue();
                FormView.print("operation " + key + " on " + entity + " ids [" + (id == null ? "" : Values.format(id)) + "] options "
                    + Values.format(options));
                if (id != null) {
                    result.getSuccessPkIds().add(id);
                }
                break;
        }
        return result;
    }

    public static OperationResult execute(String entity, String key, DynamicObject data) {
        return execute(entity, key, data, java.util.Collections.emptyMap());
    }
}
