// Stand-in for the platform's business data reader: loads the objects that basedata fields refer to.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {
    /** Puts the referenced objects in place of the ids the basedata fields hold. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject object : objects) {
            for (DynamicProperty property : type.getProperties()) {
                if (property instanceof BasedataProp) {
                    object.get(property.getName());
                }
            }
        }
    }

    /** The stored objects of the type's entity with these ids, by id (ids with no object left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = host.Store.current().loadById(type.getName(), pk);
            if (object != null) {
                objects.put(pk, object);
            }
        }
        return objects;
    }
}
