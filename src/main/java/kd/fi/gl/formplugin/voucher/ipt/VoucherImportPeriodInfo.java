/*
 * Immutable holder of one accounting period used in voucher import: its id, period type id,
 * number, and begin and end dates, all fixed in the constructor. The getters return the stored
 * Date objects themselves.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Date;

/**
 * 导入凭证的期间
 */
public class VoucherImportPeriodInfo {

    private final long id;

    private final long periodTypeId;

    private final String number;

    private final Date beginDate;

    private final Date endDate;

    public VoucherImportPeriodInfo(long id, long periodTypeId, String number, Date beginDate, Date endDate) {
        this.id = id;
        this.periodTypeId = periodTypeId;
        this.number = number;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public String getNumber() {
        return number;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
