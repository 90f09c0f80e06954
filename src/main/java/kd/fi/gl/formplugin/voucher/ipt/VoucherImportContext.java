/*
 * Caches the lookup data for one voucher import in the thread cache, so every step of the request
 * shares one instance. init fills it by querying the orgs the user may view vouchers of, all book
 * types and the main one, the enabled books of those orgs, the periods of the books' period types
 * and the opened periods. The getters hand out the live maps, so init must run before they are
 * read, and callers share any change.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 凭证导入的上下文（本次请求内）：组织、账簿类型、账簿、期间、已反结账期间，按编码或 id 查找
 */
public class VoucherImportContext {

    private static final String KEY = "gl_voucher_import_context";

    /**
     * Org number to id, limited to orgs the user can view vouchers of.
     */
    private final Map<String, Long> orgNumberIdMap = new HashMap<>();

    private final Map<String, Long> bookTypeNumberIdMap = new HashMap<>();

    /**
     * Stays null when no book type has account type 1.
     */
    private Tuple<String, Long> mainBookType;

    /**
     * Org id to book type id to book; a later book with the same org and type replaces the earlier
     * one.
     */
    private final Map<Long, Map<Long, VoucherImportBookInfo>> bookInfoMap = new HashMap<>();

    /**
     * Period number to period type id to period, since the same number can appear under several
     * period types.
     */
    private final Map<String, Map<Long, VoucherImportPeriodInfo>> periodNumberTypeInfoMap = new HashMap<>();

    /**
     * Period type id to its periods in begin date order, as the query sorts by begindate.
     */
    private final Map<Long, List<VoucherImportPeriodInfo>> periodTypePeriodInfoMap = new HashMap<>();

    private final Map<Long, Date> periodIdEndDateMap = new HashMap<>();

    /**
     * Org id to book type id to the ids of opened periods.
     */
    private final Map<Long, Map<Long, Set<Long>>> openedPeriodIdMap = new HashMap<>();

    public static VoucherImportContext getOrCreate() {
        // Returns the request's instance, creating an empty, uninitialised one on first use.
        return ThreadCache.get(KEY, VoucherImportContext::new);
    }

    public static VoucherImportContext get() {
        // Same as getOrCreate: it also creates the context when absent rather than returning null.
        return getOrCreate();
    }

    /**
     * 读入当前用户可查看凭证的组织、账簿类型，这些组织的已启用账簿，账簿期间类型的期间与已反结账的期间
     */
    public void init(VoucherImportDataCollection vouchers) {
        // Every later org-based query is limited to these org ids.
        Set<Long> orgIds = new HashSet<>(AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW));
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number", new QFilter("id", "in", orgIds).toArray())) {
            orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
        }
        // Sorting by id makes the main book type the lowest-id type with account type 1.
        for (DynamicObject bookType : QueryServiceHelper.query("bd_accountbookstype", "id,number,accounttype", null, "id")) {
            bookTypeNumberIdMap.put(bookType.getString("number"), bookType.getLong("id"));
            if (mainBookType == null && "1".equals(bookType.getString("accounttype"))) {
                mainBookType = new Tuple<>(bookType.getString("number"), bookType.getLong("id"));
            }
        }
        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "id,org,bookstype,basecurrency,basecurrency.number basecurrencynumber,"
                + "periodtype,curperiod", new QFilter("org", "in", orgIds).and(new QFilter("enable", "=", Boolean.TRUE)).toArray())) {
            // Books are grouped by org, then by book type.
            bookInfoMap.computeIfAbsent(book.getLong("org"), org -> new HashMap<>()).put(book.getLong("bookstype"), new VoucherImportBookInfo(book));
            periodTypeIds.add(book.getLong("periodtype"));
        }
        // Only periods of the books' period types are read, sorted by begin date.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,number,periodtype,begindate,enddate",
                new QFilter("periodtype", "in", periodTypeIds).toArray(), "begindate")) {
            VoucherImportPeriodInfo info = new VoucherImportPeriodInfo(period.getLong("id"), period.getLong("periodtype"), period.getString("number"),
                    period.getDate("begindate"), period.getDate("enddate"));
            periodNumberTypeInfoMap.computeIfAbsent(info.getNumber(), number -> new HashMap<>()).put(info.getPeriodTypeId(), info);
            periodTypePeriodInfoMap.computeIfAbsent(info.getPeriodTypeId(), type -> new ArrayList<>()).add(info);
            periodIdEndDateMap.put(info.getId(), info.getEndDate());
        }
        // Opened periods are read for the same org set, across all book types.
        for (DynamicObject opened : QueryServiceHelper.query("gl_openedperiod", "org,booktype,period", new QFilter("org", "in", orgIds).toArray())) {
            openedPeriodIdMap.computeIfAbsent(opened.getLong("org"), org -> new HashMap<>())
                    .computeIfAbsent(opened.getLong("booktype"), type -> new HashSet<>()).add(opened.getLong("period"));
        }
    }

    public Map<String, Long> getOrgNumberIdMap() {
        return orgNumberIdMap;
    }

    public Map<String, Long> getBookTypeNumberIdMap() {
        return bookTypeNumberIdMap;
    }

    /**
     * 主账簿类型（核算类型为 1 的第一个）的编码与 id，没有时为 null
     */
    public Tuple<String, Long> getMainBookType() {
        return mainBookType;
    }

    public Map<Long, Map<Long, VoucherImportBookInfo>> getBookInfoMap() {
        return bookInfoMap;
    }

    public Map<String, Map<Long, VoucherImportPeriodInfo>> getPeriodNumberTypeInfoMap() {
        return periodNumberTypeInfoMap;
    }

    public Map<Long, List<VoucherImportPeriodInfo>> getPeriodTypePeriodInfoMap() {
        return periodTypePeriodInfoMap;
    }

    public Map<Long, Date> getPeriodIdEndDateMap() {
        return periodIdEndDateMap;
    }

    public Map<Long, Map<Long, Set<Long>>> getOpenedPeriodIdMap() {
        return openedPeriodIdMap;
    }
}
