// Stand-in for the base module's logger factory: a logger whose messages carry a prefix.
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtLogFactory {
    public static Log getLog(Class<?> type, String prefix) {
        Log log = LogFactory.getLog(type);
        return new Log() {
            @Override
            public void info(String message) {
                log.info(prefix + message);
            }

            @Override
            public void warn(String message) {
                log.warn(prefix + message);
            }

            @Override
            public void error(String message) {
                log.error(prefix + message);
            }

            @Override
            public void error(String message, Throwable e) {
                log.error(prefix + message, e);
            }

            @Override
            public void error(Throwable e) {
                log.error(prefix, e);
            }
        };
    }
}
