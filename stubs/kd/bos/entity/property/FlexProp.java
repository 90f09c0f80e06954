// Stand-in for the platform's flex property: a basedata field (an assist group) whose dimensions follow another field (its base property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;
    private String dimensions;

    public FlexProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }

    /** The field whose value decides the dimensions (the account of a voucher entry). */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }

    /** Host only: a path of the row naming the dimensions its cells ($$name__dimension) show (metadata "dimensions"). */
    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    @Override
    public DynamicProperty copy() {
        FlexProp copy = copyTo(new FlexProp(getName(), getAlias(), getBaseEntityId()));
        copy.setBasePropertyKey(basePropertyKey);
        copy.setDimensions(dimensions);
        return copy;
    }
}
