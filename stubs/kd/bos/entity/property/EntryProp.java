// Stand-in for the platform's entry property: a collection of rows of its own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    /** The type of the rows (the platform's field name, which some plugins read directly). */
    public final DynamicObjectType _collectionItemPropertyType;
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType.getAlias(), "entry");
        this.itemType = itemType;
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** The type of the rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public DynamicProperty copy() {
        kd.bos.entity.EntityType items = itemType instanceof kd.bos.entity.SubEntryType ? new kd.bos.entity.SubEntryType(itemType.getName())
            : itemType instanceof kd.bos.entity.EntryType ? new kd.bos.entity.EntryType(itemType.getName()) : new kd.bos.entity.EntityType(itemType.getName());
        itemType.copyTo(items);
        return copyCaptionTo(new EntryProp(getName(), items));
    }
}
