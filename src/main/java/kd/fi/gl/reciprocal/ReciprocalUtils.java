/*
 * Static helpers for contact records (gl_acccurrent), with no state beyond constants; each method
 * runs its own queries or model updates. Some are used in pairs: the id from checkSpecialPerm is
 * the ruleId that getSpecialPermFilter expects, getUpdateWriterByLog collects parameters that
 * updateWriteoffPersonByLog writes in one batch, and the map from getAcccurrentMap is the input to
 * getVchEntryMap and getAssgrpIds. Other methods reset selected accounts to their valid version,
 * derive amount direction and write-off status, and fill a voucher entry row from a record's open
 * balance.
 */
package kd.fi.gl.reciprocal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来核销工具
 */
public class ReciprocalUtils {

    /** 往来记录实体 */
    private static final String ACCCURRENT = "gl_acccurrent";

    /** 用户的特殊数据权限项分配(用户、实体、权限项) */
    private static final String SPECIAL_PERM = "perm_specialdataperm";

    /** 特殊数据权限项: 核销时, 制单人和核销人为同一人 */
    public static final String PERM_WRITEOFF_CREATOR = "writeoff_creator";

    /** 特殊数据权限项: 反核销时, 反核销人和核销人为同一人 */
    public static final String PERM_UNWRITEOFF_WRITER = "unwriteoff_writer";

    /**
     * 当前用户在往来记录上适用的特殊数据权限项: 核销(isWriteOff)时看制单人规则, 否则看核销人规则; 返回分配的 id, 没有时为空串
     */
    public static String checkSpecialPerm(boolean isWriteOff) {
        // The assignment is matched on the current user, the contact record entity and the item
        // chosen by the flag; queryOne returns null when nothing is assigned.
        DynamicObject perm = QueryServiceHelper.queryOne(SPECIAL_PERM, "id", new QFilter[] {
            new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("entitynum", "=", ACCCURRENT),
            new QFilter("permitem", "=", isWriteOff ? PERM_WRITEOFF_CREATOR : PERM_UNWRITEOFF_WRITER)});
        // Returns an empty string rather than null when nothing is assigned, so callers test for
        // emptiness.
        return perm == null ? "" : perm.getString("id");
    }

    /**
     * 特殊数据权限项的过滤条件: 制单人规则要求往来记录的制单人是当前用户, 核销人规则要求其核销人是当前用户
     */
    public static QFilter getSpecialPermFilter(String ruleId, ITimeService timeService, IUserService userService) {
        // ruleId must parse as a long, such as an id returned by checkSpecialPerm; Long.valueOf
        // throws NumberFormatException for any other text.
        DynamicObject perm = QueryServiceHelper.queryOne(SPECIAL_PERM, "permitem", new QFilter[] {new QFilter("id", "=", Long.valueOf(ruleId))});
        // If the assignment is missing or has any item other than the creator rule, the filter
        // falls back to the write-off person field.
        String field = perm != null && PERM_WRITEOFF_CREATOR.equals(perm.getString("permitem")) ? "creator" : "writeoffperson";
        // The current user here comes from the userService passed in, not from RequestContext as
        // in checkSpecialPerm.
        return new QFilter(field, "=", userService.getCurrentUserId());
    }

    /**
     * 按核销日志更新核销人的参数: (核销人, 往来记录 id)
     */
    public static void getUpdateWriterByLog(Long id, Long writer, List<Object[]> params) {
        // Parameter order is writer first, then record id, matching the two placeholders of the
        // update in updateWriteoffPersonByLog.
        params.add(new Object[] {writer, id});
    }

    /**
     * 按核销日志更新往来记录的核销人
     */
    public static void updateWriteoffPersonByLog(List<Object[]> params) {
        // An empty list returns without issuing a batch.
        if (!params.isEmpty()) {
            // Writes straight to the table on the "gl" route with plain SQL, bypassing the entity
            // layer.
            DB.executeBatch(DBRoute.of("gl"), "update t_gl_acccurrent set fwriteoffpersonid = ? where fid = ?", params);
        }
    }

