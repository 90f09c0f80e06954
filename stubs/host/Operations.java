// Host part: the stand-in's operation service. save and delete act on the store; an operation whose
// server side is not in this project is recorded with its entity, ids and options (printed) and succeeds.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    /** Runs an operation on bills (DynamicObject) or on stored ids. */
    public static OperationResult execute(String entity, String key, List<Object> targets, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (Object target : targets) {
            if (target instanceof DynamicObject) {
                DynamicObject data = (DynamicObject) target;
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
}
