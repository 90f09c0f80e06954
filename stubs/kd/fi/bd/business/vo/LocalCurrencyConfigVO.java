// Stand-in for the base module's local-currency config: one enabled local currency (GrpLocalCurrency, ...).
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