    /**
     * 按 id 查往来记录(组织、账簿类型、科目及其科目表), 按 orderBys 排序(为 null 时按 id)
     */
    public static Map<Long, ReciprocalRecord> queryRecordsById(List<Long> ids, String orderBys) {
        // The LinkedHashMap keeps the query's sort order; ids with no record are simply absent
        // from the map.
        Map<Long, ReciprocalRecord> records = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ACCCURRENT, "id,org,booktype,account,account.accounttable accounttable",
                new QFilter[] {new QFilter("id", "in", ids)}, orderBys == null ? "id" : orderBys)) {
            records.put(row.getLong("id"), new ReciprocalRecord(row.getLong("id"), row.getLong("org"), row.getLong("booktype"),
                    row.getLong("account"), row.getLong("accounttable")));
        }
        return records;
    }

    /**
     * 按结束期间重设所选科目：保留在结束期间有效版本的科目（同一主科目取当时的版本），其余清除
     */
    public static void setAccount(kd.bos.entity.datamodel.IDataModel model, java.util.Set<Long> orgIds, Long accountTableId, Long bookTypeId,
            Long endPeriodId) {
        // An empty or missing multi-select returns without touching the model, so the selection
        // stays as it is.
        kd.bos.dataentity.entity.DynamicObjectCollection accounts = (kd.bos.dataentity.entity.DynamicObjectCollection) model.getValue("account");
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        // When the period is not found, no date condition is added below, so every version of the
        // chosen masters in the table qualifies.
        DynamicObject period = kd.bos.servicehelper.QueryServiceHelper.queryOne("bd_period", "enddate",
            new QFilter("id", "=", endPeriodId).toArray());
        java.util.Set<Long> masterIds = new java.util.LinkedHashSet<>();
        for (DynamicObject row : accounts) {
            DynamicObject account = row.getDynamicObject("fbasedataid");
            if (account != null) {
                masterIds.add(account.getLong("masterid"));
            }
        }
        // Versions are limited to the given account table, so masters that have no version in it
        // drop out.
        QFilter filter = new QFilter("masterid", "in", masterIds).and(new QFilter("accounttable", "=", accountTableId));
        if (period != null) {
            // Only versions that end after the period's end date qualify, meaning versions still
            // in force at that date.
            filter.and(new QFilter("enddate", ">", period.getDate("enddate")));
        }
        // the version of each account in force at the end date: the first to end after it
        java.util.Map<Long, Object> ids = new java.util.LinkedHashMap<>();
        for (DynamicObject account : kd.bos.servicehelper.QueryServiceHelper.query("bd_accountview", "id,masterid,number,enddate", filter.toArray(), "enddate,number")) {
            // Rows come sorted by end date, and putIfAbsent keeps the first row per master, which
            // is the earliest-ending qualifying version. For versions A ending before the period
            // end and B and C ending after it, with B ending first, B is kept.
            ids.putIfAbsent(account.getLong("masterid"), account.getLong("id"));
        }
        // Masters with no qualifying version are removed from the selection; if none qualify, null
        // clears the field.
        model.setValue("account", ids.isEmpty() ? null : ids.values().toArray());
    }

    /**
     * 金额方向：借方（正数、零）为 1，贷方（负数）为 -1
     */
    public static int getAmountSignType(java.math.BigDecimal amount) {
        // A null amount counts as debit: -5 gives -1, while 0 and 7 give 1.
        return amount != null && amount.signum() < 0 ? -1 : 1;
    }

    /**
     * 报表过滤的核算组织（org）启用的往来核销方案
     */
    public static List<ReciprocalScheme> loadRcpSchemes(kd.bos.entity.report.FilterInfo filterInfo) {
        List<ReciprocalScheme> schemes = new java.util.ArrayList<>();
        // Matches the organization taken from the filter's "org" value, and only schemes flagged
        // enable.
        QFilter filter = new QFilter("org", "=", filterInfo.getLong("org")).and(new QFilter("enable", "=", true));
        // Loads full objects including accountentry.account, which the ReciprocalScheme
        // constructor reads to collect master ids.
        for (DynamicObject scheme : kd.bos.servicehelper.BusinessDataServiceHelper.load("gl_rcpscheme", "number,org,enable,accountentry.account",
                filter.toArray())) {
            schemes.add(new ReciprocalScheme(scheme));
        }
        return schemes;
    }

    /**
     * 凭证的这些分录中已核销（往来记录核销状态为部分或全部核销）的分录 id
     */
    public static java.util.Set<Long> writeOffEndtryIds(Long voucherId, List<Long> entryIds) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        // A record counts as written off when its status is anything other than "0".
        QFilter filter = new QFilter("voucherid", "=", voucherId).and(new QFilter("voucherentry", "in", entryIds))
            .and(new QFilter("status", "!=", "0"));
        for (DynamicObject record : QueryServiceHelper.query(ACCCURRENT, "voucherentry", filter.toArray())) {
            // The set keeps each entry once even when several records point to it.
            ids.add(record.getLong("voucherentry"));
        }
        return ids;
    }

    /**
     * 分录行是否有核销记录（其往来记录已部分或全部核销）
     */
    public static boolean existsWriteOffRecord(kd.bos.entity.datamodel.IDataModel model, int rowIndex) {
        Object entryId = model.getValue("entries.id", rowIndex);
        // A null or 0 entry id means the row has no saved entry, so the method returns false
        // without querying.
        if (entryId == null || Long.valueOf(0L).equals(entryId)) {
            return false;
        }
        // Any matching record, whatever its other fields, makes the row count as written off.
        return QueryServiceHelper.exists(ACCCURRENT, new QFilter("voucherentry", "=", entryId).and(new QFilter("status", "!=", "0")).toArray());
    }

    /**
     * 核算维度改变后是否清空分录的业务编号记录：分录选过业务编号，且新核算维度与所选往来记录的不同
     */
    public static boolean needClearBizNumRecord(kd.bos.entity.datamodel.events.ChangeData change, kd.bos.entity.datamodel.IDataModel model) {
        Object recordId = model.getValue("biznumrecord", change.getRowIndex());
        // An entry with no selected business-number record has nothing to clear.
        if (recordId == null || Long.valueOf(0L).equals(recordId)) {
            return false;
        }
        DynamicObject record = QueryServiceHelper.queryOne(ACCCURRENT, "assgrp", new QFilter("id", "=", recordId).toArray());
        DynamicObject newAssgrp = (DynamicObject) change.getNewValue();
        // A missing record also asks for clearing. A null new value compares as 0, so a record
        // with assgrp 12 is kept when the new value's id is 12 and cleared when the new value is
        // null.
        return record == null || record.getLong("assgrp") != (newAssgrp == null ? 0L : newAssgrp.getLong("id"));
    }

    /**
     * 分录核算维度的各维度值（弹性域字段到值的集合），供业务编号列表按维度过滤
     */
    public static Map<String, java.util.Set<Object>> getPropValues(DynamicObject assgrp, DynamicObject account) {
        Map<String, java.util.Set<Object>> values = new LinkedHashMap<>();
        // Parses the "value" JSON of the assgrp through FlexValueJson and groups the values by
        // field; since the source map has one value per field, each set holds one value.
        new kd.fi.gl.flex.FlexValueJson(assgrp.getString("value")).getValueMap()
            .forEach((field, value) -> values.computeIfAbsent(field, key -> new java.util.LinkedHashSet<>()).add(value));
        return values;
    }

    /**
     * 所选往来记录（一次读出），按 id
     */
    public static Map<Long, DynamicObject> getAcccurrentMap(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        // Primary keys are collected in selection order.
        List<Object> pks = new java.util.ArrayList<>(rows.size());
        for (kd.bos.entity.datamodel.ListSelectedRow row : rows) {
            pks.add(row.getPrimaryKeyValue());
        }
        Map<Long, DynamicObject> records = new LinkedHashMap<>();
        // All selected records are loaded in a single call instead of one call per row.
        for (DynamicObject record : kd.bos.servicehelper.BusinessDataServiceHelper.load(pks.toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(ACCCURRENT))) {
            // Keyed by record id in load order; ids that do not load are absent.
            records.put(record.getLong("id"), record);
        }
        return records;
    }

    /**
     * 往来记录所属的凭证分录（分录 id、公共维度），按分录 id
     */
    public static Map<Long, DynamicObject> getVchEntryMap(Map<Long, DynamicObject> acccurrentMap) {
        java.util.Set<Long> entryIds = new java.util.HashSet<>();
        acccurrentMap.values().forEach(record -> entryIds.add(record.getLong("voucherentry")));
        // Selects the entry id aliased as id, plus each entry property whose name starts with
        // "comassist", as "entries.<name> <name>", so the result rows use plain field names.
        StringBuilder fields = new StringBuilder("entries.id id");
        kd.bos.entity.property.EntryProp entries = (kd.bos.entity.property.EntryProp) kd.bos.servicehelper.MetadataServiceHelper
            .getDataEntityType("gl_voucher").getProperty("entries");
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty field : entries.getDynamicCollectionItemPropertyType().getProperties()) {
            if (field.getName().startsWith("comassist")) {
                fields.append(", entries.").append(field.getName()).append(' ').append(field.getName());
            }
        }
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        // Each query row is keyed by its id alias, which is the entry id.
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", fields.toString(), new QFilter("entries.id", "in", entryIds).toArray())) {
            rows.put(row.getLong("id"), row);
        }
        return rows;
    }

    /**
     * 各所选往来记录的核算维度
     */
    public static List<Long> getAssgrpIds(kd.bos.entity.datamodel.ListSelectedRowCollection rows, kd.bos.entity.datamodel.IDataModel model,
            Map<Long, DynamicObject> acccurrentMap, Map<Long, DynamicObject> voucherEntryMap) {
        List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : rows) {
            // A row with no loaded record adds 0 as a placeholder, so the list stays aligned
            // position by position with the selection.
            DynamicObject record = acccurrentMap.get(row.getPrimaryKeyValue());
            ids.add(record == null ? 0L : record.getLong("assgrp"));
        }
        return ids;
    }

    /**
     * 按往来记录的未核销余额设分录金额：余额在借方时分录记贷方（冲销它），在贷方时记借方；外币按汇率
     */
    public static void updateAcccurrentAmount(kd.bos.entity.datamodel.IDataModel model, int rowIndex, DynamicObject record,
            kd.fi.bd.rate.RateType rateType, kd.fi.bd.rate.ExchangeRate exchangeRate) {
        // amountbalfor is the open balance in the original currency and amountbal the open balance
        // in local currency.
        java.math.BigDecimal ori = record.getBigDecimal("amountbalfor");
        java.math.BigDecimal local = record.getBigDecimal("amountbal");
        // The sign of the local balance decides the side, and the original balance only breaks the
        // tie when the local balance is zero. Local 100 gives credit, local -30 gives debit, local
        // 0 with original 5 gives credit, and both zero gives debit.
        boolean credit = local.signum() > 0 || local.signum() == 0 && ori.signum() > 0;
        // Without an exchange rate the row's rate is set to zero.
        model.setValue("localrate", exchangeRate == null ? java.math.BigDecimal.ZERO : exchangeRate.getValue(), rowIndex);
        // Amounts are written as absolute values, and the side is carried by which field receives
        // them.
        model.setValue("oriamount", ori.abs(), rowIndex);
        model.setValue(credit ? "creditori" : "debitori", ori.abs(), rowIndex);
        // The opposite side is zeroed so only one side of the row carries an amount.
        model.setValue(credit ? "debitori" : "creditori", java.math.BigDecimal.ZERO, rowIndex);
        model.setValue(credit ? "creditlocal" : "debitlocal", local.abs(), rowIndex);
        model.setValue(credit ? "debitlocal" : "creditlocal", java.math.BigDecimal.ZERO, rowIndex);
        // The entry direction follows the side: "-1" for credit, "1" for debit.
        model.setValue("entrydc", credit ? "-1" : "1", rowIndex);
    }

    /**
     * 分录行的多本位币金额
     */
    public static void updateMulLocalAmount(kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel model, int rowIndex,
            kd.fi.gl.business.service.voucher.mc.MulLocalConfig[] configs) {
        // All the work is done by MulLocalEntryServiceImpl.updateRow with the same arguments.
        kd.fi.gl.business.service.voucher.mc.MulLocalEntryServiceImpl.updateRow(model, rowIndex, configs);
    }
}
