// Stand-in for the base module's period service: a period by id.
package kd.fi.bd.interfaces.service;

import kd.fi.bd.vo.PeriodVO;

public interface IPeriodService {
    /** The period (bd_period), or null when there is none. */
    PeriodVO loadSingle(long periodId);
}
