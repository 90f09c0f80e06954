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
}
