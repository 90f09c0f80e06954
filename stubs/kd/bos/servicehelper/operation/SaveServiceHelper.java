// Stand-in for the platform's save service: writes objects to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            host.Store.current().save(object);
        }
        return objects;
    }
}
