// Stand-in for the platform's filter field: a field path of an entity (FIELD, FIELD.sub, an entry's field by its key) and the properties it reaches.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class FilterField {
    private final DynamicProperty srcFieldProp;
    private final DynamicProperty fieldProp;
    private final String fullFieldName;

    private FilterField(DynamicProperty srcFieldProp, DynamicProperty fieldProp, String fullFieldName) {
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = fieldProp;
        this.fullFieldName = fullFieldName;
    }

    /** The field of a path ("debitlocal", "account.number", "entries.account"), or null when the entity has no such field. */
    public static FilterField create(MainEntityType type, String path) {
        String[] names = path.split("\\.");
        int first = 0;
        DynamicProperty source = type.getProperty(names[0]);
        if (source instanceof kd.bos.entity.property.EntryProp && !(source instanceof kd.bos.entity.property.MulBasedataProp) && names.length > 1) {
            first = 1;
            source = ((kd.bos.entity.property.EntryProp) source).getItemType().getProperty(names[1]);
        } else if (source == null) {
            source = type.findProperty(names[0]);
        }
        if (source == null) {
            return null;
        }
        DynamicProperty property = source;
        for (int i = first + 1; i < names.length && property instanceof BasedataProp; i++) {
            // a basedata field bound to no entity (a common dimension outside the table) leads nowhere
            DynamicObjectType ref = ((BasedataProp) property).getComplexType() == null && ((BasedataProp) property).getBaseEntityId() == null
                ? null : ((BasedataProp) property).getDynamicComplexPropertyType();
            property = ref == null ? null : ref.getProperty(names[i]);
        }
        if (property == null) {
            return null;
        }
        DynamicObjectType parent = source.getParent();
        String prefix = parent instanceof kd.bos.entity.EntryType ? parent.getName() + "." : "";
        String rest = String.join(".", java.util.Arrays.asList(names).subList(first, names.length));
        return new FilterField(source, property, prefix + rest);
    }

    /** The field of the entity the path starts with. */
    public DynamicProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    /** The property the path ends at. */
    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    /** The path with the entry it lies in (entries.account). */
    public String getFullFieldName() {
        return fullFieldName;
    }

    /** The entity or entry that holds the field. */
    public String getEntityKey() {
        return srcFieldProp.getParent().getName();
    }
}
