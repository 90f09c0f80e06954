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

    /** The superiors of an org (parent, its parent, ...) in the org tree (bos_org parent); the stand-in has one tree for every view. */
    public static java.util.List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        java.util.List<Long> superiors = new java.util.ArrayList<>();
        DynamicObject org = host.Store.current().loadById("bos_org", orgId);
        while (org != null && org.getLong("parent") != 0L && !superiors.contains(org.getLong("parent"))) {
            superiors.add(org.getLong("parent"));
            org = host.Store.current().loadById("bos_org", org.getLong("parent"));
        }
        return superiors;
    }
}
