// Stand-in for the base module's log factory: a logger whose messages carry a prefix.
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtLogFactory {
    public static Log getLog(Class<?> type, String prefix) {
        return LogFactory.getLog(type.getName() + prefix);
    }

    public static Log getLog(Class<?> type) {
        return LogFactory.getLog(type);
    }
}
