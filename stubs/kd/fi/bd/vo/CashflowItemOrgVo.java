// Stand-in for the base module's cash-flow item of an org: the org, the item number and the item the org uses (0 when none).
package kd.fi.bd.vo;

public class CashflowItemOrgVo {
    private final long orgId;
    private final String number;
    private final long itemId;

    public CashflowItemOrgVo(long orgId, String number, long itemId) {
        this.orgId = orgId;
        this.number = number;
        this.itemId = itemId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getNumber() {
        return number;
    }

    public long getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return orgId + ":" + number;
    }
}
