/*
 * Immutable, serializable record of one difference item assigned to a difference entry. It holds
 * the voucher line it is compared with (account, currency, original and local amounts), the item's
 * direction flag, the difference amount and the difference type; the constructor sets every field
 * once and the getters only read them.
 */
package kd.fi.gl.govt.business.vo;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.fi.gl.govt.enums.DiffTypeEnum;

/**
 * 差异指定明细：差异分录上指定的一个差异项，及其对照的凭证行（科目、币别、金额）和差异金额
 */
public class DiffDealLineVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long diffDealId;

    private final Long cVchEntryId;

    private final Long cAccountId;

    private final Long ccurrencyId;

    private final Long diffItemId;

    /**
     * Direction of the item as a string, in the same "1"/"-1" form that DiffTypeEnum.getDc
     * returns; DiffDealVO's matchAmt is described as the diffAmt of its lines summed by this flag.
     */
    private final String itemDc;

    private final BigDecimal cAmount;

    private final BigDecimal cLocAmount;

    private final BigDecimal diffAmt;

    private final DiffTypeEnum diffType;

    /**
     * No argument is checked or defaulted, so nulls are stored as given; per its getter,
     * diffItemId is null when no item was assigned.
     */
    public DiffDealLineVO(Long diffDealId, Long cVchEntryId, Long cAccountId, Long ccurrencyId, Long diffItemId,
            String itemDc, BigDecimal cAmount, BigDecimal cLocAmount, BigDecimal diffAmt, DiffTypeEnum diffType) {
        this.diffDealId = diffDealId;
        this.cVchEntryId = cVchEntryId;
        this.cAccountId = cAccountId;
        this.ccurrencyId = ccurrencyId;
        this.diffItemId = diffItemId;
        this.itemDc = itemDc;
        this.cAmount = cAmount;
        this.cLocAmount = cLocAmount;
        this.diffAmt = diffAmt;
        this.diffType = diffType;
    }

    public Long getDiffDealId() {
        return diffDealId;
    }

    public Long getcVchEntryId() {
        return cVchEntryId;
    }

    public Long getcAccountId() {
        return cAccountId;
    }

    public Long getCcurrencyId() {
        return ccurrencyId;
    }

    /**
     * 差异项 id，未指定差异项时为 null
     */
    public Long getDiffItemId() {
        return diffItemId;
    }

    public String getItemDc() {
        return itemDc;
    }

    public BigDecimal getcAmount() {
        return cAmount;
    }

    public BigDecimal getcLocAmount() {
        return cLocAmount;
    }

    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public DiffTypeEnum getDiffType() {
        return diffType;
    }
}
