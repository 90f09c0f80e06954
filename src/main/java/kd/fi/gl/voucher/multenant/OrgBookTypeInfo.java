/*
 * Immutable holder of four lookup maps from ids to codes, passed around as one object. The maps
 * are stored and returned by reference, so changes made through a getter are seen by every holder.
 */
package kd.fi.gl.voucher.multenant;

import java.util.Map;
import java.util.Set;

import kd.fi.gl.common.Tuple;

/**
 * 核算账簿对应的组织（编码、名称）、账簿类型（组织、编码）及期间编码
 */
public class OrgBookTypeInfo {

    /**
     * Org id -> (code, name).
     */
    private final Map<Long, Tuple<String, String>> orgIdToNumberAndName;

    /**
     * Book type id -> the ids of every organization using it; one book type can map to several
     * organizations.
     */
    private final Map<Long, Set<Long>> bookTypeToOrgIdsMap;

    /**
     * Book type id -> code.
     */
    private final Map<Long, String> bookTypeToNumberMap;

    /**
     * Period id -> code.
     */
    private final Map<Long, String> periodToNumberMap;

    public OrgBookTypeInfo(Map<Long, Tuple<String, String>> orgIdToNumberAndName, Map<Long, Set<Long>> bookTypeToOrgIdsMap,
                           Map<Long, String> bookTypeToNumberMap, Map<Long, String> periodToNumberMap) {
        this.orgIdToNumberAndName = orgIdToNumberAndName;
        this.bookTypeToOrgIdsMap = bookTypeToOrgIdsMap;
        this.bookTypeToNumberMap = bookTypeToNumberMap;
        this.periodToNumberMap = periodToNumberMap;
    }

    public Map<Long, Tuple<String, String>> getOrgIdToNumberAndName() {
        return orgIdToNumberAndName;
    }

    public Map<Long, Set<Long>> getBookTypeToOrgIdsMap() {
        return bookTypeToOrgIdsMap;
    }

    public Map<Long, String> getBookTypeToNumberMap() {
        return bookTypeToNumberMap;
    }

    public Map<Long, String> getPeriodToNumberMap() {
        return periodToNumberMap;
    }
}
