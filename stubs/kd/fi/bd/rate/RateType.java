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

    /** Whether the quotation is indirect (the original amount is the local amount times the rate). */
    public Boolean getValue() {
        return this == INDIRECT;
    }

    public String getStrValue() {
        return value;
    }

    /** Amounts of the quotation: direct local = original x rate; indirect local = original / rate (half up). */
    public IRateCalculator getRateCalculator() {
        boolean indirect = this == INDIRECT;
        return new IRateCalculator() {
            @Override
            public java.math.BigDecimal calLocAmount(java.math.BigDecimal rate, java.math.BigDecimal oriAmount, int precision) {
                return indirect ? divide(oriAmount, rate, precision) : oriAmount.multiply(rate).setScale(precision, java.math.RoundingMode.HALF_UP);
            }

            @Override
            public java.math.BigDecimal calOriAmount(java.math.BigDecimal rate, java.math.BigDecimal locAmount, int precision) {
                return indirect ? locAmount.multiply(rate).setScale(precision, java.math.RoundingMode.HALF_UP) : divide(locAmount, rate, precision);
            }

            @Override
            public java.math.BigDecimal calRate(java.math.BigDecimal oriAmount, java.math.BigDecimal locAmount, int precision) {
                return indirect ? divide(oriAmount, locAmount, precision) : divide(locAmount, oriAmount, precision);
            }
        };
    }

    private static java.math.BigDecimal divide(java.math.BigDecimal dividend, java.math.BigDecimal divisor, int precision) {
        return divisor.signum() == 0 ? java.math.BigDecimal.ZERO : dividend.divide(divisor, precision, java.math.RoundingMode.HALF_UP);
    }
}
