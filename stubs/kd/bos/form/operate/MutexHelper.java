// Stand-in for the platform's data mutex: a lock on (entity, id) for an operation is a node /MUTEX/DATA/entity/id of table t_bos_mutex_node holding "userId|operation"; another user's lock refuses, the holder may take it again.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.mutex.LockType;
import kd.bos.mutex.lock.DataStoreAdapter;

public class MutexHelper {
    private static String path(String entity, Object id) {
        return "/MUTEX/DATA/" + entity + "/" + id;
    }

    public static boolean require(String entity, Object id, String operation, StringBuilder message) {
        String held = DataStoreAdapter.createInstance(LockType.ZK).read(path(entity, id));
        String mine = RequestContext.get().getUserId() + "|" + operation;
        if (held != null && !held.startsWith(RequestContext.get().getUserId() + "|")) {
            message.append(String.format("数据正在被用户%s操作（%s），请稍后再试。", held.substring(0, held.indexOf('|')), held.substring(held.indexOf('|') + 1)));
            return false;
        }
        if (held == null) {
            host.Store.current().update("INSERT INTO t_bos_mutex_node (fpath, fdata) VALUES (?, ?)", path(entity, id), mine);
        }
        return true;
    }

    public static boolean release(String entity, String operation, String id) {
        String held = DataStoreAdapter.createInstance(LockType.ZK).read(path(entity, id));
        if (held == null || !held.equals(RequestContext.get().getUserId() + "|" + operation)) {
            return false;
        }
        DataStoreAdapter.createInstance(LockType.ZK).delete(path(entity, id));
        return true;
    }
}
