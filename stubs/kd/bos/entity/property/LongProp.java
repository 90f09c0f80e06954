// Stand-in for the platform's long property: a whole-number field (registered at run time with its column).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    private String name;
    private String alias;

    public LongProp() {
        super("", Long.class, 0L);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDefValue(Object value) {
        setDefaultValue(value);
    }
}
