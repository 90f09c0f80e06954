// Stand-in for the platform's form data model base: holds the model's main entity type; adds batch creation of entry rows from a TableValueSetter.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType mainEntityType;

    protected AbstractFormDataModel(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return mainEntityType;
    }

    /** The host puts the type a plugin chose in getEntityType. */
    public void setDataEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /** Adds one entry row for each row of the setter, with its field values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (int i = 0; i < setter.getCount(); i++) {
            int row = createNewEntryRow(entryKey);
            for (String field : setter.getFields()) {
                setValue(field, setter.getValue(field, i), row);
            }
        }
    }

    private final java.util.Map<String, Object> contextVariables = new java.util.HashMap<>();

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    /** The rows of an entry. */
    public kd.bos.dataentity.entity.DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
