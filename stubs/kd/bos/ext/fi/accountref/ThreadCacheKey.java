// Stand-in for the finance extension's thread-cache keys: the key of a cached lookup built from its arguments.
package kd.bos.ext.fi.accountref;

import java.util.List;

public class ThreadCacheKey {
    public static String getAllChildrenOrgIdsKey(List<Long> parentOrgIds) {
        return "allChildrenOrgIds" + parentOrgIds;
    }
}
