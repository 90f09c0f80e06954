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
        info(Log.format(format, args));
    }

    default void warn(String format, Object... args) {
        warn(Log.format(format, args));
    }

    static String format(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }
}
