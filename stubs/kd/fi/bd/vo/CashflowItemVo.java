// Stand-in for the base module's cash-flow item value: number and name of an item.
package kd.fi.bd.vo;

public class CashflowItemVo {
    private final String number;
    private final String name;

    public CashflowItemVo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
