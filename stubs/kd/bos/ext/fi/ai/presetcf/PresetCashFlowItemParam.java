// Stand-in for the intelligent-accounting cash-flow presetting parameter: account, assist group, side ("1" debit, "-1" credit)
// and item type ("1" main, "3" supplementary).
package kd.bos.ext.fi.ai.presetcf;

public class PresetCashFlowItemParam {
    private String dc;
    private String itemType;
    private Long acctId;

    /** The account's long number (the presetting rules name the account by its id). */
    public void setAcctLongnumber(String acctLongnumber) {
        // the rule is found by the account id
    }

    /** The row's assist group (the presetting rules are by account and side alone). */
    public void setAssgrp(Long assgrp) {
        // the rule is found by account and side
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
        this.acctId = acctId;
    }
}
