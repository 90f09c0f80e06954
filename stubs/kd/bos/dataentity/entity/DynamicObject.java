// Stand-in for the platform's dynamic object: a map of values over a DynamicObjectType; a basedata
// field holds the referenced object (loaded from the store on first read when only its id is set).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObject implements java.io.Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object get(String name) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        Object value = values.get(name);
        if (property instanceof EntryProp && value == null) {
            value = new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType(), this);
            values.put(name, value);
        } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
            && !(value instanceof DynamicObjectCollection)) {
            value = host.Store.current().loadReference(((BasedataProp) property).getBaseEntityId(), value);
            if (value != null) {
                values.put(name, value);
            }
        } else if (property == null && value == null && type != null && name.endsWith("_id")
            && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            // the id of a basedata field
            Object reference = values.get(name.substring(0, name.length() - 3));
            value = reference instanceof DynamicObject ? ((DynamicObject) reference).getPkValue() : reference;
        } else if (property == null && value == null && name.contains(".")) {
            // a dotted path through basedata fields
            Object reference = get(name.substring(0, name.indexOf('.')));
            value = reference instanceof DynamicObject ? ((DynamicObject) reference).get(name.substring(name.indexOf('.') + 1)) : null;
        } else if (property == null && type != null && !values.containsKey(name)) {
            throw noProperty(name);
        }
        return value;
    }

    public Object get(int index) {
        return get(type.getProperties().stream().skip(index).findFirst().get().getName());
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type != null && type.getProperty(name) == null
            && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            // the id of a basedata field: the field refers to that object (read from the store when asked for)
            values.put(name.substring(0, name.length() - 3), value == null || Long.valueOf(0L).equals(value) ? null : value);
            return;
        }
        if (type != null && type.getProperty(name) == null) {
            throw noProperty(name);
        }
        values.put(name, value);
    }

    /** As on the host, a property the type does not hold is neither read nor written. */
    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException("entity type " + type.getName() + " holds no property " + name);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null)
            // the id of a basedata field
            || (type != null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A multi-language text field: its text as a localized string. */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? "" : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values as stored, basedata fields left as they are (object or id). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        Object number = values.get("number");
        return number != null ? String.valueOf(number) : String.valueOf(values.get("id"));
    }

    private final DataEntityState dataEntityState = new DataEntityState(this);

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
