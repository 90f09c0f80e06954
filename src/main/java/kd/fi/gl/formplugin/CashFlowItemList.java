/*
 * Lists voucher entries for viewing and setting cash-flow items, and builds the list filter from
 * the filter panel plus custom parameters sent by the form that opened it. setFilter is the hub:
 * it adds drill-through voucher and item limits on the first load (otherwise a billstatus limit),
 * then any report-passed filters, then the rewritten status condition, a period filter derived
 * from booked dates, and the sourcetype exclusion. The page cache carries state across requests:
 * FLAG_FIRST_COUNT is set by the first search click, and caniremovecustomparam marks that report
 * parameters were applied. A toolbar button checks the selection, locks the voucher and opens a
 * modal editor, whose close callback refreshes the list. Account-number links open the subledger
 * report for the clicked entry.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.business.vo.comassist.CommonAssistBook;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.formplugin.comassist.CommonAssistListPlugin;
import kd.fi.gl.formplugin.voucher.VoucherList;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Extends CommonAssistListPlugin and overrides its org and book-type lookups, so custom parameters
 * from the opening form act as fallbacks when the filter panel holds no value.
 */
public class CashFlowItemList extends CommonAssistListPlugin {
    /**
     * 设置现金流量
     */
    public static final String BTN_SET_CASH_FLOW = "barsetcashflow";
    /**
     * "设置现金流量"单据
     */
    public static final String FORM_ID_CASH_FLOW = "gl_voucher_cashflowedit";
    /**
     * Status codes that the default branch of changeCashFlowQF excludes from both status fields:
     * 0 and a. The other branches assign new arrays to it, so the default branch sets it back first.
     */
    private String[] value = {"0", "a"};

    /**
     * Page-cache key that is absent until the user first clicks search. While it is absent,
     * drill-through filters and report parameters may still be applied.
     */
    private static final String FLAG_FIRST_COUNT = "flag_first_count";

