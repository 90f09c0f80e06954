// Stand-in for the platform's multi-select basedata property: rows each holding one object in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends BasedataProp {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId, "mulbasedata");
        itemType = new DynamicObjectType(name);
        itemType.registerProperty(new BasedataProp("fbasedataid", "fbasedataid", baseEntityId));
    }

    /** The type of the collection's rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
