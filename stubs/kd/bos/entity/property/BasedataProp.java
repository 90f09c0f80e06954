// Stand-in for the platform's basedata property: a field that refers to an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private DynamicObjectType complexType;
    private String orgProp;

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

    /** The field whose org limits what this field may refer to. */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    @Override
    public DynamicProperty copy() {
        return copyTo(new BasedataProp(getName(), getAlias(), baseEntityId, getType()));
    }

    /** Gives a copy this property's caption, referenced type and org field; subclasses' copies call it. */
    protected <T extends BasedataProp> T copyTo(T copy) {
        copyCaptionTo(copy);
        copy.setComplexType(complexType);
        copy.setOrgProp(orgProp);
        return copy;
    }

    /** The property holding the id of the referenced object (FIELD_id). */
    public DynamicProperty getRefIdProp() {
        return new DynamicProperty(getName() + "_id", getAlias(), "long");
    }

    /** The type of the referenced objects: the complex type, else the referenced entity's type. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType != null ? complexType : host.Metadata.get(getBaseEntityId());
    }
}
