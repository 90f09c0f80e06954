// Stand-in for the print engine's whole number field.
package kd.bos.print.core.data.field;

public class IntegerField extends Field {
    public IntegerField(Integer value) {
        super(value);
    }

    @Override
    public Integer getValue() {
        return (Integer) super.getValue();
    }
}
