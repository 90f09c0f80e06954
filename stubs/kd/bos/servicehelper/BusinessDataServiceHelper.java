// Stand-in for the platform's business-data service: loads whole objects (with entries) from the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * The selectProperties argument is ignored in this stub, so whole objects come back, unlike
     * the platform, which reads only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return host.Store.current().load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return host.Store.current().loadById(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = host.Store.current().load(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        java.util.Map<Object, DynamicObject> objects = new java.util.LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, entityName);
            if (object != null) {
                objects.put(object.getPkValue(), object);
            }
        }
        return objects;
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> objects = new java.util.LinkedHashMap<>();
        host.Store.current().load(entityName, filters).forEach(o -> objects.put(o.getPkValue(), o));
        return objects;
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** Loads objects ordered by the given fields (each "field [asc|desc]"). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = host.Store.current().load(entityName, filters);
        java.util.Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            java.util.Comparator<DynamicObject> next = (a, b) -> host.Query.compare(host.Query.value(a, parts[0]), host.Query.value(b, parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        objects.sort(order);
        return objects.toArray(new DynamicObject[0]);
    }

    /** Objects of these ids read with the given type (which may bind fields to other entities), in id order. */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return host.Store.current().load((kd.bos.entity.MainEntityType) type, new QFilter("id", "in", java.util.Arrays.asList(pks)))
            .toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
