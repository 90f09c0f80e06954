/*
 * Carries a period id and its year, which are fixed at construction, plus an end date that starts
 * as null and is set later through setEnddate.
 */
package kd.fi.gl.report.subsidiary;

/**
 * 明细账的期间：期间 id 与其年度、结束日期
 */
public class SubsidiaryPeriod {

    private final Long period;

    private final Integer periodyear;

    public SubsidiaryPeriod(Long period, Integer periodyear) {
        this.period = period;
        this.periodyear = periodyear;
    }

    public Long getPeriod() {
        return period;
    }

    public Integer getPeriodyear() {
        return periodyear;
    }

    /**
     * The constructor does not set this field, so readers get null until setEnddate is called.
     */
    private java.util.Date enddate;

    public java.util.Date getEnddate() {
        return enddate;
    }

    public void setEnddate(java.util.Date enddate) {
        this.enddate = enddate;
    }
}
