// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);

    /** A warning with arguments (the stand-in appends them to the message). */
    default void warn(String message, Object... args) {
        warn(message + " " + java.util.Arrays.deepToString(args));
    }

    /** Information with arguments (the stand-in appends them to the message). */
    default void info(String message, Object... args) {
        info(message + " " + java.util.Arrays.deepToString(args));
    }
}
