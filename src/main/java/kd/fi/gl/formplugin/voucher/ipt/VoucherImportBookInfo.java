/*
 * Copies the fields of an account book query row into fixed values at construction: book id, base
 * currency id and number, period type and current period.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入凭证的账簿：id、本位币、期间类型、当前期间
 */
public class VoucherImportBookInfo {

    private final long id;

    private final long baseCurrencyId;

    private final String baseCurrencyNumber;

    private final long periodTypeId;

    private final long curPeriodId;

    /**
     * The row must carry these names, such as the basecurrencynumber alias, which the book query
     * in VoucherImportContext selects.
     */
    public VoucherImportBookInfo(DynamicObject book) {
        this.id = book.getLong("id");
        this.baseCurrencyId = book.getLong("basecurrency");
        this.baseCurrencyNumber = book.getString("basecurrencynumber");
        this.periodTypeId = book.getLong("periodtype");
        this.curPeriodId = book.getLong("curperiod");
    }

    public long getId() {
        return id;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public String getBaseCurrencyNumber() {
        // A missing currency number reads as an empty string.
        return baseCurrencyNumber == null ? "" : baseCurrencyNumber;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }
}
