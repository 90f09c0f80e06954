// Stand-in for the intelligent-accounting cash-flow presetting parameter: account, assist group, side ("1" debit, "-1" credit)
// and item type ("1" main, "3" supplementary).
package kd.bos.ext.fi.ai.presetcf;

public class PresetCashFlowItemParam {
    private String acctLongnumber;
    private Long assgrp;
    private String dc;
    private String itemType;
    private Long acctId;

    public String getAcctLongnumber() {
        return acctLongnumber;
    }

    public void setAcctLongnumber(String acctLongnumber) {
        this.acctLongnumber = acctLongnumber;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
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
