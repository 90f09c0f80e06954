/*
 * Read-only view over a report FilterInfo for multi-organization reports. Each getter pulls one
 * option by field key, guards keys that may be absent with containProp, and turns empty selections
 * into null, 0 or empty collections. getPorg and getChildOrg both build on getAllEntityOrgs;
 * getChildOrg passes the selected ids and the form id on to ReportUtils.getChildOrg.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;

/**
 * 多组织报表的查询参数：从报表过滤条件读出组织、组织类型、期间、科目表、多币种方式与公共维度等查询选项。
 */
public class MulOrgQPRpt {
    private final FilterInfo filterInfo;
    /**
     * Within this class, formId is used only to pass on in getChildOrg.
     */
    private final String formId;

    public MulOrgQPRpt(FilterInfo filterInfo, String formId) {
        this.filterInfo = filterInfo;
        this.formId = formId;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    /** 本年累计为零不显示 */
    public boolean isNoZeroYearBal() {
        return filterInfo.getBoolean("nozeroyearbal");
    }

    /** 多币种方式（LocalCurrency 为本位币），未选为 null */
    public String getMulCur() {
        String mulCur = filterInfo.containProp("mulcur") ? filterInfo.getString("mulcur") : null;
        // An empty string is treated like an absent option, so callers need to test only for null.
        return mulCur == null || mulCur.isEmpty() ? null : mulCur;
    }

    /** 选了值的公共维度：comassist1..n 的字段 -> 所选值 id */
    public Map<String, Set<Long>> getCommonAssists() {
        Map<String, Set<Long>> assists = new LinkedHashMap<>();
        // Scans comassist1, comassist2 and so on, and stops at the first index whose key is
        // missing. A gap therefore ends the scan: comassist1 and comassist3 without comassist2
        // yield at most comassist1.
        for (int i = 1; filterInfo.containProp("comassist" + i); i++) {
            Set<Long> ids = new LinkedHashSet<>();
            DynamicObjectCollection values = filterInfo.getDynamicObjectCollection("comassist" + i);
            // A null collection is read as an empty one.
            for (DynamicObject value : values == null ? new DynamicObjectCollection() : values) {
                ids.add(value.getLong("id"));
            }
            // Dimensions with no value chosen are left out, so an empty map means no
            // common-dimension filter.
            if (!ids.isEmpty()) {
                assists.put("comassist" + i, ids);
            }
        }
        return assists;
    }

    /** 组织类型（过滤条件 orgtype） */
    public OrgType getOrgType() {
        // Returns null when the filter has no orgtype key; otherwise the stored string is mapped
        // by OrgType.of.
        return filterInfo.containProp("orgtype") ? OrgType.of(filterInfo.getString("orgtype")) : null;
    }

    /** 查询的实体核算组织：过滤条件所选的组织，按所选顺序 */
    public List<Long> getAllEntityOrgs() {
        List<Long> orgs = new ArrayList<>();
        // The list keeps the collection's order, and getPorg relies on that order to pick the main
        // organization.
        DynamicObjectCollection selected = filterInfo.containProp("orgs") ? filterInfo.getDynamicObjectCollection("orgs") : null;
        if (selected != null) {
            for (DynamicObject org : selected) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }

    public long getEndPeriod() {
        return filterInfo.getLong("endperiod");
    }

    public long getAccountTable() {
        return filterInfo.getLong("accounttable");
    }

    /** 主组织：所选的第一个组织，未选为 0 */
    public long getPorg() {
        List<Long> orgs = getAllEntityOrgs();
        return orgs.isEmpty() ? 0L : orgs.get(0);
    }

    /** 显示数量 */
    public boolean isShowQty() {
        return filterInfo.getBoolean("showqty");
    }

    /** 显示单价 */
    public boolean isShowPrice() {
        return filterInfo.getBoolean("showprice");
    }

    /** 按币别（外币）查询 */
    public boolean isQueryCurrency() {
        return filterInfo.getBoolean("querycurrency");
    }

    /** 按组织树显示 */
    public boolean isShowOrgTree() {
        return filterInfo.getBoolean("showorgtree");
    }

    /** 查询组织及其下级组织（报表可查看的核算组织） */
    public Set<Long> getChildOrg() {
        return ReportUtils.getChildOrg(getAllEntityOrgs(), formId, true);
    }
}
