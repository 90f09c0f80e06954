/*
 * Base plugin for general-ledger report filters built around one organization field. On a new
 * filter it fills the currency combo when present, sets the user's current organization as default
 * and caches the organization data. Changes to the organization field and each query verification
 * refresh that cache. cacheChildOrgs walks the organization tree level by level and stores the
 * serialized set, a multi-local-currency flag and the earliest book start period in the page
 * cache. Subclasses override the organization accessors and reuse the price, currency and row
 * helpers.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 总账报表模板插件：过滤界面的核算组织。新建时取当前组织为默认组织；所选组织（连同其下级组织）作为查询组织，
 * 序列化后放入页面缓存 _childOrgSet，供子类判断是否多组织查询；这些组织账簿中最早的启用期间放入页面缓存 _minPeirodId；所选组织是否用多本位币放入页面缓存 enableMulCur。组织字段默认为 org，子类可改用其它组织字段及其取值、赋值方式。
 */
public class GLRptTemplatePlugin extends AbstractReportFormPlugin {

    /** 页面缓存：查询组织（所选组织及其下级组织） */
    protected static final String CHILD_ORG_SET = "_childOrgSet";

    /** 过滤界面的组织字段（默认为 org） */
    protected BasedataEdit getOrgEdit() {
        // Subclasses override this to point at another field; every organization read, write and
        // change check in this class goes through its key.
        return getControl("org");
    }

    /** 把默认组织设置到组织字段（0 或空表示没有默认组织） */
    protected void setDefaultOrg(Long orgId) {
        // A context org id of null or 0 leaves the field unset, so the first cache pass then works
        // on an empty selection.
        if (orgId != null && orgId != 0L) {
            getModel().setValue(getOrgEdit().getKey(), orgId);
        }
    }

