// Stand-in for the base module's org utilities: an org's subordinates in the org tree.
package kd.fi.bd.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BDUtil {
    /** All subordinates of the org in the accounting view (10), the org itself when asked. */
    public static Set<Long> getAllChildrenOrgIds(long orgId, boolean includeSelf) {
        return new LinkedHashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(10L, Collections.singletonList(orgId), includeSelf));
    }

    /** Each element turned into another, in order. */
    public static <T, R> java.util.List<R> extractToList(java.util.Collection<T> source, java.util.function.Function<T, R> extractor) {
        java.util.List<R> result = new java.util.ArrayList<>(source.size());
        source.forEach(element -> result.add(extractor.apply(element)));
        return result;
    }
}
