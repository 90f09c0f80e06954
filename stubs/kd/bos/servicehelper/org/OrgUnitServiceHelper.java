// Stand-in for the platform's org service: the root org is the org (bos_org) without a parent.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    /** The root org's id (the lowest id among orgs without a parent), or 0 when there is none. */
    public static long getRootOrgId() {
        for (DynamicObject org : host.Store.current().loadAll("bos_org")) {
            if (org.getLong("parent") == 0L) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
