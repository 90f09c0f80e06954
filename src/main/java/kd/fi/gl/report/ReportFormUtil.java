/*
 * Helpers for report filter forms: level choices for an account table, and the account tables that
 * organisations' books use in a period. Both query on demand and keep no state.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;

/**
 * 报表过滤界面的工具：科目表的科目级次选项，组织账簿在某期间使用的科目表版本
 */
public class ReportFormUtil {

    private ReportFormUtil() {
    }

    /**
     * 科目表的科目级次下拉选项：1 到科目表中科目的最大级次（值与显示都是级次）；科目表没有科目时为空
     */
    public static List<ComboItem> createAcctLevel(Long accountTableId) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObject max = QueryServiceHelper.queryOne("bd_accountview", "max(level) maxlevel",
                new QFilter[] {new QFilter("accounttable", "=", accountTableId)});
        // If queryOne returns no row, maxLevel is 0 and the list stays empty. With a maximum of 3,
        // the items are 1, 2 and 3.
        int maxLevel = max == null ? 0 : max.getInt("maxlevel");
        for (int level = 1; level <= maxLevel; level++) {
            items.add(new ComboItem(new LocaleString(String.valueOf(level)), String.valueOf(level)));
        }
        return items;
    }

    /**
     * 组织的该类型账簿在期间使用的科目表（去重，按组织顺序；没有账簿的组织略过）
     */
    public static List<Long> getVerAcctTable(List<Long> orgIds, long bookTypeId, long periodId) {
        // LinkedHashSet drops repeats while keeping first-seen order. For example, orgs A, B and C
        // using tables 5, 5 and 7 give [5, 7].
        Set<Long> tableIds = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            long tableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            // A result of 0 is taken as no table for that org and is skipped.
            if (tableId != 0L) {
                tableIds.add(tableId);
            }
        }
        return new ArrayList<>(tableIds);
    }
}
