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

    /** All subordinates (children, their children, ...) of the orgs in the org tree (bos_org parent); the orgs themselves when asked. */
    public static java.util.List<Long> getAllSubordinateOrgs(long viewId, java.util.List<Long> orgIds, boolean includeSelf) {
        java.util.Set<Long> result = new java.util.LinkedHashSet<>();
        java.util.Deque<Long> todo = new java.util.ArrayDeque<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!todo.isEmpty()) {
            long parent = todo.poll();
            for (DynamicObject org : host.Store.current().load("bos_org", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("parent", "=", parent)})) {
                if (result.add(org.getLong("id"))) {
                    todo.add(org.getLong("id"));
                }
            }
        }
        return new java.util.ArrayList<>(result);
    }

    /** The orgs of the to-view an org is related to (rows of bos_orgrelation: org, toorg, from and to view types). */
    public static java.util.List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId) {
        java.util.List<Long> result = new java.util.ArrayList<>();
        for (DynamicObject relation : host.Store.current().load("bos_orgrelation", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("org", "=", orgId), new kd.bos.orm.query.QFilter("fromviewtype", "=", fromViewType),
            new kd.bos.orm.query.QFilter("toviewtype", "=", toViewType)})) {
            result.add(relation.getLong("toorg_id"));
        }
        return result;
    }

    /** Each org of the parameter with its related orgs (the "toorg" direction; itself too when asked), related org id to its to-view type. */
    public static java.util.Map<Long, java.util.Map<Long, String>> getMultiOrgRelation(kd.bos.org.model.OrgRelationParam param) {
        java.util.Map<Long, java.util.Map<Long, String>> result = new java.util.LinkedHashMap<>();
        for (Long orgId : param.getOrgIds()) {
            java.util.Map<Long, String> related = new java.util.LinkedHashMap<>();
            if (param.isIncludeSelf()) {
                related.put(orgId, param.getFromViewType());
            }
            for (Long toOrg : getAllToOrg(param.getFromViewType(), param.getToViewType(), orgId)) {
                related.put(toOrg, param.getToViewType());
            }
            result.put(orgId, related);
        }
        return result;
    }
}
