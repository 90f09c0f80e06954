// Stand-in for the platform's time zone of a user or of the system.
package kd.bos.service;

import java.util.TimeZone;

public class KDTimeZone {
    private final TimeZone timeZone;

    public KDTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
