// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);

    /** A message with {} placeholders filled by the arguments in turn. */
    default void info(String format, Object... args) {
        info(LogFactory.format(format, args));
    }

    default void warn(String format, Object... args) {
        warn(LogFactory.format(format, args));
    }

    default void error(String format, Object... args) {
        error(LogFactory.format(format, args));
    }

    default void debug(String format, Object... args) {
    }
}
