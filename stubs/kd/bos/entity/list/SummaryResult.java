// Stand-in for the platform's list summary: the total of a list field.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldName;
    private final BigDecimal value;

    public SummaryResult(String fieldName, BigDecimal value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toString() {
        return fieldName + "=" + value.stripTrailingZeros().toPlainString();
    }
}
