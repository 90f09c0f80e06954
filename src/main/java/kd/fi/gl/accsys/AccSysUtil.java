/*
 * Static lookups over the accounting books (gl_accountbook) that drive the general-ledger org and
 * book pickers. Permitted accounting orgs come from the permission service for the current user
 * and the gl app, intersected with the orgs that own books; the default org, combo items and "id
 * in" filters are all built on that one list. Per-org book lookups share enabledBooks, which
 * returns only enabled books ordered by id, so "first" always means the lowest book id. Most
 * methods run at least one query per call, and the combo builders run one more per org.
 */
package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.util.PermissonType;

/**
 * 核算体系：核算组织（有账簿的组织）及其账簿（gl_accountbook）、账簿类型
 */
public class AccSysUtil {

    private static final String ACCOUNTBOOK = "gl_accountbook";

    /** 主账簿的账簿类型 */
    private static final String MAIN_BOOK = "1";

    /**
     * Both columns org and the alias accounttype must stay in this list: the AccountBookInfo row
     * constructor reads org, and getBookByDataPermission compares accounttype. Dropping either
     * breaks those reads.
     */
    private static final String BOOK_FIELDS = "id,org,bookstype,bookstype.accounttype accounttype,periodtype,curperiod,basecurrency,accounttable,isbudget,"
            + "exratetable,cashinitperiod,isbizunit,startperiod";

    /**
     * 当前用户对总账表单有权限的核算组织，按 id 排序；不含停用账簿时只取有已启用账簿的组织
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean includeDisabledBook, PermissonType permType) {
        // When the result reports permission on all orgs, the per-org set is not consulted at all.
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getUserId(),
                AppMetadataCache.getAppInfo("gl").getId(), entityId, permType.getPermId());
        // A null filter array means every book counts, enabled or not, so orgs whose books are all
        // disabled are listed too.
        QFilter[] filters = includeDisabledBook ? null : new QFilter("enable", "=", true).toArray();
        // An org with several books appears once, and the TreeSet sorts the ids ascending. For
        // example, books of orgs 7, 3 and 7 give [3, 7].
        Set<Long> orgIds = new TreeSet<>();
        for (DynamicObject book : QueryServiceHelper.query(ACCOUNTBOOK, "org", filters)) {
            long orgId = book.getLong("org");
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 同 getAcctOrgPkList，以集合返回（按 id 排序）
     */
    public static Set<Long> getAcctOrgPkList2(String entityId, boolean includeDisabledBook, PermissonType permType) {
        // LinkedHashSet keeps the ascending order of the list.
        return new LinkedHashSet<>(getAcctOrgPkList(entityId, includeDisabledBook, permType));
    }

    /**
     * 默认核算组织：当前组织有权限时取当前组织，否则取第一个有权限的核算组织，都没有时为 0
     */
    public static long getDefaultOrgId(String entityId, boolean includeDisabledBook, PermissonType permType) {
        List<Long> orgIds = getAcctOrgPkList(entityId, includeDisabledBook, permType);
        long curOrgId = RequestContext.get().getOrgId();
        // For example, with permitted orgs [3, 7], current org 7 returns 7, while current org 5
        // returns 3.
        if (orgIds.contains(curOrgId)) {
            return curOrgId;
        }
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }

    /**
     * 按数据权限取组织的账簿：已启用账簿中主账簿（账簿类型的核算类型为 1）优先，否则取第一个；没有时为 null
     */
    public static AccountBookInfo getBookByDataPermission(long orgId) {
        // Books arrive ordered by id. A main book wins as soon as it is met; otherwise the
        // lowest-id book is kept. For example, book 10 of type "2" followed by book 11 of type "1"
        // returns book 11.
        DynamicObject first = null;
        for (DynamicObject book : enabledBooks(orgId)) {
            if (MAIN_BOOK.equals(book.getString("accounttype"))) {
                return new AccountBookInfo(book);
            }
            if (first == null) {
                first = book;
            }
        }
        return first == null ? null : new AccountBookInfo(first);
    }

