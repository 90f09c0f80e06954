// Stand-in for the base module's value of a voucher filter property (the ids a filter names).
package kd.fi.bd.service.balance;

public class VoucherFilterValue<T> {
    private final T value;

    public VoucherFilterValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
