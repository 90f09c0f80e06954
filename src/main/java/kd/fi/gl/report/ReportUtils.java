/*
 * Report helpers with no shared state. They cover a level-by-level walk down the org tree limited
 * to permitted accounting orgs, currency dropdown items, splitting a period range into per-year
 * segments, and rewriting balance rows to follow each account's direction. The rewrite is driven
 * by a ShowByAccountDCParam that names the row fields to change. It runs only when the org's
 * showbyaccountdc parameter parses as true and there are rows.
 */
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
        // LinkedHashSet keeps descendants in the order they are found, level by level.
        Set<Long> children = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        // seen starts with the input orgs, so an org reached twice, or through a parent cycle, is
        // added once and the walk still ends.
        Set<Long> seen = new HashSet<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            // One query per tree level: all orgs whose parent is in the current level, sorted by
            // number.
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "in", level)}, "number")) {
                if (seen.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                    children.add(org.getLong("id"));
                }
            }
            level = next;
        }
        // Self orgs are appended after the descendants, so they come last in iteration order.
        if (includeSelf) {
            children.addAll(orgIds);
        }
        // Final filter to accounting orgs the user may view for entityId. Input orgs without that
        // right are removed even when includeSelf is true.
        children.retainAll(AccSysUtil.getAcctOrgPkList(entityId, false, PermissonType.VIEW));
        return children;
    }

    /**
     * 报表币别下拉项：按需先加“所有币种”（allcurrency）、“综合本位币”（basecurrency），再加各币别（值为币别 id）
     */
    public static List<kd.bos.form.field.ComboItem> getCurrencyItems(boolean showAllCurrency, boolean showBaseCurrency) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        if (showAllCurrency) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(
                kd.bos.dataentity.resource.ResManager.loadKDString("所有币种", "ReportUtils_0", "fi-gl-formplugin")), "allcurrency"));
        }
        if (showBaseCurrency) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(
                kd.bos.dataentity.resource.ResManager.loadKDString("综合本位币", "ReportUtils_1", "fi-gl-formplugin")), "basecurrency"));
        }
        // Currencies follow in number order. Their values are the id as text, unlike the two fixed
        // keys above.
        for (DynamicObject currency : QueryServiceHelper.query("bd_currency", "id,name", null, "number")) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(currency.getString("name")),
                currency.getString("id")));
        }
        return items;
    }

    /**
     * 起止期间（同一期间类型）按年度分段：每个年度的（首期间，末期间），按年度先后
     */
    public static List<kd.bos.dataentity.Tuple<kd.fi.gl.report.subsidiary.SubsidiaryPeriod, kd.fi.gl.report.subsidiary.SubsidiaryPeriod>> generatePeriodTupleByYear(
            Long startPeriodId, Long endPeriodId) {
        DynamicObject start = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate", new QFilter[] {new QFilter("id", "=", startPeriodId)});
        DynamicObject end = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] {new QFilter("id", "=", endPeriodId)});
        List<kd.bos.dataentity.Tuple<kd.fi.gl.report.subsidiary.SubsidiaryPeriod, kd.fi.gl.report.subsidiary.SubsidiaryPeriod>> tuples = new ArrayList<>();
        // An unknown start or end period gives an empty list.
        if (start == null || end == null) {
            return tuples;
        }
        // Selects periods of the start period's type that begin on or after the start's begin date
        // and end by the end period's end date. Periods of other types are ignored.
        QFilter filter = new QFilter("periodtype", "=", start.getLong("periodtype")).and(new QFilter("begindate", ">=", start.getDate("begindate")))
                .and(new QFilter("enddate", "<=", end.getDate("enddate")));
        kd.fi.gl.report.subsidiary.SubsidiaryPeriod first = null;
        kd.fi.gl.report.subsidiary.SubsidiaryPeriod last = null;
        // Sorted by begin date, then id, so a change of periodyear marks where one year's segment
        // ends.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,periodyear,enddate", new QFilter[] {filter}, "begindate,id")) {
            kd.fi.gl.report.subsidiary.SubsidiaryPeriod current = new kd.fi.gl.report.subsidiary.SubsidiaryPeriod(period.getLong("id"), period.getInt("periodyear"));
            current.setEnddate(period.getDate("enddate"));
            // On a year change, the previous segment is closed with the last period seen. For
            // example, P11 and P12 of one year and P1 of the next give (P11, P12) and (P1, P1).
            if (first != null && !first.getPeriodyear().equals(current.getPeriodyear())) {
                tuples.add(new kd.bos.dataentity.Tuple<>(first, last));
                first = null;
            }
            if (first == null) {
                first = current;
            }
            last = current;
        }
        // Closes the final segment. When no period matched, first is null and nothing is added.
        if (first != null) {
            tuples.add(new kd.bos.dataentity.Tuple<>(first, last));
        }
        return tuples;
    }

    /**
     * 按科目方向显示余额（组织开了系统参数 showbyaccountdc 时）：方向取行上科目（科目字段的 _id，默认 acct_id）的方向，余额为零时为 0；
     * 余额按原方向与科目方向换算（余额 × 科目方向 × 原方向）。原方向为 1/-1。借贷两列的余额：借方科目借方为借减贷、贷方为 0，
     * 贷方科目贷方为贷减借、借方为 0
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        // Without an org the parameter is not read and the rows stay unchanged.
        Object showByAccountDC = param.getOrgId() == null ? null : kd.fi.gl.util.GLUtil.getSystemParam("showbyaccountdc", param.getOrgId());
        if (showByAccountDC == null || !Boolean.parseBoolean(showByAccountDC.toString()) || rows.isEmpty()) {
            return;
        }
        Set<Long> accountIds = new HashSet<>();
        String accountIdField = param.getAccountField() + "_id";
        for (DynamicObject row : rows) {
            // Account ids are collected first so that all directions come from a single query.
            accountIds.add(row.getLong(accountIdField));
        }
        java.util.Map<Long, String> accountDCs = new java.util.HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,dc", new QFilter[] {new QFilter("id", "in", accountIds)})) {
            // A dc of 1 stays 1; any other dc value is stored as -1.
            accountDCs.put(account.getLong("id"), "1".equals(account.getString("dc")) ? "1" : "-1");
        }
        for (DynamicObject row : rows) {
            String accountDC = accountDCs.get(row.getLong(accountIdField));
            // Rows whose account was not found keep their values.
            if (accountDC == null) {
                continue;
            }
            for (java.util.Map.Entry<String, String> pair : param.getBalFields().entrySet()) {
                for (String type : param.getAmountTypes()) {
                    String debit = pair.getKey() + type;
                    String credit = pair.getValue() + type;
                    // A pair is skipped when either column is missing for this amount type, so
                    // prefixes can list types the row does not carry.
                    if (!row.getDataEntityType().getProperties().containsKey(debit) || !row.getDataEntityType().getProperties().containsKey(credit)) {
                        continue;
                    }
                    // Net is debit minus credit, with nulls counted as zero. For a direction-1
                    // account, debit 100 and credit 30 become 70 and 0. For a direction -1
                    // account, they become 0 and -70.
                    java.math.BigDecimal net = nullToZero(row.getBigDecimal(debit)).subtract(nullToZero(row.getBigDecimal(credit)));
                    row.set(debit, "1".equals(accountDC) ? net : java.math.BigDecimal.ZERO);
                    row.set(credit, "1".equals(accountDC) ? java.math.BigDecimal.ZERO : net.negate());
                }
            }
            for (java.util.Map.Entry<String, String> field : param.getBalAndDCFields().entrySet()) {
                // balDC is the row's original direction, read before the loop below overwrites
                // that field.
                String balDC = row.getString(field.getValue());
                java.math.BigDecimal first = null;
                for (String type : param.getAmountTypes()) {
                    String balField = field.getKey() + type;
                    if (!row.getDataEntityType().getProperties().containsKey(balField) || row.getBigDecimal(balField) == null) {
                        continue;
                    }
                    java.math.BigDecimal bal = row.getBigDecimal(balField);
                    // first remembers the first non-null balance across amount types and decides
                    // the direction written after the loop.
                    first = first == null ? bal : first;
                    if (balDC != null && !balDC.isEmpty() && !"0".equals(balDC)) {
                        // Applies only when balDC is set and not 0. For example, balance 50 with
                        // original direction -1 becomes -50 on a direction-1 account and stays 50
                        // on a direction -1 account.
                        row.set(balField, bal.multiply(new java.math.BigDecimal(accountDC)).multiply(new java.math.BigDecimal(balDC)));
                    }
                }
                // Direction becomes 0 when there was no balance or the first one is zero;
                // otherwise it becomes the account's direction. Later amount types do not affect
                // it.
                row.set(field.getValue(), first == null || first.signum() == 0 ? "0" : accountDC);
            }
        }
    }

    private static java.math.BigDecimal nullToZero(java.math.BigDecimal value) {
        return value == null ? java.math.BigDecimal.ZERO : value;
    }
}
