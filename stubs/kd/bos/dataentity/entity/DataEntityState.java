// Stand-in for the platform's data entity state: whether an object was read from the store, and which of its fields a user
// (or plugin) changed through the form since then (its business changes).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;
    private final DynamicObject owner;
    private final Set<String> bizChanged = new LinkedHashSet<>();

    public DataEntityState() {
        this(null);
    }

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The fields changed since the object was read or made. */
    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : bizChanged) {
            DynamicProperty property = owner == null ? null : owner.getDataEntityType().getProperty(name);
            if (property != null) {
                properties.add(property);
            }
        }
        return properties;
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    /** false: the object counts as unchanged. */
    public void setBizChanged(boolean changed) {
        if (!changed) {
            bizChanged.clear();
        }
    }

    /** A field (by its position in the type) counts as changed or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        String name = owner.getDataEntityType().getProperties().get(ordinal).getName();
        if (changed) {
            bizChanged.add(name);
        } else {
            bizChanged.remove(name);
        }
    }

    /** The host: a field of the object was changed through the form. */
    public void markBizChanged(String name) {
        bizChanged.add(name);
    }

    /** The paging of an entry's rows: where the rows the object holds start in the whole entry (the stand-in's model counts the rows the object holds). */
    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        // the model reads no paging
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        // the model reads no paging
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        // the model reads no paging
    }
}
