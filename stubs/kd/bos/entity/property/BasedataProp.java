// Stand-in for the platform's basedata property: a field that refers to an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private DynamicObjectType complexType;

    public BasedataProp(String name, String alias, String baseEntityId) {
        this(name, alias, baseEntityId, "basedata");
    }

    protected BasedataProp(String name, String alias, String baseEntityId, String type) {
        super(name, alias, type);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced objects. */
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
