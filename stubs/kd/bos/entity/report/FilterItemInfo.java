// Stand-in for the platform's report filter item: a filter field with its value and compare type.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo implements java.io.Serializable {
    private String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public Date getDate() {
        return (Date) value;
    }

    public String getString() {
        return value == null ? null : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue().toString() : value.toString();
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public long getLong() {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || value.toString().isEmpty() ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + host.Values.format(value);
    }

    public FilterItemInfo() {
        this(null, null, "=");
    }
}