    /**
     * 组织已启用账簿的账簿类型
     */
    public static Set<Long> getAllBookTypeFromAccSys(long orgId) {
        Set<Long> bookTypeIds = new LinkedHashSet<>();
        for (DynamicObject book : enabledBooks(orgId)) {
            bookTypeIds.add(book.getLong("bookstype"));
        }
        return bookTypeIds;
    }

    /**
     * 组织某账簿类型的已启用账簿，没有时为 null
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        for (DynamicObject book : enabledBooks(orgId)) {
            if (book.getLong("bookstype") == bookTypeId) {
                return new AccountBookInfo(book);
            }
        }
        return null;
    }

    /**
     * 有权限的核算组织下拉项(名称, id)
     */
    public static List<ComboItem> getAcctOrgComboItem(String entity, boolean includeDisabledBook, PermissonType permType) {
        List<ComboItem> items = new ArrayList<>();
        for (Long orgId : getAcctOrgPkList(entity, includeDisabledBook, permType)) {
            // This runs one name query per org. If the org row is missing, its id text is used as
            // the label.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", orgId)});
            items.add(new ComboItem(new LocaleString(org == null ? String.valueOf(orgId) : org.getString("name")), String.valueOf(orgId)));
        }
        return items;
    }

    /**
     * 组织的账簿类型下拉项(名称, id)
     */
    public static List<ComboItem> getBookTypeComboByOrg(Long orgId) {
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        return getBookTypeCombo(orgIds);
    }

    /**
     * 组织账簿的账簿类型下拉项(名称, id), 按账簿类型编码排序, 不重复
     */
    public static List<ComboItem> getBookTypeCombo(Collection<Long> orgIds) {
        List<ComboItem> items = new ArrayList<>();
        Set<Long> bookTypeIds = bookTypeIds(orgIds);
        // Returning early means no query is run with an empty "in" set.
        if (bookTypeIds.isEmpty()) {
            return items;
        }
        // The types come back ordered by their number field, not by the order of bookTypeIds.
        DynamicObjectCollection bookTypes = QueryServiceHelper.query("bd_accountbookstype", "id,name",
                new QFilter[] {new QFilter("id", "in", bookTypeIds)}, "number");
        for (DynamicObject bookType : bookTypes) {
            items.add(new ComboItem(new LocaleString(bookType.getString("name")), bookType.getString("id")));
        }
        return items;
    }

    /**
     * 组织账簿的账簿类型 id; orgIds 为 null 时取所有账簿的账簿类型
     */
    public static List<Long> getBookTypeDataPermission(Collection<Long> orgIds) {
        return new ArrayList<>(bookTypeIds(orgIds));
    }

    private static Set<Long> bookTypeIds(Collection<Long> orgIds) {
        // With orgIds null the filter is null, so books of every org count. Results are ordered by
        // bookstype, and the LinkedHashSet drops duplicates while keeping that order.
        QFilter filter = orgIds == null ? null : new QFilter("org", "in", orgIds);
        return QueryServiceHelper.query(ACCOUNTBOOK, "bookstype", new QFilter[] {filter}, "bookstype").stream()
                .map(book -> book.getLong("bookstype")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 主账簿类型 id, 没有时为 0
     */
    public static Long getMainBookTypeId() {
        // queryOne takes a single row even if several book types carry account type "1".
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[] {new QFilter("accounttype", "=", MAIN_BOOK)});
        return bookType == null ? 0L : bookType.getLong("id");
    }

    /**
     * 有权限的核算组织的过滤条件(id in 组织)
     */
    public static QFilter getAccountingOrgFilter(String entityId, boolean includeDisabledBook, PermissonType permType) {
        // The org list is sorted and unique, so each call repeats the permission check and the
        // book query.
        return new QFilter("id", "in", getAcctOrgPkList(entityId, includeDisabledBook, permType));
    }

    /**
     * 组织下拉项的组织 id
     */
    public static Set<Long> getAllOrgIdByComboItems(List<ComboItem> comboItems) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (ComboItem item : comboItems) {
            // Each item value must be a numeric id; any other text makes Long.valueOf throw
            // NumberFormatException.
            orgIds.add(Long.valueOf(item.getValue()));
        }
        return orgIds;
    }

