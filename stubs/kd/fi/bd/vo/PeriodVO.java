// Stand-in for the base module's period value: id, begin and end date.
package kd.fi.bd.vo;

import java.util.Date;

public class PeriodVO {
    private final long id;
    private final Date beginDate;
    private final Date endDate;

    public PeriodVO(long id, Date beginDate, Date endDate) {
        this.id = id;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
