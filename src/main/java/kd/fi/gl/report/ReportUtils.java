package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 报表工具
 */
public class ReportUtils {

    /**
     * 组织的下级组织(沿组织上级关系逐级向下), 只取对报表有查看权限的核算组织
     *
     * @param orgIds 组织
     * @param entityId 报表标识
     * @param includeSelf 是否包含组织本身
     * @return 下级组织(可修改)
     */
    public static Set<Long> getChildOrg(List<Long> orgIds, String entityId, boolean includeSelf) {
        Set<Long> children = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        Set<Long> seen = new HashSet<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "in", level)}, "number")) {
                if (seen.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                    children.add(org.getLong("id"));
                }
            }
            level = next;
        }
        if (includeSelf) {
            children.addAll(orgIds);
        }
        children.retainAll(AccSysUtil.getAcctOrgPkList(entityId, false, PermissonType.VIEW));
        return children;
    }

    /**
     * 起止期间（同一期间类型）按年度分段：每个年度的（首期间，末期间），按年度先后
     */
    public static List<kd.bos.dataentity.Tuple<kd.fi.gl.report.subsidiary.SubsidiaryPeriod, kd.fi.gl.report.subsidiary.SubsidiaryPeriod>> generatePeriodTupleByYear(
            Long startPeriodId, Long endPeriodId) {
        DynamicObject start = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate", new QFilter[] {new QFilter("id", "=", startPeriodId)});
        DynamicObject end = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] {new QFilter("id", "=", endPeriodId)});
        List<kd.bos.dataentity.Tuple<kd.fi.gl.report.subsidiary.SubsidiaryPeriod, kd.fi.gl.report.subsidiary.SubsidiaryPeriod>> tuples = new ArrayList<>();
        if (start == null || end == null) {
            return tuples;
        }
        QFilter filter = new QFilter("periodtype", "=", start.getLong("periodtype")).and(new QFilter("begindate", ">=", start.getDate("begindate")))
                .and(new QFilter("enddate", "<=", end.getDate("enddate")));
        kd.fi.gl.report.subsidiary.SubsidiaryPeriod first = null;
        kd.fi.gl.report.subsidiary.SubsidiaryPeriod last = null;
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,periodyear", new QFilter[] {filter}, "begindate,id")) {
            kd.fi.gl.report.subsidiary.SubsidiaryPeriod current = new kd.fi.gl.report.subsidiary.SubsidiaryPeriod(period.getLong("id"), period.getInt("periodyear"));
            if (first != null && !first.getPeriodyear().equals(current.getPeriodyear())) {
                tuples.add(new kd.bos.dataentity.Tuple<>(first, last));
                first = null;
            }
            if (first == null) {
                first = current;
            }
            last = current;
        }
        if (first != null) {
            tuples.add(new kd.bos.dataentity.Tuple<>(first, last));
        }
        return tuples;
    }
}
