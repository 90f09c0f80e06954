// Stand-in for the platform's delete service: removes objects from the store by id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DeleteServiceHelper {
    public static int delete(IDataEntityType type, Object[] ids) {
        for (Object id : ids) {
            host.Store.current().delete(type.getName(), id);
        }
        return ids.length;
    }

    public static int delete(String entityName, kd.bos.orm.query.QFilter[] filters) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> objects = host.Store.current().load(entityName, filters);
        objects.forEach(o -> host.Store.current().delete(entityName, o.getPkValue()));
        return objects.size();
    }
}
