// Base module: a cash-flow item version (gl_cashflowitem): id, number, whether it is a leaf.
package kd.fi.bd.business.vo;

public class CashFlowItemVO {
    private final long id;
    private final String number;
    private final boolean leaf;

    public CashFlowItemVO(long id, String number, boolean leaf) {
        this.id = id;
        this.number = number;
        this.leaf = leaf;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean getLeaf() {
        return leaf;
    }
}
