// Stand-in for the platform's form data model base: holds the model's main entity type.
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
}
