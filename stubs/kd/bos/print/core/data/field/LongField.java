// Stand-in for the print engine's long id field.
package kd.bos.print.core.data.field;

public class LongField extends Field {
    public LongField(Long value) {
        super(value);
    }

    @Override
    public Long getValue() {
        return (Long) super.getValue();
    }
}