    /** 过滤条件中所选的组织 */
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        long orgId = filterInfo.getLong(getOrgEdit().getKey());
        // The filter returns 0 when nothing is chosen, which gives an empty list; the list is an
        // ArrayList, so callers can add to it.
        return orgId == 0L ? new ArrayList<>() : new ArrayList<>(java.util.Collections.singletonList(orgId));
    }

    /** 过滤界面当前所选的组织 */
    protected List<Long> getOrgValue() {
        DynamicObject org = (DynamicObject) getModel().getValue(getOrgEdit().getKey());
        return org == null ? new ArrayList<>() : new ArrayList<>(java.util.Collections.singletonList(org.getLong("id")));
    }

    /** 过滤界面币别（currency）下拉的选项：所有币种、综合本位币与各币别 */
    protected List<kd.bos.form.field.ComboItem> getCurrencyItems() {
        return ReportUtils.getCurrencyItems(true, true);
    }

    /** 查询的主组织：所选的第一个组织，没有时为 0 */
    protected Long getParentOrg() {
        List<Long> orgIds = getOrgValue();
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }

    /** 所选组织中的上级组织：第一个上级不在所选组织中的组织，没有所选组织时为 0 */
    protected long getParentOrgByChildre(List<Long> orgIds) {
        // For each org the parent chain is climbed until it meets another selected org, a null or
        // 0 parent, or an id already seen. The first org whose chain reaches no selected org is
        // returned. E.g. with [B, A] where A is B's parent, B is rejected at its first step and A
        // is returned.
        for (Long orgId : orgIds) {
            boolean top = true;
            Long parent = orgId;
            // The seen set stops the climb if parent links form a cycle.
            Set<Long> seen = new LinkedHashSet<>();
            while (parent != null && parent != 0L && seen.add(parent)) {
                DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter("id", "=", parent).toArray());
                parent = org == null ? null : org.getLong("parent");
                if (parent != null && orgIds.contains(parent)) {
                    top = false;
                    break;
                }
            }
            if (top) {
                return orgId;
            }
        }
        // Reached when no org qualifies or the list is empty; the first org, or 0, is then used.
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }

    /** 是否显示单价（过滤条件 showprice） */
    protected boolean isShowPrice() {
        return getQueryParam().getFilter().getBoolean("showprice");
    }

    /** 是否按本位币查询（币别为 basecurrency） */
    protected boolean isBaseCurrency(FilterInfo filter) {
        // The match ignores case, so "BaseCurrency" also counts as base currency.
        return "basecurrency".equalsIgnoreCase(filter.getString("currency"));
    }

    /**
     * 单价：各金额字段（field 中以 # 代替后缀，逗号分隔）的金额 / 数量，本位币取本位币金额（local），否则取原币金额（for），
     * 保留 10 位小数；数量为 0 时单价不变
     */
    protected void setPrice(boolean baseCurrency, DynamicObject row, String field) {
        // Each stem yields three column names, e.g. stem "debit#" with base currency gives
        // debitprice = debitlocal / debitqty; 100 / 3 becomes 33.3333333333.
        String cur = baseCurrency ? "local" : "for";
        for (String stem : field.split(",")) {
            String price = stem.replace("#", "price");
            String qty = stem.replace("#", "qty");
            String amount = stem.replace("#", cur);
            // A stem that lacks any of the three columns is skipped without error.
            if (!row.containsProperty(price) || !row.containsProperty(qty) || !row.containsProperty(amount)) {
                continue;
            }
            java.math.BigDecimal quantity = row.getBigDecimal(qty);
            // A zero or null quantity, or a null amount, leaves the price column untouched.
            if (quantity != null && quantity.signum() != 0 && row.getBigDecimal(amount) != null) {
                row.set(price, row.getBigDecimal(amount).divide(quantity, 10, java.math.RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * 逐行处理报表行，并使同一科目编码的行显示同一名称：名称表（科目编码 -> 名称）中已有的编码取表中的名称，没有的记下本行名称；返回名称表
     */
    protected java.util.Map<String, String> processData(java.util.Map<String, String> nameMap, kd.bos.dataentity.entity.DynamicObjectCollection rows,
            ReportQueryParam queryParam, java.util.function.Consumer<DynamicObject> process) {
        // Passing the returned map back into the next call keeps names consistent across batches;
        // null starts a new map.
        java.util.Map<String, String> names = nameMap == null ? new java.util.HashMap<>() : nameMap;
        for (DynamicObject row : rows) {
            process.accept(row);
            // Only rows whose number column holds a base-data object take part in renaming; the
            // other rows are still processed.
            DynamicObject account = row.containsProperty("number") && row.get("number") instanceof DynamicObject ? row.getDynamicObject("number") : null;
            if (account == null) {
                continue;
            }
            String number = account.getString("number");
            // The first name seen for an account number wins, and later rows with that number are
            // renamed to it.
            if (names.containsKey(number)) {
                row.set("name", names.get(number));
            } else {
                names.put(number, row.getString("name"));
            }
        }
        return names;
    }

    /** 报表行中的金额类型：有借贷金额字段（debit/credit 加后缀）的 for、local、qty */
    public static List<String> getAmountTypes(kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties) {
        // Types come back in the fixed order for, local, qty, each at most once; e.g. columns
        // debitlocal and creditqty give [local, qty].
        List<String> types = new ArrayList<>();
        for (String type : new String[] {"for", "local", "qty"}) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : properties) {
                if (property.getName().endsWith("debit" + type) || property.getName().endsWith("credit" + type)) {
                    types.add(type);
                    break;
                }
            }
        }
        return types;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The currency combo is filled only when that control is a ComboEdit.
        if (getControl("currency") instanceof kd.bos.form.field.ComboEdit) {
            ((kd.bos.form.field.ComboEdit) getControl("currency")).setComboItems(getCurrencyItems());
        }
        // The default organization is set before the cache is built, so the first cache already
        // reflects it.
        setDefaultOrg(RequestContext.get().getOrgId());
        cacheChildOrgs(getOrgValue());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The property is matched against the organization field's key, so subclasses that use
        // another field also trigger the refresh.
        if (e.getProperty().getName().equals(getOrgEdit().getKey())) {
            cacheChildOrgs(getOrgValue());
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Organizations are taken from the submitted filter, not the form model, so the cache
        // matches the query before the base checks run.
        cacheChildOrgs(getFilterOrg(queryParam.getFilter()));
        return super.verifyQuery(queryParam);
    }

    /**
     * 所选组织及其各级下级组织放入页面缓存
     */
    private void cacheChildOrgs(List<Long> orgIds) {
        Set<Long> childOrgs = new LinkedHashSet<>(orgIds);
        List<Long> parents = new ArrayList<>(orgIds);
        // Each pass queries the children of the previous level. Ids already in the set are neither
        // re-added nor expanded again, so a loop in parent links cannot keep the walk running
        // forever.
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", parents).toArray())) {
                if (childOrgs.add(org.getLong("id"))) {
                    children.add(org.getLong("id"));
                }
            }
            parents = children;
        }
        getPageCache().put(CHILD_ORG_SET, GLUtil.toSerializedString(childOrgs));
        // 所选组织用多本位币（有启用的本位币配置用于其账簿）时，过滤显示加上所选本位币
        getPageCache().put(ENABLE_MUL_CUR, String.valueOf(QueryServiceHelper.exists("bd_localcurrencyconfig",
                new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("bookentry.org", "in", orgIds)).toArray())));
        // 这些组织的账簿中最早的启用期间
        kd.bos.dataentity.entity.DynamicObjectCollection periods = QueryServiceHelper.query("gl_accountbook", "startperiod.id periodid",
                new QFilter("org", "in", childOrgs).and(new QFilter("startperiod", "!=", 0L)).toArray(), "startperiod.begindate");
        // The query is ordered by the start period's begin date, so the first row is the earliest
        // one. When no book has a start period, the cached value is removed instead.
        DynamicObject minPeriod = periods.isEmpty() ? null : periods.get(0);
        if (minPeriod == null) {
            getPageCache().remove(MIN_PERIOD);
        } else {
            getPageCache().put(MIN_PERIOD, String.valueOf(minPeriod.getLong("periodid")));
        }
    }

    /** 页面缓存：所选组织（及其下级）账簿中最早的启用期间 */
    protected static final String MIN_PERIOD = "_minPeirodId";

    /** 页面缓存：所选组织是否用多本位币（"true"/"false"） */
    protected static final String ENABLE_MUL_CUR = "enableMulCur";
}
