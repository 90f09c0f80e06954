/*
 * A mutable holder for one record of opening cash-flow data. It carries identifying ids for org,
 * book type, original and local currency, item master and assgrp, plus two year amounts, two flags
 * and a map from commassist keys to ids. It has no logic of its own: callers fill it through the
 * setters and read it back through the getters.
 */
package kd.fi.gl.report.init;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class InitCashFlowItemDTO {
    private Long orgId;
    private Long bookTypeId;
    private Long oriCurrencyId;
    private Long localCurrencyId;
    private Long itemMasterId;
    private Long assgrpId;
    private BigDecimal yearAmount;
    private BigDecimal yearAmountFor;
    private Boolean oriCurrencyEnabled;
    private Boolean isModified;
    /**
     * Starts as an empty map, so the getter is non-null until setCommassistKeyValueMap replaces
     * it, possibly with null. The getter hands out this live map, so entries a caller puts into it
     * change this object.
     */
    private Map<String, Long> commassistKeyValueMap = new HashMap<>(4);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(Long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public Long getLocalCurrencyId() {
        return localCurrencyId;
    }

    public void setLocalCurrencyId(Long localCurrencyId) {
        this.localCurrencyId = localCurrencyId;
    }

    public Long getItemMasterId() {
        return itemMasterId;
    }

    public void setItemMasterId(Long itemMasterId) {
        this.itemMasterId = itemMasterId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    /**
     * Every field other than the map starts null, so callers that unbox or do arithmetic on these
     * amounts must handle a record that was never filled.
     */
    public BigDecimal getYearAmount() {
        return yearAmount;
    }

    public void setYearAmount(BigDecimal yearAmount) {
        this.yearAmount = yearAmount;
    }

    public BigDecimal getYearAmountFor() {
        return yearAmountFor;
    }

    public void setYearAmountFor(BigDecimal yearAmountFor) {
        this.yearAmountFor = yearAmountFor;
    }

    public Boolean getOriCurrencyEnabled() {
        return oriCurrencyEnabled;
    }

    public void setOriCurrencyEnabled(Boolean oriCurrencyEnabled) {
        this.oriCurrencyEnabled = oriCurrencyEnabled;
    }

    /**
     * This is a Boolean wrapper and may return null, so unboxing it into a boolean throws a
     * NullPointerException on a record whose flag was never set.
     */
    public Boolean getIsModified() {
        return isModified;
    }

    public void setIsModified(Boolean isModified) {
        this.isModified = isModified;
    }

    public Map<String, Long> getCommassistKeyValueMap() {
        return commassistKeyValueMap;
    }

    public void setCommassistKeyValueMap(Map<String, Long> commassistKeyValueMap) {
        this.commassistKeyValueMap = commassistKeyValueMap;
    }

    @Override
    public String toString() {
        // The oriCurrencyId field is printed under the label "currencyId". The map is printed in
        // HashMap iteration order, which is not fixed.
        return "InitCashFlowItemDTO{" +
                "orgId=" + orgId +
                ", bookTypeId=" + bookTypeId +
                ", currencyId=" + oriCurrencyId +
                ", localCurrencyId=" + localCurrencyId +
                ", itemMasterId=" + itemMasterId +
                ", assgrpId=" + assgrpId +
                ", yearAmount=" + yearAmount +
                ", yearAmountFor=" + yearAmountFor +
                ", oriCurrencyEnabled=" + oriCurrencyEnabled +
                ", isModified=" + isModified +
                ", commassistKeyValueMap=" + commassistKeyValueMap +
                '}';
    }
}
