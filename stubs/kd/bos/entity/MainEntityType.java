// Stand-in for the platform's main entity type: a form, bill or basedata entity read from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType implements Cloneable {
    private final Map<String, String> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Controls of the form that are not fields (buttons, labels, panels), by key, with their kind. */
    public Map<String, String> getControls() {
        return controls;
    }

    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    /** Operations with settings in the metadata, by key: "class" names an operation class, "parameter" its JSON parameter. */
    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }

    /** A copy whose properties can be changed without changing this type (the metadata cache keeps this one). */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copyTo(copy);
        copy.getControls().putAll(controls);
        copy.getOperations().putAll(operations);
        copy.setDisplayName(displayName);
        copy.setAppId(appId);
        return copy;
    }

    /** The fields of the head and of its entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties()) {
            if (property instanceof EntryProp && !(property instanceof kd.bos.entity.property.MulBasedataProp)) {
                ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().forEach(p -> fields.put(p.getName(), p));
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The entity and its entries (entry rows' types), by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (DynamicProperty property : getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                entities.put(property.getName(), (EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }

    /** The stand-in keeps no referenced-type versions. */
    public void clearRefEntityTypeVer() {
        // nothing cached
    }

    /** The stand-in keeps no sub-entity type cache. */
    public void clearSubEntityTypecache() {
        // nothing cached
    }

    private String appId;
    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The app the entity belongs to (metadata "app", else the part of its name before "_"). */
    public String getAppId() {
        return appId != null ? appId : getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity's caption (metadata "caption"), else null. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }
}