    /**
     * 组织账簿的账簿类型 id; orgIds 为 null 时取所有账簿的账簿类型
     */
    public static List<Long> getBookTypeIdList(List<Long> orgIds) {
        return new ArrayList<>(bookTypeIds(orgIds));
    }

    private static DynamicObjectCollection enabledBooks(long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("enable", "=", true));
        return QueryServiceHelper.query(ACCOUNTBOOK, BOOK_FIELDS, filter.toArray(), "id");
    }

    /**
     * 有权限的核算组织的过滤条件（组织 id）
     */
    public static QFilter getAcctOrgFilter(String entityId, boolean includeDisabledBook, PermissonType permType) {
        return new QFilter("id", "in", getAcctOrgPkList(entityId, includeDisabledBook, permType));
    }

    /**
     * 组织、账簿类型中是否有预算账簿(isbudget)；组织或账簿类型为空时不按其限定
     */
    public static boolean existsBudgetBook(List<Long> orgIds, List<Long> bookTypeIds) {
        QFilter filter = new QFilter("isbudget", "=", true);
        // An empty list is treated like null: that dimension is not restricted.
        if (orgIds != null && !orgIds.isEmpty()) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        if (bookTypeIds != null && !bookTypeIds.isEmpty()) {
            filter.and(new QFilter("bookstype", "in", bookTypeIds));
        }
        return QueryServiceHelper.exists(ACCOUNTBOOK, filter.toArray());
    }

    /**
     * 系统中账簿类型的个数
     */
    public static int getAllBookTypeCount() {
        // This counts every book-type row, with no filter.
        return QueryServiceHelper.query("bd_accountbookstype", "id", null).size();
    }

    /**
     * 默认核算组织：当前组织有权限时取当前组织，否则取第一个有权限的核算组织，都没有时为 0
     */
    public static long getAccountingOrg(String entityId, boolean includeDisabledBook, PermissonType permType) {
        return getDefaultOrgId(entityId, includeDisabledBook, permType);
    }

    /**
     * 组织是否为核算组织（有账簿标为业务单元）
     */
    public static boolean isBizUnit(long orgId) {
        // Any book of the org with isbizunit set counts, whether or not the book is enabled.
        return QueryServiceHelper.exists(ACCOUNTBOOK, new QFilter("org", "=", orgId).and(new QFilter("isbizunit", "=", true)).toArray());
    }

    /**
     * 组织已启用账簿的 id
     */
    public static List<Long> getAllBookFromAccSys(long orgId) {
        return enabledBooks(orgId).stream().map(book -> book.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 账簿在某期间使用的科目表：账簿的科目表
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        // The result is 0 when the org has no enabled book of that type.
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        return book == null ? 0L : book.getAccountTableId();
    }

    /**
     * 各组织某账簿类型的已启用账簿(按组织、账簿 id 排序)
     */
    public static List<AccountBookInfo> getBookFromAccSys(Set<Long> orgIds, long bookTypeId) {
        List<AccountBookInfo> books = new ArrayList<>();
        // The TreeSet orders the orgs by id and drops duplicates. Orgs with no enabled book of the
        // type are skipped rather than added as null.
        for (Long orgId : new TreeSet<>(orgIds)) {
            AccountBookInfo book = getBookFromAccSys(orgId.longValue(), bookTypeId);
            if (book != null) {
                books.add(book);
            }
        }
        return books;
    }

    /**
     * 组织已启用账簿的账簿类型(按账簿 id 顺序)
     */
    public static List<Long> getBookTypeByOrg(Long orgId) {
        return new ArrayList<>(getAllBookTypeFromAccSys(orgId));
    }

    /**
     * 组织已启用账簿的账簿类型（同 getBookTypeByOrg，可变列表）
     */
    public static List<Long> getAllBookTypeByOrg(Long orgId) {
        return getBookTypeByOrg(orgId);
    }

    /**
     * 当前用户对总账表单某权限项有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String entityId, String permId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getUserId(), AppMetadataCache.getAppInfo("gl").getId(),
                entityId, permId);
    }

    /**
     * 组织视图下各上级组织的所有下级组织
     *
     * @param entityId 未用
     * @param orgViewId 组织视图
     * @param parentIds 上级组织
     * @param excludeParents 是否不含上级组织本身
     */
    public static Set<Long> getChildOrgId(String entityId, long orgViewId, Set<Long> parentIds, boolean excludeParents) {
        // The last argument is the negation of excludeParents, so the parents themselves are
        // included only when excludeParents is false.
        Set<Long> childIds = new java.util.LinkedHashSet<>(
            kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId, new ArrayList<>(parentIds), !excludeParents));
        return childIds;
    }

    /**
     * 该日期能否记账：组织账簿类型的已启用账簿中，日期所在期间（期间类型中）不早于当前期间，或是已反结账打开的期间
     */
    public static boolean checkDateAccountable(Long orgId, Long bookTypeId, java.util.Date date) {
        // Without an enabled book of the type, or without a date, the date is not accountable.
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        if (book == null || date == null) {
            return false;
        }
        // The period is looked up in the book's own period type, so the same date can map to
        // different periods in different books.
        DynamicObject period = kd.fi.gl.util.GLUtil.getPeriodByDate(date, book.getPeriodTypeId());
        if (period == null) {
            return false;
        }
        DynamicObject curPeriod = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", "=", book.getCurPeriodId()).toArray());
        // && binds tighter than ||, so a period in the open list is accountable even if it starts
        // before the current period. For example, with a current period that starts later than the
        // date's period, the result is true only when that period's id is in getOpenPeriod.
        return curPeriod != null && !period.getDate("begindate").before(curPeriod.getDate("begindate"))
                || kd.fi.gl.util.GLUtil.getOpenPeriod(orgId, bookTypeId).contains(period.getLong("id"));
    }

    /**
     * 有权限的核算组织下拉项(名称, id)，再加上要包含的组织（如已保存的组织，空的略过）
     */
    public static List<ComboItem> getAcctOrgComboItem(String entity, boolean includeDisabledBook, PermissonType permType, List<Long> includeOrgIds) {
        // includeOrgIds is iterated directly, so it must not be null. Null elements inside it are
        // skipped.
        List<ComboItem> items = getAcctOrgComboItem(entity, includeDisabledBook, permType);
        Set<Long> shown = getAllOrgIdByComboItems(items);
        for (Long orgId : includeOrgIds) {
            // shown.add returns false for an org already in the permitted items or repeated in
            // includeOrgIds, so each org is added once.
            if (orgId != null && shown.add(orgId)) {
                DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", orgId)});
                items.add(new ComboItem(new LocaleString(org == null ? String.valueOf(orgId) : org.getString("name")), String.valueOf(orgId)));
            }
        }
        return items;
    }

    /**
     * 组织的默认账簿：已启用账簿中主账簿优先，否则第一个；没有时为 null
     */
    public static AccountBookInfo getDefaultBookFromAccSys(long orgId) {
        return getBookByDataPermission(orgId);
    }

    /**
     * 组织、账簿类型的会计账簿（所选字段）；没有时为 null
     */
    public static DynamicObject loadSingleBook(Object orgId, Object bookTypeId, String selectFields) {
        // The query does not filter on enable. When several books match, the first loaded one is
        // returned.
        DynamicObject[] books = kd.bos.servicehelper.BusinessDataServiceHelper.load(ACCOUNTBOOK, selectFields,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return books.length == 0 ? null : books[0];
    }
}
