// Stand-in for the base module's exchange-rate quotation: direct ("0") or indirect ("1"), as an entry row's "ratetype" holds it.
package kd.fi.bd.rate;

public enum RateType {
    DIRECT("0"), INDIRECT("1");

    private final String value;

    RateType(String value) {
        this.value = value;
    }

    /** The quotation of a stored value; an empty value is direct. */
    public static RateType getRateType(String value) {
        return INDIRECT.value.equals(value) ? INDIRECT : DIRECT;
    }
}
