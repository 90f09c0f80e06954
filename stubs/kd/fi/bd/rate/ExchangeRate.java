// Stand-in for the base module's exchange rate: a rate found in a rate table and its precision.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public class ExchangeRate {
    private final BigDecimal value;
    private final int precision;

    public ExchangeRate(BigDecimal value, int precision) {
        this.value = value;
        this.precision = precision;
    }

    public BigDecimal getValue() {
        return value;
    }

    public int getPrecision() {
        return precision;
    }
}
