// Stand-in for the SDK's report sum-by-year answer: whether a row sums by year, and the year.
package kd.sdk.fi.gl.extpoint.report;

public class SumByYearInfo {
    private boolean sumByYear;
    private int periodYear;

    public boolean isSumByYear() {
        return sumByYear;
    }

    public void setSumByYear(boolean sumByYear) {
        this.sumByYear = sumByYear;
    }

    public int getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(int periodYear) {
        this.periodYear = periodYear;
    }
}
