/*
 * Enumerates business metric names, each carrying the code text used when the metric is reported.
 */
package kd.fi.gl.schedule.metrics;

/**
 * 业务指标
 */
public enum MetricCode {

    /** 余额重算次数 */
    BALANCE_RECALCULATION_COUNT("balance_recalculation_count");

    private final String code;

    MetricCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
