// Stand-in for the platform's dynamic property: a field of a DynamicObjectType with its column and value type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private final String name;
    private final String alias;
    private final String type;
    private DynamicObjectType parent;
    private kd.bos.dataentity.entity.LocaleString displayName;

    public DynamicProperty(String name, String alias, String type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column that holds the field in its table. */
    @Override
    public String getAlias() {
        return alias;
    }

    /** The value type named in the metadata: text, integer, long, decimal, boolean, date, basedata, entry... */
    public String getType() {
        return type;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The caption of the field (its metadata "name"), else its key. */
    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName == null ? new kd.bos.dataentity.entity.LocaleString(name) : displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** A copy of this property, for a copied entity type. */
    public DynamicProperty copy() {
        return copyCaptionTo(new DynamicProperty(name, alias, type));
    }

    /** Gives a copy this property's caption; subclasses' copies call it. */
    protected <T extends DynamicProperty> T copyCaptionTo(T copy) {
        copy.setDisplayName(displayName);
        copy.setDefaultValue(defaultValue);
        return copy;
    }

    private Object defaultValue;

    /** The value a new object gets (metadata "default"; "$user" is the current user). */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }
}
