// Base-module replacement: one enabled local currency setting (GrpLocalCurrency, SecLocalCurrency, ...).
package kd.fi.bd.business.vo;

public class LocalCurrencyConfigVO {
    private final String number;

    public LocalCurrencyConfigVO(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
