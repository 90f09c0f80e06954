package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.PermissonType;

/**
 * 会计核算体系工具: 核算组织(有账簿的组织)及其账簿类型
 */
public class AccSysUtil {

    /** 主账簿的账簿类型 */
    private static final String MAIN_BOOK = "1";

    /**
     * 当前用户对单据有权限的核算组织
     *
     * @param entity 单据标识
     * @param onlyBizUnit 是否只取业务单元账簿的组织
     * @param permType 权限项
     * @return 组织 id, 按组织 id 排序
     */
    public static List<Long> getAcctOrgPkList(String entity, boolean onlyBizUnit, PermissonType permType) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                GLApp.APP_ID, entity, permType.getPermId());
        QFilter filter = onlyBizUnit ? new QFilter("isbizunit", "=", Boolean.TRUE) : null;
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {filter}, "org")) {
            long orgId = book.getLong("org");
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 同 getAcctOrgPkList, 以集合返回
     */
    public static Set<Long> getAcctOrgPkList2(String entity, boolean onlyBizUnit, PermissonType permType) {
        return new LinkedHashSet<>(getAcctOrgPkList(entity, onlyBizUnit, permType));
    }

    /**
     * 有权限的核算组织下拉项(名称, id)
     */
    public static List<ComboItem> getAcctOrgComboItem(String entity, boolean onlyBizUnit, PermissonType permType) {
        List<ComboItem> items = new ArrayList<>();
        for (Long orgId : getAcctOrgPkList(entity, onlyBizUnit, permType)) {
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
        if (bookTypeIds.isEmpty()) {
            return items;
        }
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
        QFilter filter = orgIds == null ? null : new QFilter("org", "in", orgIds);
        return QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter[] {filter}, "bookstype").stream()
                .map(book -> book.getLong("bookstype")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 主账簿类型 id, 没有时为 0
     */
    public static Long getMainBookTypeId() {
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[] {new QFilter("accounttype", "=", MAIN_BOOK)});
        return bookType == null ? 0L : bookType.getLong("id");
    }
}
