// Stand-in for the platform's integer property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, String alias) {
        super(name, alias, "integer");
    }

    @Override
    public DynamicProperty copy() {
        return copyCaptionTo(new IntegerProp(getName(), getAlias()));
    }
}
