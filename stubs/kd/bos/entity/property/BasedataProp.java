// Stand-in for the platform's basedata property: a field that refers to an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private String orgProp;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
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
        BasedataProp copy = new BasedataProp(getName(), getAlias(), baseEntityId);
        copy.setOrgProp(orgProp);
        return copy;
    }
}
