// Stand-in for the platform's flex property: a basedata field (an assist group) whose dimensions follow another field (its base property).
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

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
}
