/*
 * Reports business metrics by writing one info line per value to the gl.bizmetrics log;
 * recordQueryTimeMetrics takes the elapsed milliseconds as the value and passes an empty tag map.
 */
package kd.fi.gl.schedule.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务指标上报：写入指标日志
 */
public class GLBizMetricsServiceHelper {

    private static final Log LOG = LogFactory.getLog("gl.bizmetrics");

    public static void bizMetrics(String name, Date time, Map<String, String> tags, double value) {
        // %tF and %<tT both format the same time argument, first as the date and then as the clock
        // time; the double value prints with a decimal point, such as 152.0.
        LOG.info(String.format("metric %s at %tF %<tT %s = %s", name, time, tags, value));
    }

    /**
     * 查询耗时指标：从 startTime 到现在的毫秒数
     */
    public static void recordQueryTimeMetrics(String name, long startTime) {
        bizMetrics(name, new Date(), new java.util.HashMap<>(), System.currentTimeMillis() - startTime);
    }
}
