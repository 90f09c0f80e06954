/*
 * Mutable, serializable bean for one voucher entry in difference handling, either an entry counted
 * in the difference or an entry offered for comparison. It carries the voucher, entry, account and
 * currencies, the entry direction, original and local amounts, the difference type and the matched
 * amount, plus the DiffDealLineVO items assigned to it. Scalar fields are filled through setters;
 * lines can only be appended, through addLineVO or the live list from getLineVOs.
 */
package kd.fi.gl.govt.business.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.govt.enums.DiffTypeEnum;

/**
 * 差异分录：凭证上一行计入差异的分录（差异明细记录 gl_govdiffrecord 一行），或可供对照的凭证行；
 * 带其差异类型、已匹配金额和指定的差异项明细
 */
public class DiffDealVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long diffDealId;

    private Long voucherId;

    private Long vchEntryId;

    private Long accountId;

    private Long currencyId;

    private Long localcurId;

    /**
     * Stored as given; this class does not check the direction's format.
     */
    private String entryDC;

    /**
     * Both amounts start at zero, so an entry whose amounts are never set reads as 0 and not null.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    private BigDecimal amountlocal = BigDecimal.ZERO;

    /**
     * Stays null until set, and no setter validates it.
     */
    private DiffTypeEnum diffType;

    /**
     * addLineVO does not update this value, so after lines are added it must be set separately to
     * reflect their sum.
     */
    private BigDecimal matchAmt = BigDecimal.ZERO;

    /**
     * The list reference is final and created empty; getLineVOs returns the same live list, so
     * callers can modify it directly.
     */
    private final List<DiffDealLineVO> lineVOs = new ArrayList<>();

    public Long getDiffDealId() {
        return diffDealId;
    }

    public void setDiffDealId(Long diffDealId) {
        this.diffDealId = diffDealId;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getVchEntryId() {
        return vchEntryId;
    }

    public void setVchEntryId(Long vchEntryId) {
        this.vchEntryId = vchEntryId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getLocalcurId() {
        return localcurId;
    }

    public void setLocalcurId(Long localcurId) {
        this.localcurId = localcurId;
    }

    public String getEntryDC() {
        return entryDC;
    }

    public void setEntryDC(String entryDC) {
        this.entryDC = entryDC;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public void setAmountlocal(BigDecimal amountlocal) {
        this.amountlocal = amountlocal;
    }

    public DiffTypeEnum getDiffType() {
        return diffType;
    }

    public void setDiffType(DiffTypeEnum diffType) {
        this.diffType = diffType;
    }

    /**
     * 已匹配金额：指定的差异项按借贷标识合计的差异金额
     */
    public BigDecimal getMatchAmt() {
        return matchAmt;
    }

    public void setMatchAmt(BigDecimal matchAmt) {
        this.matchAmt = matchAmt;
    }

    public List<DiffDealLineVO> getLineVOs() {
        return lineVOs;
    }

    /**
     * Appends without checking for null or duplicates, so the same line added twice appears twice,
     * in insertion order.
     */
    public void addLineVO(DiffDealLineVO lineVO) {
        lineVOs.add(lineVO);
    }
}
