// Base module: measure units (bd_measureunits) and their groups.
package kd.fi.bd.consts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MeasureUnit {
    /** Whether the unit belongs to the group; every unit matches when no group is asked for (0). */
    public static boolean matchGroup(long unitId, long groupId) {
        if (groupId == 0L) {
            return true;
        }
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits");
        return unit != null && unit.getLong("group_id") == groupId;
    }
}
