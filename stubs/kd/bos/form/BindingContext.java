// Stand-in for the platform's binding context: the object (and row) a control binds its values from.
package kd.bos.form;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BindingContext {
    private final DynamicObjectType entityType;
    private final Object dataEntity;
    private final int rowIndex;

    public BindingContext(DynamicObjectType entityType, Object dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
