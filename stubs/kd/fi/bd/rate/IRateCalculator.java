// Stand-in for the base module's rate calculator of a quotation: local amount, original amount and rate from the other two.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {
    BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision);

    BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision);

    BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision);
}
