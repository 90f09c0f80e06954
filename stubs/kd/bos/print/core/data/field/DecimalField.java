// Stand-in for the print engine's decimal (with the currency symbol and code it prints with) field.
package kd.bos.print.core.data.field;

public class DecimalField extends Field {
    public DecimalField(java.math.BigDecimal value) {
        super(value);
    }

    @Override
    public java.math.BigDecimal getValue() {
        return (java.math.BigDecimal) super.getValue();
    }

    private String symbol;
    private String code;

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return (symbol == null ? "" : symbol) + super.toString() + (code == null ? "" : " " + code);
    }
}
