// Stand-in for the platform's shared lock: force-release drops the named lock node and its holders.
package kd.bos.mutex;

import kd.bos.context.RequestContext;
import kd.bos.mutex.lock.DataStoreAdapter;

public class ShareLock {
    public void forceRelease(String name) {
        DataStoreAdapter.createInstance(LockType.ZK)
            .delete(String.format("/MUTEX/LOCKS/%s/funs/%s", RequestContext.getOrCreate().getAccountId(), name));
    }
}
