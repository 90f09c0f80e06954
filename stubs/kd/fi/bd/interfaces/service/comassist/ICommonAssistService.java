// Stand-in for the base module's common-dimension (common assist) service.
package kd.fi.bd.interfaces.service.comassist;

import java.util.List;

import kd.fi.bd.vo.CommonAssist;

public interface ICommonAssistService {
    /** The common dimensions of an org's book of that type, in order (dimension i is comassist i+1). */
    List<CommonAssist> getCommonAssists(long orgId, long bookTypeId);
}
