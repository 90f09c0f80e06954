// Stand-in for the base module's cash-flow item kinds: the value of an item's "type" field (main items "0").
package kd.fi.bd.enums;

public enum CashFlowItemType {
    MAIN("0");

    private final String value;

    CashFlowItemType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
