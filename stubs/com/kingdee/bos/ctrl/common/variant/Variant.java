// Stand-in for the platform's variant: a value wrapped for its formatters.
package com.kingdee.bos.ctrl.common.variant;

import java.math.BigDecimal;

public class Variant {
    private final BigDecimal value;

    public Variant(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getBigDecimal() {
        return value;
    }
}
