// Stand-in for the platform's time service of a view: the current time.
package kd.bos.service;

import java.util.Date;

public interface ITimeService {
    Date getCurrentSystemTime();
}
