/*
 * Helpers for reciprocal data check and repair: they list the organizations that own an enabled
 * account book, hand out the dispatching repair service for a check type, and reset reciprocal
 * records to the not-written-off state with one parameterized SQL update.
 */
package kd.fi.gl.reciprocal.datarepair.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.service.ReciprocalDataRepairService;

/**
 * 往来数据检查修复工具
 */
public class ReciprocalDataRepairUtil {

    /**
     * 可检查修复的组织: 有已启用账簿的核算组织(按 id 排序)
     */
    public static List<Long> getAllOrgPkList() {
        // The TreeSet drops duplicate ids from organizations with several enabled books and
        // returns the ids in ascending order.
        TreeSet<Long> orgIds = new TreeSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {new QFilter("enable", "=", true)})) {
            orgIds.add(book.getLong("org"));
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 检查类型的修复服务
     */
    public static IDataCheckAndRepairService getDataCheckAndRepairService(String checkType) {
        return new ReciprocalDataRepairService(checkType);
    }

    /**
     * 反核销往来记录: 未核销余额恢复为原金额, 状态回到未核销(0)
     */
    public static void doUnWriteOffByAcctIds(List<Long> acctIds) {
        // An empty list returns early, because an empty "in ()" list is not valid SQL.
        if (acctIds.isEmpty()) {
            return;
        }
        // One placeholder is built per id, e.g. three ids give "?,?,?", so the ids are bound as
        // parameters rather than written into the SQL text.
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < acctIds.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        DB.execute(DBRoute.of("gl"), "update t_gl_acccurrent set famountbal = famount, famountbalfor = famountfor, fstatus = '0' where fid in ("
                + marks + ")", acctIds.toArray());
    }
}
