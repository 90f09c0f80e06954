// Stand-in for the platform's multi-select basedata property: rows (a table of their own) each holding one object in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class MulBasedataProp extends EntryProp {
    private String orgProp;
    private String refBy;

    public MulBasedataProp(String name, String table, String baseEntityId) {
        super(name, itemType(name, table, baseEntityId));
    }

    private static DynamicObjectType itemType(String name, String table, String baseEntityId) {
        EntityType type = new EntityType(name);
        type.setAlias(table);
        type.registerProperty(new DynamicProperty("id", "fentryid", "long"));
        type.registerProperty(new DynamicProperty("seq", "fseq", "integer"));
        type.registerProperty(new BasedataProp("fbasedataid", "fbasedataid", baseEntityId));
        return type;
    }

    private MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public String getBaseEntityId() {
        return ((BasedataProp) getItemType().getProperty("fbasedataid")).getBaseEntityId();
    }

    public void setBaseEntityId(String baseEntityId) {
        ((BasedataProp) getItemType().getProperty("fbasedataid")).setBaseEntityId(baseEntityId);
    }

    /** The type of the referenced objects. */
    public DynamicObjectType getComplexType() {
        return getRefBaseProp().getDynamicComplexPropertyType();
    }

    /** The basedata property of the rows (fbasedataid). */
    public BasedataProp getRefBaseProp() {
        return (BasedataProp) getItemType().getProperty("fbasedataid");
    }

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    /** A field of the owning row naming the entity its values come from (metadata "refby"), else none. */
    public String getRefBy() {
        return refBy;
    }

    public void setRefBy(String refBy) {
        this.refBy = refBy;
    }

    @Override
    public DynamicProperty copy() {
        EntityType items = new EntityType(getItemType().getName());
        getItemType().copyTo(items);
        MulBasedataProp copy = copyCaptionTo(new MulBasedataProp(getName(), items));
        copy.setOrgProp(orgProp);
        copy.setRefBy(refBy);
        return copy;
    }
}