    private static final Log logger = LogFactory.getLog(CashFlowItemList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows come from a VoucherListDataProvider built on this view instead of the default
        // provider.
        args.setListDataProvider(new VoucherListDataProvider(this.getView()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Limits the organisation F7 inside the filter container to the accounting orgs the user
        // may view on gl_voucher.
        filterContainer.addBeforeF7SelectListener(e1 -> {
            String field = e1.getFieldName();
            if (field.startsWith("org.")) {
                List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
                e1.getQfilters().add(new QFilter("id", "in", pkSet));
            }
        });
        // Registers the toolbar item so that itemClick receives BTN_SET_CASH_FLOW.
        this.addItemClickListeners(new String[]{BTN_SET_CASH_FLOW});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equalsIgnoreCase(evt.getItemKey(), BTN_SET_CASH_FLOW)) {
            // canShowCashFlowModal shows its own tip when it refuses, so this branch simply stops.
            if (!this.canShowCashFlowModal()) {
                return;
            }

            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Only the first selected row's voucher is locked; canShowCashFlowModal has already
            // compared it with the last selected row.
            Object voucherId = selectedRows.get(0).getPrimaryKeyValue();
            StringBuilder msg = new StringBuilder(16);
            // Takes the modify mutex on gl_voucher for this id. When the lock can't be taken, msg
            // holds the reason, and that reason is shown instead of the editor.
            boolean release = MutexHelper.require("gl_voucher", voucherId, "modify", msg);
            if (release) {
                this.showCashFlowModal();
            } else {
                this.getView().showErrorNotification(msg.toString());
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This branch applies only to the first load of a drill-through from CashFlowDesignate or
        // MainDesignate. It limits rows to the passed voucher ids and, when num is given, to
        // entries whose main or supplementary item has that number, as chosen by type. Any other
        // load gets billstatus B or C.
        if (isCashHyperAndFirst()) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (map != null && map.size() > 0) {
                String num = (String) map.get("num");
                JSONArray voucherIds = (JSONArray) map.get("ids");
                String type = (String) map.get("type");
                e.getQFilters().add(new QFilter("id", "in", voucherIds));
                if (StringUtils.isNotEmpty(num)) {
                    List<Long> itemIds = getCashflowItemIdByNumber(num);
                    if (type.equals("main")) {
                        e.getQFilters().add(new QFilter("entries.maincfitem", "in", itemIds));
                    } else if (type.equals("supp")) {
                        e.getQFilters().add(new QFilter("entries.suppcfitem", "in", itemIds));
                    }
                }
            }
        } else {
            QFilter qFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
            e.getQFilters().add(qFilter);
        }
        // ============== 增加条件
        String cfitemnumber = (String) this.getView().getFormShowParameter().getCustomParam("cfitemnumber");
        if (StringUtils.isNotEmpty(cfitemnumber)) {
            if (this.getPageCache().get("caniremovecustomparam") == null || this.getPageCache().get(FLAG_FIRST_COUNT) == null) {
                setFilterFromCashFlowFormRpt(e);
            }
        }

        // Must run after every other condition is in the list, because it rebuilds the whole list
        // from recombined parts without the matched status conditions and returns one replacement
        // condition.
        QFilter cashQF = changeCashFlowQF(e);
        e.getQFilters().add(cashQF);

        // 按记账日期补充期间过滤条件
        addPeriodIdFilterIfPossible(e);

        QFilter sourcetypeQF = new QFilter("sourcetype", "!=", "1");
        e.getQFilters().add(sourcetypeQF);

        if (DebugTrace.enable()) {
            logger.info("CashFlowItemList setFilter : " + e.getQFilters().toString());
        }
    }

    /**
     * Turns the booked-date range into period ids. It returns at once when any flattened condition
     * already uses period. Among bookeddate conditions with > in the operator, the latest value
     * becomes startDate; among those with <, the earliest becomes endDate. Example: bookeddate >=
     * 1 Mar and <= 31 Mar, org [101] and booktype [7] give the periods spanning March in book
     * 101/7's period type. Without a start date or a book type, only a warning is logged.
     */
    private void addPeriodIdFilterIfPossible(SetFilterEvent e) {
        if (CollectionUtils.isEmpty(e.getQFilters())) {
            return;
        }
        Date startDate = null;
        Date endDate = null;
        Long orgId = null;
        Long bookTypeId = null;
        for (QFilter filter : e.getQFilters()) {
            QFilter[] recombinedFilters = filter.recombine();
            for (QFilter qFilter : recombinedFilters) {
                if (qFilter != null) {
                    if ("period".equals(qFilter.getProperty())) {
                        // 已有期间过滤条件,不需要翻译业务日期到期间
                        return;
                    } else if ("bookeddate".equals(qFilter.getProperty()) && qFilter.getCP().contains(">")) {
                        // 使用最大的时间条件
                        if (startDate == null || qFilter.getValue() instanceof Date && startDate.before((Date) qFilter.getValue())) {
                            startDate = (Date) qFilter.getValue();
                        }
                    } else if ("bookeddate".equals(qFilter.getProperty()) && qFilter.getCP().contains("<")) {
                        // 使用最小的时间条件
                        if (endDate == null || qFilter.getValue() instanceof Date && endDate.after((Date) qFilter.getValue())) {
                            endDate = (Date) qFilter.getValue();
                        }
                    } else if (orgId == null && "org".equals(qFilter.getProperty())) {
                        if (qFilter.getValue() instanceof List) {
                            List<Long> orgIds = (List<Long>) qFilter.getValue();
                            if (orgIds.size() == 1) {
                                orgId = orgIds.get(0);
                            }
                        } else {
                            orgId = (Long) qFilter.getValue();
                        }
                    } else if ("booktype.id".equals(qFilter.getProperty())) {
                        // With a list of book types, only the first is used to pick the period
                        // type.
                        if (qFilter.getValue() instanceof List) {
                            List<Long> bookTypeIds = (List<Long>) qFilter.getValue();
                            if (bookTypeIds.size() > 0) {
                                bookTypeId = bookTypeIds.get(0);
                            }
                        } else {
                            bookTypeId = (Long) qFilter.getValue();
                        }
                    }
                }
            }
        }
        if (startDate != null && bookTypeId != null) {
            Set<Long> periodIds = this.getPeriodIdByDate(startDate, endDate, orgId, bookTypeId);
            // No matching period means no filter is added, so the query runs on the booked-date
            // conditions alone.
            if (CollectionUtils.isEmpty(periodIds)) {
                logger.warn("查询期间数据为空!startDate={},endDate={},orgId={},bookTypeId={}", startDate, endDate, orgId, bookTypeId);
                return;
            }
            QFilter periodIdFilter = new QFilter("period.id", "in", periodIds);
            e.getQFilters().add(periodIdFilter);
        } else {
            logger.warn("查询现金流量列表时,参数不能为null!date={},orgId={},bookTypeId={}", startDate, orgId, bookTypeId);
        }
    }

    /**
     * 当选择账簿时，根据账簿的期间类型获取期间ids
     */
    private Set<Long> getPeriodIdByDate(Date startDate, Date endDate, Long orgId, Long bookTypeId) {
        Set<Long> periodIds;
        if (orgId == null || orgId == 0L) {
            if (endDate == null) {
                periodIds = getPeriodByDate(startDate);
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate);
            }
        } else {
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (endDate == null) {
                // 可能查不到期间，所以需要校验
                DynamicObjectCollection periodResult = GLUtil.getPeriodByDate(startDate, "id",
                        bookInfo.getPeriodTypeId(), Boolean.TRUE);
                periodIds = CollectionUtils.isEmpty(periodResult) ? Collections.emptySet()
                        : periodResult.stream().map(o -> (Long) o.get("id")).collect(Collectors.toSet());
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate, bookInfo.getPeriodTypeId(), Boolean.TRUE);
            }
        }
        return periodIds;
    }

