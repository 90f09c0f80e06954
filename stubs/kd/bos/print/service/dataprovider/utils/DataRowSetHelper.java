// Stand-in for the print service's data-row helper: an object's fields (dotted paths through basedata) as a print row of typed fields.
package kd.bos.print.service.dataprovider.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;

public class DataRowSetHelper {
    public DataRowSet toDataRowSet(DynamicObject object, List<String> fields) {
        DataRowSet row = new DataRowSet();
        for (String field : fields) {
            row.put(field, field(object.getDynamicObjectType(), field, object.get(field)));
        }
        return row;
    }

    /** A value as the field of its kind: by its class, else (null) by the type of the property at the end of the path. */
    public static Field field(DynamicObjectType type, String path, Object value) {
        String kind = value == null ? kind(type, path) : value instanceof Integer ? "integer" : value instanceof Long ? "long"
            : value instanceof java.math.BigDecimal ? "decimal" : value instanceof DynamicObject ? "object" : "text";
        switch (kind) {
            case "integer":
                return new IntegerField((Integer) value);
            case "long":
                return new LongField(value == null ? null : (Long) value);
            case "decimal":
                return new DecimalField(value == null ? java.math.BigDecimal.ZERO : (java.math.BigDecimal) value);
            case "object":
                Object pk = ((DynamicObject) value).getPkValue();
                return new LongField(pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk)));
            default:
                return new TextField(value == null ? null : host.Values.format(value));
        }
    }

    private static String kind(DynamicObjectType type, String path) {
        DynamicObjectType current = type;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length && current != null; i++) {
            if ("id".equals(names[i])) {
                return "long";
            }
            DynamicProperty property = current.getProperty(names[i]);
            if (property instanceof kd.bos.entity.property.BasedataProp && i < names.length - 1
                && ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId() != null) {
                current = host.Metadata.get(((kd.bos.entity.property.BasedataProp) property).getBaseEntityId());
            } else if (property != null) {
                return property instanceof kd.bos.entity.property.BasedataProp ? "long" : String.valueOf(property.getType());
            } else {
                return "text";
            }
        }
        return "text";
    }
}
