/*
 * Finds the closest shared ancestor of several organizations by walking each one's parent chain in
 * bos_org, one query per step.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表组织
 */
public class TaxReportFormHelper {

    /**
     * 所选组织的上级组织：一个组织时就是它；多个组织时是它们最近的共同上级（可以是其中之一），
     * 沿 bos_org 的上级向上找，找不到时取第一个组织
     */
    public static Long getParentOrg(List<Long> orgIds) {
        // One id is returned as it is. An empty list fails later at chains.get(0).
        if (orgIds.size() == 1) {
            return orgIds.get(0);
        }
        List<List<Long>> chains = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            chains.add(selfAndParents(orgId));
        }
        // Candidates are tried from the first organization upward, so the closest shared one wins.
        // Chains [3,2,1] and [4,2,1] give 2. If the second chain is [4,3,2,1], 3 itself is
        // returned.
        for (Long candidate : chains.get(0)) {
            if (chains.stream().allMatch(chain -> chain.contains(candidate))) {
                return candidate;
            }
        }
        return orgIds.get(0);
    }

    private static List<Long> selfAndParents(Long orgId) {
        List<Long> chain = new ArrayList<>();
        Long current = orgId;
        // The walk stops at a null or 0 parent, or at an id already in the chain, so a cycle in
        // the parent links cannot loop forever.
        while (current != null && current != 0L && !chain.contains(current)) {
            chain.add(current);
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter("id", "=", current).toArray());
            current = org == null ? null : org.getLong("parent");
        }
        return chain;
    }
}