    /**
     * 获得指定日期所在的期间ID集合
     */
    private static Set<Long> getPeriodByDate(Date date) {
        // Moves the date to the end of its day before comparing, then keeps periods where
        // beginDate <= date <= enddate. One period per period type can match; the id desc order is
        // lost when the ids go into the set.
        date = DateUtil.makeDateOnDayEnd(date);
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{f, g}, "id desc");
        Set<Long> pdIdSet = new HashSet<>();
        for (DynamicObject pd : coll) {
            pdIdSet.add(pd.getLong("id"));
        }
        return pdIdSet;
    }

    /**
     * Applies filters passed by the cash-flow report: common assist values, periods, the item
     * subtree, currency and the group choice. Each one is added only when its parameter is
     * present.
     */
    protected void setFilterFromCashFlowFormRpt(SetFilterEvent e) {
        FormShowParameter formShow = this.getView().getFormShowParameter();
        // 核算项目
        Map<String, List<Object>> comassistMultiMap = (Map<String, List<Object>>) formShow.getCustomParam("comassist");
        if (MapUtils.isNotEmpty(comassistMultiMap)) {
            // Each key becomes a field under entries, e.g. key comassist1 with [5, 6] gives
            // entries.comassist1 in (5, 6).
            comassistMultiMap.forEach((comAssistKey, values) -> e.getQFilters().add(new QFilter(String.join(".", "entries", comAssistKey), "in",
                    values)));
        }
        // 期间
        List<Object> periods = (List<Object>) formShow.getCustomParam("periods");
        if (!CollectionUtils.isEmpty(periods)) {
            e.getQFilters().add(new QFilter("period", "in",
                    periods));
        }
        // 主表+子表 现金流量
        String cfitemLongNumber = (String) this.getView().getFormShowParameter().getCustomParam("cfitemlongnumber");
        if (StringUtils.isNotEmpty(cfitemLongNumber)) {
            // sublongnumber is a JSON array of descendant long numbers to leave out; when it is
            // absent, no descendant is excluded.
            JSONArray jsonArray = (JSONArray) formShow.getCustomParam("sublongnumber");
            List subLongNumber = new ArrayList();
            if (jsonArray != null) {
                subLongNumber = JSONObject.parseArray(jsonArray.toJSONString(), String.class);
            }
            List<Long> itemList = getCashflowItemIdByLongNumber(cfitemLongNumber, subLongNumber);
            QFilter cfFilter;
            String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
            // Type 1 filters on the main item column; any other value, including an absent one,
            // filters on the supplementary column.
            if ("1".equals(type)) {
                cfFilter = new QFilter("entries.maincfitem", "in", itemList);
            } else {
                cfFilter = new QFilter("entries.suppcfitem", "in", itemList);
            }
            e.getQFilters().add(cfFilter);
        }
        // 币别
        String cashFlowCurrencyStr = (String) formShow.getCustomParam("cashflowcurrency");
        if (cashFlowCurrencyStr != null) {
            // The currency arrives as a string and is parsed as a long id before it is compared
            // with the entries' main cash-flow currency.
            QFilter currencyFilter = new QFilter("entries.maincfcurrency", "=", Long.parseLong(cashFlowCurrencyStr));
            e.getQFilters().add(currencyFilter);
        }

        // 只需要通过组别条件过滤一次
        this.getPageCache().put("caniremovecustomparam", "no");
        // 外部活动
        JSONArray assgrp = (JSONArray) formShow.getCustomParam("assgrp");
        // An explicit assgrp list takes precedence. Otherwise showinsidecf true keeps only the
        // groups in intassgrp, false excludes them, and null adds nothing.
        if (assgrp != null) {
            e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "in",
                    assgrp));
        } else {
            // 包含/不包含内部组别
            Boolean showinsidecf = (Boolean) formShow.getCustomParam("showinsidecf");
            if (showinsidecf == null) {
                return;
            }
            JSONArray intassgrp = (JSONArray) formShow.getCustomParam("intassgrp");
            if (showinsidecf) {
                e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "in",
                        intassgrp));
            } else {
                e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "not in",
                        intassgrp));
            }
        }
    }

    /**
     * 修改 多状态 查询条件
     */
    protected QFilter changeCashFlowQF(SetFilterEvent e) {
        ListIterator<QFilter> iterator = e.getQFilters().listIterator();
        String mainQfValue = "";
        String suppQfValue = "";
        // 拆开组合条件，去掉主表/附表状态条件后重建
        List<QFilter> newQFilters = new ArrayList<>(e.getQFilters().size());
        while (iterator.hasNext()) {
            QFilter qf = iterator.next();
            // Every filter is flattened through recombine, so the rebuilt list holds the returned
            // parts instead of the original filters.
            QFilter[] recombinedFilters = qf.recombine();
            for (QFilter recombinedFilter : recombinedFilters) {
                // Concatenating turns a null value into the text null, which matches no code, so
                // such a condition is kept.
                String value = recombinedFilter.getValue() + "";
                if ("mainstatus".equals(recombinedFilter.getProperty())) {
                    if ("6".equals(value) || "7".equals(value)) {
                        mainQfValue = value;
                        // Skipping drops this condition from the rebuilt list; status conditions
                        // with other values stay.
                        continue;
                    }
                } else if ("suppstatus".equals(recombinedFilter.getProperty())) {
                    if ("4".equals(value) || "5".equals(value)) {
                        suppQfValue = value;
                        continue;
                    }
                }
                newQFilters.add(recombinedFilter);
            }
        }
        // The event's own list is emptied and refilled in place, so the caller's filter list is
        // the one that changes.
        e.getQFilters().clear();
        e.getQFilters().addAll(newQFilters);

        switch (suppQfValue + mainQfValue) {
            case "46":
                value = new String[]{"1", "2"};
                return new QFilter("mainstatus", "in", value);
            case "47":
                return new QFilter("mainstatus", "=", "3");
            case "56":
                value = new String[]{"1", "2", "b"};
                return new QFilter("suppstatus", "in", value);
            case "57":
                value = new String[]{"3", "c"};
                return new QFilter("suppstatus", "in", value);
            case "4":
                return new QFilter("mainstatus", "!=", "0");
            case "5":
                value = new String[]{"0", "a"};
                return new QFilter("suppstatus", "not in", value);
            case "6":
                value = new String[]{"1", "2", "b"};
                return new QFilter("mainstatus", "in", value)
                        .or(new QFilter("suppstatus", "in", value));
            case "7":
                value = new String[]{"3", "c"};
                return new QFilter("mainstatus", "in", value)
                        .or(new QFilter("suppstatus", "in", value));
            default:
                value = new String[]{"0", "a"};
                return new QFilter("mainstatus", "not in", value)
                        .or(new QFilter("suppstatus", "not in", value));
        }
    }

    /**
     * 判断是否需要通过穿透的条件查询
     */
    private boolean isCashHyperAndFirst() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map != null && map.size() > 0) {
            String source = (String) map.get("source");
            if ((("CashFlowDesignate".equals(source)) || ("MainDesignate".equals(source)))
                    && (this.getPageCache().get(FLAG_FIRST_COUNT) == null)) {
                return true;
            }
        }
        return false;
    }


    /**
     * For the org.name column, adds the accounting-org filter for orgs the user may view on the
     * column's entity.
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        if ("org.name".equals(args.getFieldName())) {
            FilterColumn column = (FilterColumn) args.getSource();
            String entityId = column.getEntityType().getName();
            QFilter filter = AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Org currently chosen in the panel, null on the first init. When present, it alone
        // decides the book-type combos.
        Long customFilterOrgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
        Long loginorg = 0L;
        Long customOrg = 0L;
        IPageCache cache = this.getPageCache();
        FormShowParameter formShow = this.getView().getFormShowParameter();
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;

            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    Set<Long> comboOrgIds = AccSysUtil.getAllOrgIdByComboItems(commFilter.getComboItems());
                    Object org = formShow.getCustomParam("org");
                    // An org passed by the opening form wins. Otherwise the user's default voucher
                    // org is used if it is among the combo items, and failing that GlFormUtil
                    // picks one from them.
                    if (org != null) {
                        commFilter.setDefaultValue(org.toString());
                        customOrg = Long.valueOf(org + "");
                    } else if (comboOrgIds.size() > 0) {
                        Long defaultOrgId = AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW);
                        if (!comboOrgIds.contains(defaultOrgId)) {
                            defaultOrgId = GlFormUtil.getDefaultAcctOrg(new ArrayList<>(comboOrgIds));
                        }
                        if (defaultOrgId != null) {
                            commFilter.setDefaultValue(defaultOrgId.toString());
                            loginorg = defaultOrgId;
                        }
                    }
                    break;
                case "bookeddate":
                    List<Object> bookedDate = (List<Object>) formShow.getCustomParam("bookeddate");
                    if (bookedDate != null) {
                        commFilter.setDefaultValues(bookedDate);
                    }
                    break;
                case "booktype.name":
                    List<ComboItem> bookTypeCombos;
                    if (customFilterOrgId != null) {
                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customFilterOrgId);
                    } else if ((customOrg > 0) && (StringUtils.isEmpty(cache.get("firstQueryFormOther")))) {
                        cache.put("firstQueryFormOther", "true");
                        cache.put("firstView", "true");
                        // 其它单据带入的组织
                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customOrg);
                    } else {
                        // 设置默认值一次
                        if (StringUtils.isEmpty(cache.get("firstView"))) {
                            cache.put("firstView", "true");
                            bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(loginorg);
                        } else {
                            List<Long> orgs = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
                            bookTypeCombos = AccSysUtil.getBookTypeCombo(orgs);
                        }

                    }

                    commFilter.setComboItems(bookTypeCombos);
                    if (!bookTypeCombos.isEmpty()) {
                        String defBookType = null;
                        List<String> values = bookTypeCombos.stream().map(ComboItem::getValue).collect(Collectors.toList());
                        String cusBookType = (String) formShow.getCustomParam("booktype");
                        // A booktype custom parameter becomes the default only when it is one of
                        // the combo values. Otherwise the first combo is the default, unless an
                        // opening-org query has happened, in which case the default is null.
                        if (cusBookType != null && values.contains(cusBookType)) {
                            defBookType = cusBookType;
                        } else if (StringUtils.isEmpty(cache.get("firstQueryFormOther"))) {
                            defBookType = bookTypeCombos.get(0).getValue();
                        }
                        commFilter.setDefaultValue(defBookType);
                    } else {
                        // Records in the page cache that no book type was available for the org.
                        cache.put("nobooktype", "true");
                    }
                    break;
                case "comassist1.name":
                case "comassist2.name":
                    // 核算项目
                    Map<String, List<Object>> comassistMultiMap = (Map<String, List<Object>>)
                            formShow.getCustomParam("comassist");
                    if (MapUtils.isNotEmpty(comassistMultiMap)) {
                        comassistMultiMap.forEach((comAssistKey, values) -> {
                            // Keys match by prefix, e.g. key comassist1 sets the defaults of
                            // comassist1.name. Values are converted to strings and passed as one
                            // nested list.
                            if (fieldName.startsWith(comAssistKey)) {
                                List<String> transValues = values.stream().map(Object::toString).collect(Collectors.toList());
                                commFilter.setDefaultValues(new Object[]{transValues});
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        if ("account_number".equals(hyperClick.getFieldName())) {
            this.viewSubledgerRpt(hyperClick);
            args.setCancel(true);
        }
    }

    /**
     * Reads the clicked entry's org, book, period, currency, account and common-assist values from
     * gl_voucher. It then opens gl_rpt_subledger in a new main tab, filtered to that single period
     * and to the entry's currency, account and assist values.
     */
    void viewSubledgerRpt(HyperLinkClickEvent hyperClick) {
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) hyperClick).getCurrentRow();
        Long voucherId = (Long) currentRow.getPrimaryKeyValue();
        Long entryId = (Long) currentRow.getEntryPrimaryKeyValue();

        String selectFields = String.join(",", "org", "booktype", "book.periodtype",
                "period",
                "entries.currency",
                "entries.account",
                "entries.account.accounttable",
                "entries.account.level",
                CommonAssistUtil.getAllSelectKeys("gl_voucher"));

        DynamicObject voucherDyn;
        // The query runs inside a sharding hint built from the voucher id, and try-with-resources
        // closes the hint as soon as the query returns.
        try (ShardingHintContext ignored = VoucherHintBuilder.buildPKHint(Collections.singletonList(voucherId))) {
            voucherDyn = QueryServiceHelper.queryOne("gl_voucher", selectFields,
                    new QFilterBuilder().addEqual("id", voucherId).addEqual("entries.id", entryId).toArray(new QFilter[0]));
        }
        // 凭证被删除的情况
        if (null == voucherDyn) {
            return;
        }
        long orgID = voucherDyn.getLong("org");
        long accountTableId = voucherDyn.getLong("entries.account.accounttable");
        FilterInfo filter = new FilterInfo();
        long bookTypeId = voucherDyn.getLong("booktype");
        filter.addFilterItem("booktype", bookTypeId);
        filter.addFilterItem("orgs", Collections.singletonList(orgID));
        filter.addFilterItem("orgview", null);
        filter.addFilterItem("periodtype", voucherDyn.getLong("book.periodtype"));
        filter.addFilterItem("startperiod", voucherDyn.getLong("period"));
        filter.addFilterItem("endperiod", voucherDyn.getLong("period"));
        filter.addFilterItem("searchtype", "1");
        filter.addFilterItem("currency", voucherDyn.getLong("entries.currency"));

        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("accountlevel", voucherDyn.getInt("entries.account.level"));
        // Leaf-only display is on when the account is below level 1, e.g. level 3 gives true and
        // level 1 gives false.
        filter.addFilterItem("showleafaccount", voucherDyn.getInt("entries.account.level") > 1);
        filter.addFilterItem("account", voucherDyn.getLong("entries.account"));
        ComAssistTable comAssistTable = ComAssistTable.load(orgID, bookTypeId);
        // Each common assist in the book's table is passed under its own key, with the entry's
        // value for it.
        comAssistTable.getCommonAssists().forEach(commonAssist ->
                filter.addFilterItem(commonAssist.key, voucherDyn.getLong(commonAssist.key)));
        // The assist flag and group id are added only when the book defines common assists.
        if (!CollectionUtils.isEmpty(comAssistTable.getCommonAssists())) {
            filter.addFilterItem("showcomassist", "1");
            ICommonAssistService commonAssistService = BDGLServiceFactory.getService(ICommonAssistService.class);
            CommonAssistBook commonAssistBook = commonAssistService.getBook(orgID, bookTypeId);
            filter.addFilterItem("commonassisttype", commonAssistService.getGroupId(commonAssistBook, GroupOption.COMMON));
        }
        // 打开明细账报表 gl_rpt_subledger
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_subledger");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        // commonassisttype is also sent as a custom parameter; it is absent from the filter when
        // the book has no common assists.
        report.setCustomParam("commonassisttype", filter.getString("commonassisttype"));
        this.getView().showForm(report);
    }

    // 过滤面板F7选择前，按已选组织和账簿类型限定可选范围
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // With an org name in the panel, the account F7 is limited to that org's account views
        // and, when a book type is chosen, to the account table of that org's book. The org is
        // looked up by name: equal for compare types 110 and 111, like for 59.
        super.filterContainerBeforeF7Select(args);

        String field = args.getFieldName();
        IListView view = (IListView) this.getView();

        ControlFilters cfs = view.getControlFilters();
        Map<String, ControlFilter> map = cfs.getFilters();

        if (map.containsKey("org.name")) {
            if (field.startsWith("account.")) {
                ControlFilter cf = map.get("org.name");
                String type = cf.getCompareType();
                List<Object> vals = cf.getValue();
                // Only a single non-blank org value is resolved; several org values leave the
                // account F7 unlimited.
                if (vals.size() == 1 && !"".equals(vals.get(0).toString().trim())) {
                    QFilter filter = null;
                    if ("110".equals(type) || "111".equals(type)) {
                        filter = new QFilter("name", "=", vals.get(0));
                    } else if ("59".equals(type)) {
                        filter = new QFilter("name", "like", "%" + vals.get(0) + "%");
                    }
                    DynamicObject org = QueryServiceHelper.queryOne("bos_org",
                            "id", new QFilter[]{filter});
                    if (null != org) {
                        if (field.startsWith("account.")) {
                            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                                    Long.valueOf(org.getLong("id")));
                            args.addCustomQFilter(acctFilter);
                            ControlFilter booktype = map.get("booktype.name");
                            if (null != booktype) {
                                List<Object> val = booktype.getValue();
                                // Only the first chosen book-type name is used to find the org's
                                // account book.
                                QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
                                QFilter orgId = new QFilter("org", "=", Long.valueOf(org.getLong("id")));
                                DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook",
                                        "accounttable", new QFilter[]{bf, orgId});
                                if (null != acctbook) {
                                    QFilter faccttable = new QFilter("accounttable", "=",
                                            Long.valueOf(acctbook.getLong("accounttable")));
                                    args.addCustomQFilter(faccttable);
                                }
                            }
                        }
                    }
                }
            }
        } else if (field.startsWith("booktype")) {
            // 账簿
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            // 查找所有允许使用的账簿类型id
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        } else if (field.startsWith("maincfitem")) {
            // 仅显示 masterid 等于 id 的主表现金流量项目
            args.addCustomQFilter(new QFilter("masterid", "=", "id", true));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        this.getPageCache().put(FLAG_FIRST_COUNT, "false");

        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        if (customFils == null || customFils.size() == 0) {
            return;
        }

        boolean isClear = true;
        // Without a chosen org there is nothing to check the book type against.
        Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
        if (null == orgId) {
            return;
        }

        List<ComboItem> comboItems = AccSysUtil.getBookTypeComboByOrg(orgId);

        for (Map<String, List<Object>> map : customFils) {
            String fieldName = (String) map.get("FieldName").get(0);
            List<Object> val = map.get("Value");
            if (!"booktype.id".equals(fieldName)) {
                continue;
            }

            // An empty book type is left alone, and break ends the loop because only the
            // booktype.id entry matters.
            if (val.isEmpty() || val.get(0).equals("")) {
                break;
            } else {
                for (ComboItem ci : comboItems) {
                    if (ci.getValue().equals(val.get(0).toString())) {
                        isClear = false;
                        break;
                    }
                }
                if (isClear) {
                    // val is the list inside the search args' filter values, so the replacement is
                    // made there in place.
                    val.clear();
                    if (comboItems.size() > 0) {
                        val.add(comboItems.get(0).getValue());
                    } else {
                        val.add("");
                    }
                }
            }
        }
    }

    /**
     * 判断是否可以显示设置现金流量弹窗。
     *
     * @return true-可以显示，false-不能显示弹窗。
     */
    private boolean canShowCashFlowModal() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 没有选择数据
        if (this.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                    "CashFlowItemList_1", "fi-gl-formplugin"));
            return false;
        }

        // 选择了多行数据，但是没有选中同一张凭证
        Long voucherId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        if (selectedRows.size() > 1) {
            boolean sameVoucher = isSameVoucher(voucherId, selectedRows);
            if (!sameVoucher) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("只能选择一张凭证进行操作。",
                                "CashFlowItemList_2", "fi-gl-formplugin"));
                return false;
            }
        }

        DynamicObject voucher = BusinessDataServiceHelper.loadSingleFromCache("gl_voucher"
                , "org.id, booktype.id, period.id, billstatus"
                , new QFilter[]{new QFilter("id", "=", voucherId)});
        Long orgId = (Long) voucher.get("org.id");
        // 开关验证：只有打开“修改已审核凭证现金流量”开关才能修改已审核或已过账的凭证现金流量
        if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId,
                voucher.getLong("booktype.id"),
                voucher.getLong("period.id"),
                voucher.getString("billstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核或已过账凭证现金流量。"
                    , "CashFlowItemList_7", "fi-gl-formplugin"));
            return false;
        }

        // 凭证现金流量配置验证
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(
                voucher.getLong("org.id"),
                voucher.getLong("booktype.id"));
        // Periods are compared by id value, e.g. start period 100 with voucher period 103 passes
        // and voucher period 98 fails; a start period of 0 always fails.
        if (accountBookInfo.getCashinitPeriodId() != 0 && accountBookInfo.getCashinitPeriodId() <= voucher.getLong("period.id")) {
            // 验证为当前期间，或者系统参数“可修改历史期间现金流量”打开
            if (isCurrentPeriod(accountBookInfo, voucher)
                    || orgId != null
                    && SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false)) {
                return true;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("非当前期间现金流量，请开启系统参数:修改结账期间现金流量。"
                        , "CashFlowItemList_5", "fi-gl-formplugin"));
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("账簿未设置现金流量启用期间，或现金流量启用期间大于凭证所属会计期间。请检查账簿现金流量启用期间是否正确。"
                    , "CashFlowItemList_6", "fi-gl-formplugin"));
            return false;
        }
    }

    /**
     * 判断凭证期间是否不早于账簿当前期间
     *
     * @return true-是当前期间；false-不是当前期间
     */
    private boolean isCurrentPeriod(AccountBookInfo accountBookInfo, DynamicObject voucher) {
        // Periods later than the book's current one also count as current.
        Long periodId = voucher.getLong("period.id");
        return periodId >= accountBookInfo.getCurPeriodId();
    }

    /**
     * Compares the given id with the primary key of the last selected row.
     */
    private boolean isSameVoucher(Long voucherId, ListSelectedRowCollection selectedRows) {
        return voucherId.equals(selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue());
    }

    /**
     * 弹出设置现金流量弹窗，关闭后在 {@link #closedCallBack(ClosedCallBackEvent)} 中刷新列表。
     */
    private void showCashFlowModal() {
        ListSelectedRow selectedRow = this.getSelectedRows().get(0);
        BillShowParameter param = new BillShowParameter();
        param.setFormId(FORM_ID_CASH_FLOW);
        param.setCaption(ResManager.loadKDString("设置现金流量", "CashFlowItemList_4", "fi-gl-formplugin"));
        param.setPkId(selectedRow.getPrimaryKeyValue());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, BTN_SET_CASH_FLOW));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshes only when the editor returns Boolean TRUE; any other return, including null,
        // leaves the list as it is.
        if (BTN_SET_CASH_FLOW.equals(closedCallBackEvent.getActionId()) && Boolean.TRUE.equals(closedCallBackEvent.getReturnData())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    protected String getBillEntity() {
        return "gl_voucher";
    }

    /**
     * Stores the panel's org values in the page cache under alluseorg, even when they are empty.
     * If the panel has none, an org custom parameter gives a one-element list; otherwise the
     * parent's result applies.
     */
    @Override
    protected List<Long> getOrgID() {

        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), getOrgKey());
        this.getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));

        if (CollectionUtils.isEmpty(filterValues)) {
            FormShowParameter formShow = this.getView().getFormShowParameter();
            Object cusOrg = formShow.getCustomParam("org");
            if (ObjectUtils.isNotEmpty(cusOrg)) {
                return Collections.singletonList(Long.parseLong(cusOrg.toString()));
            }
        }
        return super.getOrgID();
    }

    @Override
    protected List<Long> getBookTypeID(List<Long> orgIdList) {
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), getBookTypeKey());
        if (CollectionUtils.isEmpty(filterValues)) {
            FormShowParameter formShow = this.getView().getFormShowParameter();
            Object cusBookType = formShow.getCustomParam("booktype");
            if (ObjectUtils.isNotEmpty(cusBookType)) {
                return Collections.singletonList(Long.parseLong(cusBookType.toString()));
            }
        }
        return super.getBookTypeID(orgIdList);
    }

    // 按编码查询现金流量项目id
    private List<Long> getCashflowItemIdByNumber(String number) {
        Map<Object, DynamicObject> cashflowItems = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem"
                , "id", new QFilter[]{new QFilter("number", "=", number)});
        List<Long> itemList = new ArrayList<>(8);
        for (Map.Entry<Object, DynamicObject> cashflowItem : cashflowItems.entrySet()) {
            itemList.add(cashflowItem.getValue().getLong("id"));
        }
        return itemList;
    }

    // 按长编码查询现金流量项目及其下级的id，排除指定的下级长编码
    private List<Long> getCashflowItemIdByLongNumber(String longNumber, List subLongNumber) {
        QFilter longNumberQf = new QFilter("longnumber", "=", longNumber)
                .or(new QFilter("longnumber", "like", longNumber + "@%"));
        QFilter subLongNumberQf = new QFilter("longnumber", "not in", subLongNumber);
        Map<Object, DynamicObject> cashflowItems = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem"
                , "id", new QFilter[]{longNumberQf, subLongNumberQf});
        List<Long> itemList = new ArrayList<>(8);
        for (Map.Entry<Object, DynamicObject> cashflowItem : cashflowItems.entrySet()) {
            itemList.add(cashflowItem.getValue().getLong("id"));
        }
        return itemList;
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Delegates to a new VoucherList, so the columns get the compare types set by the voucher
        // list.
        new VoucherList().listColumnCompareTypesSet(args);
    }
}
