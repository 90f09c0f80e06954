// Stand-in for the platform's entity type helpers: the list fields of an entity a list can query, its main org field and its key fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    /** The list fields whose paths the entity has. */
    public static List<ListField> getAllListField(EntityType type, List<ListField> listFields, boolean onlyVisible) {
        List<ListField> fields = new ArrayList<>();
        for (ListField field : listFields) {
            if (FilterField.create((MainEntityType) type, field.getFieldName()) != null && (!onlyVisible || field.isVisible())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** The field of the entity's main org ("org"), or null when it has none. */
    public static ListField getMainOrgListField(MainEntityType type) {
        if (!(type.getProperty("org") instanceof kd.bos.entity.property.BasedataProp)) {
            return null;
        }
        ListField field = new ListField("org");
        field.setEntityName(type.getName());
        return field;
    }

    /** The key fields the list fields need: the entity's id, and the id of each entry a field lies in. */
    public static List<ListField> getValidPkFields(EntityType type, List<ListField> listFields) {
        List<ListField> keys = new ArrayList<>();
        keys.add(new ListField("id"));
        for (ListField field : listFields) {
            String entry = field.getFieldName().contains(".") ? field.getFieldName().substring(0, field.getFieldName().indexOf('.')) : null;
            if (entry != null && type.getProperty(entry) instanceof kd.bos.entity.property.EntryProp
                && keys.stream().noneMatch(k -> k.getFieldName().equals(entry + ".id"))) {
                keys.add(new ListField(entry + ".id"));
            }
        }
        return keys;
    }
}
