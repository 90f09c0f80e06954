// Stand-in for the base module's voucher filter properties whose values the filter enhancer records.
package kd.fi.bd.service.balance;

public enum VoucherFilterProp {
    ORG("org"), BOOK_TYPE("booktype"), PERIOD("period");

    private final String property;

    VoucherFilterProp(String property) {
        this.property = property;
    }

    /** The voucher field (also matched as field.id). */
    public String getProperty() {
        return property;
    }
}
