/*
 * Drives the general-ledger voucher list form: it supplies its own list data provider, fills and
 * limits the filter panel (accounting organisation, book type, booked date, status) from the
 * opening form's custom parameters, and rewrites the query filters before each load. Page-cache
 * keys tie the events together: isFirst marks that the filter panel has been set up once,
 * isSetFilter decides whether a calling form's serialized filter still replaces the user's
 * filters, and defaultOrg and bookstype keep chosen defaults. Toolbar clicks and operations are
 * checked before and after they run for selection count, permission and voucher state, and they
 * open follow-up forms such as reversal, attachment management, receipts and ledgers. A nested
 * enhancer adds organisation and book-type limits that the user's filters leave out.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.CloseQueryByOrEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.View;
import kd.bos.form.operate.printop.PrintPreview;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.IVoucherFilterEnhancer;
import kd.fi.bd.service.balance.VoucherEnhancedFilters;
import kd.fi.bd.service.balance.VoucherFilterEnhanceService;
import kd.fi.bd.service.balance.VoucherFilterProp;
import kd.fi.bd.service.balance.VoucherFilterValue;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.common.CustomCompare;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.enums.ColumnCompareType;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.interfaces.service.voucher.IVoucherPermissionService;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.listfilter.orquery.OrQueryValidator;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TraceBizVoucherUtil;
import kd.fi.gl.util.VoucherNumCheckUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.util.voucher.UnSupportAntiPostUtil;
import kd.fi.gl.voucher.antipost.AntiPostInfo;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.operate.VoucherElecreceiptView;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证列表插件
 *
 */
public class VoucherList extends AbstractListPlugin {
    /**
     * Logger under the VOUCHER_LIST category; it records the calling source name and the filters
     * that setFilter hands to the list.
     */
    private static final Log LOG = ExtLogFactory.getLog(VoucherList.class
            , "VOUCHER_LIST");
    /**
     * 使凭证列表分页控件支持 第N页 的翻页方式
     */
    private static final Map<String, Object> ENABLE_FLIP_META = ImmutableMap.of(
            "enabledChangePage", true);

    /**
     * Flags that handlFilter sets when a nested filter touches book type, period or organisation;
     * they are instance fields, so once true they stay true for the life of this plugin instance.
     */
    boolean hasBookstype = false;
    boolean hasPeriod = false;
    boolean hasOrg = false;

    /**
     * Page-cache key that is absent until filterContainerInit has finished once; several branches
     * test it for blank or null so that first-load defaults are applied only once per page.
     */
    private static final String IS_FIRST = "isFirst";

    /**
     * Per-organisation system parameter that checkCurrVoucher reads with a default of false; while
     * it is off, attachments cannot be managed on the selected voucher.
     */
    private static final String CHECK_PERMISSION = "addattachtovoucher";

    /**
     * These keys are shared by itemClick, beforeDoOperation, afterDoOperation and checkSelected,
     * which uses them to choose both the extra check to run and the feature name shown in its tip.
     */
    private static final String ITEMKEY_VIEWINVOICE = "viewinvoice";

    private static final String OPKEY_IMAGEREVIEW = "imagereview";

    private static final String ITEMKEY_SHOWELECRECEIPT = "showelecreceipt";

    private static final String OPKEY_TRACEIMAGEVIEW = "traceimageview";
    private static final String OPKEY_VIEWBILLRELATION = "viewbillrelation";

    /**
     * 选择查询，需要移除的比较类型 包含、不包含、为空、不为空、开头是、结尾是
     */
	private static final ColumnCompareType[] REMOVE_COLUMN_COMPARE_TYPES = new ColumnCompareType[] { 
	        ColumnCompareType.INCLUDE,
            ColumnCompareType.NOT_INCLUDE, 
            ColumnCompareType.IS_EMPTY,
            ColumnCompareType.NOT_EMPTY,
			ColumnCompareType.START_WITH,
            ColumnCompareType.END_WITH };

    /**
     * Runs when the view is built: it hides the manageattach button when the user lacks the given
     * permission on gl_voucher, registers the Alt+Shift+M shortcut on the client, and lets
     * UnSupportAntiPostUtil prepare the tblantipost item.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(),
                "10", "gl", "gl_voucher", "47150e89000000ac")) {
            getView().setVisible(false, "manageattach");

        }
        /*
         * 注册快捷键："Alt+shift+M"
         * */
        setShortCuts();

        // Passes the page cache and view to the anti-post helper so the tblantipost toolbar item
        // is set up from AntiPostInfo; the final true is passed as given.
        UnSupportAntiPostUtil.initializeAntiPost(this.getPageCache(), this.getView(),
                "tblantipost", AntiPostInfo.getAntiPostInfo(), true);
    }

    /**
     * OR-combined filter queries stay allowed only while the bill parameter
     * VOUCHER_LIST_OR_QUERY_ENABLE is on; otherwise the event is forced back to AND-only queries
     * after super has run.
     */
    @Override
    public void closeQueryByOr(CloseQueryByOrEvent e) {
        super.closeQueryByOr(e);
        if (!GLBillParamEnum.VOUCHER_LIST_OR_QUERY_ENABLE.getBooleanValue()) {
            e.setQueryByOr(false);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Any row-level filter change on the list marks isSetFilter as "false", so setFilter stops
        // replacing the user's filters with the filter a calling form passed in.
        BillList billList = this.getControl("billlistap");
        billList.addListRowFilterListeners(
                (ListRowFilterEvent listRowFilterEvent) -> {
            this.getPageCache().put("isSetFilter", "false");
        });

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default list data provider, so list rows are loaded through
        // VoucherListDataProvider, which is built with this view.
        args.setListDataProvider(new VoucherListDataProvider(this.getView()));
    }

    /**
     * f7前 按组织代入核算组织、科目、会计期间和账簿类型的过滤条件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String field = args.getFieldName();
        // Organisation pickers only offer accounting organisations the user may view for this
        // list's entity, whatever else the filters contain.
        if (field.startsWith("org.")) {
            String entityId = ((ListView) this.getView()).getListModel().getEntityId();
            args.addCustomQFilter(AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW));
        }
        IListView view = (IListView) this.getView();
        ControlFilters cfs = view.getControlFilters();
        // 如果已按核算组织过滤
        Map<String, ControlFilter> map = cfs.getFilters();
        // Account and period pickers are narrowed only when the org.name control filter holds
        // exactly one non-blank value; that value is looked up in bos_org by name to get the
        // organisation id used below.
        if (map.containsKey("org.name")) {
            if (field.startsWith("account.") || field.startsWith("period.")) {

                ControlFilter cf = (ControlFilter) map.get("org.name");
                String type = cf.getCompareType();
                List<Object> vals = cf.getValue();
                if (vals.size() == 1 && !"".equals(vals.get(0).toString().trim())) {
                    QFilter filter = null;
                    // Compare types "110" and "111" turn the name into an exact match and "59"
                    // into a contains match; the organisation lookup then runs with that filter.
                    if ("110".equals(type) || "111".equals(type)) {
                        filter = new QFilter("name", "=", vals.get(0));
                    } else if ("59".equals(type)) {
                        filter = new QFilter("name", "like", "%" + vals.get(0) + "%");
                    }
                    DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
                    if (null != org) {
                        // Accounts are limited to the organisation's base data for bd_accountview;
                        // when a book type is also chosen, they are further limited to the account
                        // table of that organisation's book.
                        if (field.startsWith("account.")) {
                            // 按组织设置科目的基础资料过滤
                            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter(
                                    "bd_accountview", org.getLong("id"));

                            args.addCustomQFilter(acctFilter);

                            // Only the first book-type value is used: the account book is found by
                            // book type name plus organisation id, and its accounttable, if the
                            // book exists, becomes an extra picker filter.
                            ControlFilter booktype = map.get("booktype.name");
                            if (null != booktype) {
                                List<Object> val = ((List<Object>) booktype.getValue());
                                QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
                                QFilter orgId = new QFilter("org", "=", org.getLong("id"));
                                DynamicObject acctbook = QueryServiceHelper
                                        .queryOne("gl_accountbook", "accounttable",
                                                new QFilter[]{bf, orgId});
                                if (null != acctbook) {
                                    QFilter faccttable = new QFilter("accounttable", "=", acctbook.getLong("accounttable"));
                                    args.addCustomQFilter(faccttable);
                                }
                            }
                        } else if (field.startsWith("period.")) {
                            // Period pickers follow the same steps as accounts but take periodtype
                            // from the organisation's book, so only periods of that book's period
                            // type are offered.
                            ControlFilter booktype = map.get("booktype.name");
                            if (null != booktype) {
                                List<Object> val = ((List<Object>) booktype.getValue());
                                QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
                                QFilter orgId = new QFilter("org", "=", org.getLong("id"));
                                DynamicObject acctbook = QueryServiceHelper
                                        .queryOne("gl_accountbook", "periodtype",
                                                new QFilter[]{bf, orgId});
                                if (null != acctbook) {
                                    QFilter fperiodtype = new QFilter("periodtype", "=", acctbook.getLong("periodtype"));
                                    args.addCustomQFilter(fperiodtype);
                                }
                            }
                        }
                    }
                }
            }
        } else if (field.startsWith("booktype")) {
            // 按所选组织过滤账簿类型
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            // Without an org.name control filter, the book-type picker lists only the book types
            // AccSysUtil returns for the organisation ids now in the custom filter.
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        }

    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
        // Scheme filters may use OR, but organisation, book type and booked date are required
        // conditions and, per the error text, must not be OR-combined with others; the validator
        // gets a predicate that picks those rows, and on failure the search is stopped by a
        // business exception.
        OrQueryValidator orQueryValidator = new OrQueryValidator(x ->
                x.getFieldName().startsWith("org")
                        || x.getFieldName().startsWith("booktype")
                        || x.getFieldName().startsWith("bookeddate"));
        boolean validate = orQueryValidator.validate(filterContainerValues.getSchemeFilterValuesList());
        if (!validate) {
            throw new KDBizException(ResManager.loadKDString("“核算组织”、“账簿类型”、“记账日期”作为必录条件不能与其他条件使用或者组合。", "VoucherList_31",
                    GLApp.instance.formpluginModule()));
        }
        IPageCache pageCache = getPageCache();
        // A manual search also stops setFilter from applying the caller's serialized filter again.
        pageCache.put("isSetFilter", "false");
        List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
        // Only the first booktype.id custom filter with concrete values is adjusted; if no
        // organisation is chosen the loop stops and the values stay as entered.
        for (FilterValues filterValues : customFilterValuesList) {
            if (!filterValues.getFieldName().equalsIgnoreCase("booktype.id") || filterValues.unlimitedValue()) {
                continue;
            }
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            if (orgIds == null || orgIds.isEmpty()) {
                break;
            }
            // Chosen book types are intersected with those available for the chosen organisations;
            // e.g. options {A,B} and choice {B,C} give {B}, and choice {C} empties the list so the
            // first option A is used. With no option at all, the values become one empty string.
            List<ComboItem> bookTypeComboList = AccSysUtil.getBookTypeCombo(orgIds);
            if (bookTypeComboList.isEmpty()) {
                filterValues.getValues().clear();
                filterValues.getValues().add("");
            } else {
                Set<String> bookTypeSet = bookTypeComboList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                filterValues.getValues().removeIf(x -> !bookTypeSet.contains(x.toString()));
                if (filterValues.getValues().isEmpty()) {
                    filterValues.getValues().add(bookTypeComboList.get(0).getValue());
                }
            }
            break;
        }
        List<FilterValues> schemeFilterValuesList = filterContainerValues.getSchemeFilterValuesList();
        // Every scheme filter on an account field is passed through removeId, whatever its compare
        // type.
        for (FilterValues filterValues : schemeFilterValuesList) {
            if (filterValues.getFieldName().startsWith("account")) {
                filterValues.removeId();
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 无常用过滤条件且按核算组织等值过滤时，在页面缓存中标记组织过滤
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> curMap = args.getCurrentCommonFilter();
        if (null == curMap) {
            // Runs only when no common filter is current; orgQFilter is set to "true" when the
            // org.name filter uses "=", and this class never clears it.
            QFilter orgFilter = args.getQFilter("org.name");
            if (null != orgFilter && orgFilter.getCP().equals("=")) {
                this.getPageCache().put("orgQFilter", "true");
            }
        }
    }

    /**
     * Limits the org.name filter column's choices to accounting organisations the user may view
     * for the column's entity type; other columns are left as they are.
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        if ("org.name".equals(args.getFieldName())) {
            FilterColumn column = (FilterColumn) args.getSource();
            String entityId = column.getEntityType().getName();
            QFilter filter = AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    /**
     * Sets default values on the common filter columns. The org.name case updates the local orgIds
     * that the booktype.name case then reads, so the book-type options follow the default
     * organisations only when the org column comes first in the list.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
         // 是否自定义
        boolean customAndInital = this.isCustomAndInital();

        // Organisation ids already in the custom filter; may be null, which the checks below treat
        // as no organisation filter yet.
        List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent()
                .getCommonFilterColumns();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        // An explicit iterator is used so the booktype.name column can be removed safely from the
        // list while looping.
        for (Iterator<FilterColumn> filterColumns = listFilterColumns.iterator(); filterColumns
                .hasNext(); ) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumns.next();
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    String defaultOrg = null;
                    // A collection-valued org parameter sets all its ids as defaults and turns
                    // them into longs for the book-type case; e.g. ["100","200"] gives orgIds
                    // [100,200]. The single-org code below is skipped by continue.
                    if (paramMap.get("org") instanceof Collection) {
                        //多组织场景，仅首次加载或尚无组织过滤时设置默认值
                        if (StringUtils.isBlank(this.getPageCache().get(IS_FIRST)) || orgIds == null){
                            Collection orgIdList = (Collection)paramMap.get("org");
                            if(CollectionUtils.isNotEmpty(orgIdList)){
                                commFilter.setDefaultValues(orgIdList.toArray(new String[0]));
                                orgIds = orgIdList.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                            }
                        }
                        continue;
                    }
                    // 外部传入的组织参数
                    String orgFilterObjId = (String) paramMap.get("org");
                    // A passed string org wins over the user's default; a blank or "0" still sets
                    // the column default, but to null.
                    if (orgFilterObjId != null) {
                        if (!"".equals(orgFilterObjId) && !"0".equals(orgFilterObjId)) {
                            defaultOrg = orgFilterObjId;
                        }
                        commFilter.setDefaultValue(defaultOrg);
                    } else {
                        // 获取当前用户默认组织
                        final long defaultOrgId = AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW);
                        // Otherwise the user's default organisation is used only if it is among
                        // the column's combo items; failing that, the value kept in the page cache
                        // by an earlier init is reused, if any.
                        if (AccSysUtil.getAllOrgIdByComboItems(commFilter.getComboItems()).contains(defaultOrgId)) {
                            defaultOrg = String.valueOf(defaultOrgId);
                            commFilter.setDefaultValue(defaultOrg);
                        } else {
                            defaultOrg = this.getPageCache().get("defaultOrg");
                            if (defaultOrg != null) {
                                // 使用页面缓存中的默认组织
                                commFilter.setDefaultValue(defaultOrg);
                            }
                        }
                    }
                    // The chosen default, possibly null, is kept so later inits can fall back to
                    // it.
                    this.getPageCache().put("defaultOrg", defaultOrg);
                    // For a recognised calling source on first load, the org default is set again
                    // from the value chosen above.
                    if (customAndInital) {
                        commFilter.setDefaultValue(defaultOrg);
                    }
                    // On first load, or with no organisation filter, orgIds is rebuilt from the
                    // column defaults so the book-type options match them; each default must parse
                    // as a long.
                    if (StringUtils.isBlank(this.getPageCache().get(IS_FIRST)) || orgIds == null){
                        List<Object> defaultValue = commFilter.getDefaultValues();
                        orgIds = defaultValue.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                    }
                    break;
                case "booktype.name":
                    // Book-type options are always limited to those AccSysUtil returns for orgIds
                    // before any default is chosen.
                    List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                    commFilter.setComboItems(comboItems);
                    if (paramMap.get("booktype") instanceof Collection) {
                        //多组织场景，仅首次加载或尚无组织过滤时设置默认值
                        if (StringUtils.isBlank(this.getPageCache().get(IS_FIRST)) || orgIds == null){
                            Collection bookTypeList = (Collection)paramMap.get("booktype");
                            if(CollectionUtils.isNotEmpty(bookTypeList)){
                                commFilter.setDefaultValues(bookTypeList.toArray(new String[0]));
                            }
                        }
                        continue;
                    }
                    // 外部传入的账簿类型参数
                    String cusBookType = (String) paramMap.get("booktype");
                    // Default book type: the passed booktype if it is among the options or is an
                    // empty string, else the first option, else null; e.g. options [7,9] with "9"
                    // gives 9, with "5" gives 7.
                    String defBookType = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
                    List<String> values = comboItems.stream().map(ComboItem::getValue)
                            .collect(Collectors.toList());
                    if (cusBookType != null && (values.contains(cusBookType) || "".equals(cusBookType))) {
                        defBookType = cusBookType;
                    }
                    commFilter.setDefaultValue(defBookType);

                    // With at most one book type in the system the column is removed from the
                    // panel; when exactly one exists, its default is kept in the page cache under
                    // bookstype instead.
                    int bookTypeCount = AccSysUtil.getAllBookTypeCount();
                    // 如果系统中至多存在一种账簿类型，则隐藏账簿类型
                    if (bookTypeCount <= 1) {
                        if (bookTypeCount == 1 && StringUtils.isNotBlank(defBookType)) {
                            // 单账簿场景将账簿类型记录到页面缓存
                            this.getPageCache().put("bookstype", defBookType);
                        }
                        filterColumns.remove();
                    }
                    break;
                case "billstatus":
                    // Only for a recognised calling source on first load: status may be a JSON
                    // array or a single string, and defaults are set only if at least one status
                    // is present.
                    if (customAndInital) {
                        List<Object> mulStatus = new ArrayList<>();
                        Object statusObj = paramMap.get("status");
                        if (statusObj instanceof JSONArray) {
                            JSONArray j = (JSONArray) statusObj;
                            Object[] array =  j.toArray();
                            Collections.addAll(mulStatus,array);
                        } else {
                            String status = (String) statusObj;
                            if (kd.bos.util.StringUtils.isNotEmpty(status)) {
                                mulStatus.add(status);
                            }
                        }
                        if (!mulStatus.isEmpty()) {
                            commFilter.setDefaultValues(mulStatus);
                        }
                    }
                    break;
                case "bookeddate":
                    // Booked-date defaults are applied only on the very first init: a caller's
                    // JSON array wins; otherwise ordinary opens get a fixed preset, while opens
                    // from gl_periodclosedetails or from recognised sources get none.
                    if (this.getPageCache().get(IS_FIRST) == null) {
                        Object bookeddate = paramMap.get("bookeddate");
                        if(bookeddate instanceof JSONArray){
                            JSONArray j = (JSONArray) bookeddate;
                            Object[] array = j.toArray();
                            List<Object> l = new ArrayList<>(array.length);
                            Collections.addAll(l,array);
                            commFilter.setDefaultValues(l);
                        }else if (!customAndInital) {
                            // 如果不是自定义过滤，设置默认记账日期范围
                            if (!"gl_periodclosedetails".equals(formShowParameter.getParentFormId())) {
                                commFilter.setDefaultValue("865760366578131968");
                            } else {
                                commFilter.setDefaultValue(null);
                            }
                        } else {
                            commFilter.setDefaultValue(null);
                        }
                    }

            }
        }

        // Marks init as done; later inits see isFirst set and keep the user's current filter
        // values instead of applying defaults again.
        if (this.getPageCache().get(IS_FIRST) == null)  {
            this.getPageCache().put(IS_FIRST, "false");
        }
    }

    /**
     * Returns true only when the custom parameter source names one of the listed calling pages;
     * such callers may pass their own filter, status and defaults. A missing or unlisted source
     * gives false.
     */
    private boolean isMatchCondition() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        boolean flag = false;
        String key = (String) paramMap.get("source");
        if (key != null) {
            // The source name is logged for every call that carries one, listed or not.
            LOG.info("VoucherList_source=" + key);
            switch (key) {
                case "GLIndexMulOrgPlugin":
                case "CashFlowDesignate":
                case "RecordedCenterPlugin":
                case "AdjustExchangeRateList":
                case "TransPLProgramsList":
                case "PeriodCloseDetail":
                case "VoucherAmortScheme":
                case "AutoTransCreateVoucher":
                case "GLUtil":
                case "VoucherSummaryFormRpt":
                    flag = true;
                    break;
                default:
            }
        }
        return flag;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Edit opens are checked again only in an ID link query that ignores view permission: the
        // voucher permission service is asked about the current user, and on a no the form opens
        // in VIEW status instead of being cancelled.
        BillShowParameter param = (BillShowParameter) e.getParameter();
        // 新增（含复制）时校验账簿状态，修改时校验权限
        if (OperationStatus.ADDNEW == param.getStatus()) {
            List<Long> bookTypeList = GLUtil.getCustomFilterIds(this.getView(), "booktype.id");
            Long bookType = CollectionUtils.isNotEmpty(bookTypeList) ? bookTypeList.get(0) : null;
            param.setCustomParam("booktype", bookType);
            Object pkId = param.getPkId();
            // No pkId means a new voucher; a pkId with ADDNEW status means a copy of that voucher,
            // handled in the else branch.
            if (null == pkId) {
                // 新增凭证：仅当组织、账簿类型均为单选时，校验对应账簿是否已禁用
                List<Long> orgIdList = GLUtil.getCustomFilterIds(this.getView(), "org.id");
                // Id 0 counts as no choice, so a filter holding only 0, or more than one value,
                // skips the book check and lets the add go ahead.
                boolean isSelectSingleOrg = (null != orgIdList) && (orgIdList.size() == 1) && (0L != orgIdList.get(0));
                boolean isSelectSingleBookType = (null != bookTypeList) && (bookTypeList.size() == 1) && (0L != bookTypeList.get(0));

                if (!isSelectSingleOrg || !isSelectSingleBookType) {
                    return;
                }
                Long orgId = orgIdList.get(0);
                Long bookTypeId = bookTypeList.get(0);
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("org", "=", orgId);
                qfBuilder.add("bookstype", "=", bookTypeId);
                // The book is read from cache by organisation and book type; a missing book lets
                // the add go ahead, and only a disabled one cancels it with an error.
                DynamicObject accountBookDynObj = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "enable",
                        qfBuilder.toArray());
                if (null != accountBookDynObj && (!accountBookDynObj.getBoolean("enable"))) {
                    // 当前选择的组织和账簿类型的账簿已经禁用，不能新增凭证。
                    this.getView().showErrorNotification(ResManager.loadKDString("当前选择的组织和账簿类型的账簿已经禁用，不能新增凭证。", "VoucherList_6",
                                    "fi-gl-formplugin"));
                    e.setCancel(Boolean.TRUE);
                }
            } else {
                // 复制凭证：账簿已禁用或余额结转凭证不能复制
                String bookEnableField = String.join(".", "book", "enable");
                // Loads only book.enable and sourcetype of the source voucher; the copy is
                // cancelled if its book is disabled, or if BalanceCarryOverUtils marks it as a
                // carry-over voucher.
                DynamicObject voucherDynObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "gl_voucher",
                        String.join(",", bookEnableField, "sourcetype"));
                if (null != voucherDynObj && (!voucherDynObj.getBoolean(bookEnableField))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前选择凭证的账簿已经禁用，不能复制。", "VoucherList_7",
                                    "fi-gl-formplugin"));
                    e.setCancel(Boolean.TRUE);
                } else if (BalanceCarryOverUtils.isCarryOverVoucher(voucherDynObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。", "VoucherList_8",
                            "fi-gl-formplugin"));
                    e.setCancel(Boolean.TRUE);
                }

            }
        }else if (OperationStatus.EDIT == param.getStatus() && param.getPkId() != null &&
                isViewPermissionIgnoredIdLinkQuery()) {
            // 忽略查看权限的联查场景下，还需要进一步验证当前用户对该凭证的权限
            if (!((IVoucherPermissionService) GLServiceFactory.getService(IVoucherPermissionService.class)).checkPermission(
                    Long.parseLong(param.getPkId().toString()), ContextUtil.getUserId(), getEntityId(), "4715a0df000000ac")) {
                // 无权时切换到查看状态
                param.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * True only for a recognised calling source before the filter panel's first init has finished,
     * i.e. while isFirst is still blank; used to apply caller-supplied defaults exactly once.
     */
    private boolean isCustomAndInital() {
        if (!this.isMatchCondition()) {
            return false;
        }
        return !StringUtils.isNotBlank(this.getPageCache().get(IS_FIRST));
    }

    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Reversal, print settings and business-voucher tracing are exclusive item keys; the
        // checks after them run for every click.
        if ("tblreverse".equals(itemKey)) {
            this.voucherReverse();
        } else if ("printsetting".equals(itemKey)) {
            VoucherUtil.showPrintSetting(this.getView());
        } else if ("tracebizvoucher".equals(itemKey)) {
            this.showBizVoucherPage();
        }
        // The broken-number form opens only when VoucherNumCheckUtil's pre-check passes;
        // showVoucherBpForm forwards the page-cache entries orgBookTypePeriodList and
        // orgAndBooksForPointList, which this class never writes itself.
        if ("brokennumbercheck".equals(itemKey) &&
                new VoucherNumCheckUtil(this).beforeCheckBreakPoint()) {
            this.showVoucherBpForm();
        }
        // Invoice view needs exactly one selected voucher whose bill status is not A, as checked
        // by checkSelected, before the executor runs.
        if ("viewinvoice".equals(itemKey) && checkSelected(itemKey)) {
            ViewInvoiceExecutor.getINSTANCE().execute(getView());
        }

    }

    private void showVoucherBpForm() {
        // Opens the voucher-number list in a new main tab with a close callback keyed
        // adjustBreakPoint and tells it which form started the check.
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_vouchernoadjust_layout");
        parame.setFormId("gl_vouchernolist");
        parame.setCloseCallBack(new CloseCallBack(this, "adjustBreakPoint"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> map = new HashMap<>();
        map.put("check_broken_origin_form",
                "origin_form_vch_list");
        map.put("orgBookTypePeriodList", this.getPageCache().get("orgBookTypePeriodList"));
        map.put("orgAndBooksForPointList", this.getPageCache().get("orgAndBooksForPointList"));
        parame.setCustomParams(map);
        this.getView().showForm(parame);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache pageCache = getPageCache();
        // Stores the page id under a key built from that id, so a repeat call on the same page
        // returns early.
        String pageId = pageCache.getPageId();
        if(pageId.equals(pageCache.get("afterCreateNewData_flag" + pageId))){
            return;
        }else{
            pageCache.put("afterCreateNewData_flag" + pageId, pageId);
        }
    }

    /*
     * 校验当前用户是否有凭证断号的查询权限
     * */
    private boolean checkQueryPermission() {
        int permission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(Long.parseLong("0")), "gl", "gl_voucherbreakpoint", PermissonType.VIEW.getPermId());
        if (permission == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“凭证断号”的“查询”权限，请联系管理员。", "PeriodcloseHomePlugin_13", "fi-gl-formplugin"));
            return false;
        }
        return true;
    }

    /**
     *  联查业务凭证
     */
    private void showBizVoucherPage() {
        BillList billList = this.getControl("BillListAp");
        ListSelectedRowCollection listCol = billList.getSelectedRows();
        if (listCol.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要联查的数据。", "VoucherList_14",
                    "fi-gl-formplugin"));
            return;
        }

        // Selected vouchers are grouped by main organisation; if any organisation has the
        // business-voucher system parameter off, the whole trace is refused, else all voucher ids
        // go to TraceBizVoucherUtil. E.g. rows of org 1 (on) and org 2 (off) give a message and
        // nothing opens.
        Set<Long> glVoucherIds = new HashSet<>(100);
        Map<Long, Set<Long>> map = new HashMap<>();
        List<Long> orgList = new ArrayList<>();
        for (ListSelectedRow row : listCol) {
            Long orgId = row.getMainOrgId();
            Long id = (Long) row.getPrimaryKeyValue();
            Set<Long> voucherIds = map.computeIfAbsent(orgId, k -> new HashSet<>());
            voucherIds.add(id);
        }
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            if (GLUtil.getEnableBizVoucherBySysParam(entry.getKey())) {
                glVoucherIds.addAll(entry.getValue());
            } else {
                orgList.add(entry.getKey());
            }
        }
        if (!orgList.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("存在未打开事件库的组织，无法联查。", "VoucherList_15",
                    "fi-gl-formplugin"));
            return;
        }

        TraceBizVoucherUtil.showBizVoucherPage(this.getView(), glVoucherIds);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();

        String operateKey = source.getOperateKey();
        // Image review, archived-image view and bill-relation view need checkSelected to pass; it
        // shows its own tip when it fails.
        if (OPKEY_IMAGEREVIEW.equals(operateKey)
            || OPKEY_TRACEIMAGEVIEW.equals(operateKey) || OPKEY_VIEWBILLRELATION.equals(operateKey)) {
            if (!checkSelected(operateKey)) {
                args.setCancel(true);
            }
        }
 
        // 检查管理附件权限
        else if("manageattach".equalsIgnoreCase(operateKey)){
            // Manage attachments is cancelled silently on an empty selection or a missing
            // permission in the first row's organisation; more than one distinct voucher, or a
            // message from checkCurrVoucher, cancels it with a tip.
            BillList voucerList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                args.setCancel(true);
                return;
            }
            Set<Object> voucerIds = selectedRows.stream()
                    .map(x -> x.getPrimaryKeyValue())
                    .collect(Collectors.toSet());
            if(0 == PermissionServiceHelper.checkPermission(ContextUtil.getUserId(),
                    selectedRows.get(0).getMainOrgId(), "10", "gl", "gl_voucher", "1MG7VC679AW5")){
                args.setCancel(true);
                return;
            }
            if (voucerIds.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持单张凭证附件管理。", "VoucherList_9",
                        "fi-gl-formplugin"));
                args.setCancel(true);
                return;
            }
            String checkRes = this.checkCurrVoucher(selectedRows);
            if(StringUtils.isNotBlank(checkRes)){
                this.getView().showTipNotification(checkRes);
                args.setCancel(true);
            }
        }
        // Unaudit asks once about voucher relations; confirmCallBack runs unaudit again with
        // unaudit_confirm set to unaudit_confirm_yes, which skips this block.
        if("unaudit".equalsIgnoreCase(operateKey)) {
            BillList voucerList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
            if(selectedRows.isEmpty()) {
                args.setCancel(true);
                return;
            }
            String disableConfirm = source.getOption().getVariableValue("unaudit_confirm", "0");
            if(!disableConfirm.equals("unaudit_confirm_yes")){ //确认后不再弹出
                //仅未开启同步删除参数的组织的凭证需要提示协同关系
                Set<Object> voucerIds = new HashSet<>(10);
                // syndel is read once per organisation and kept in the map, with null counting as
                // false; only vouchers of organisations with syndel off are checked for
                // gl_voucher_relation rows that name them as the source voucher.
                Map<Long, Boolean> orgSystemParamSyndelMap = new HashMap<>(16);
                for(ListSelectedRow selectedRow : selectedRows) {
                    Boolean syndel = orgSystemParamSyndelMap.get(selectedRow.getMainOrgId());
                    if (syndel == null) {
                        syndel = (Boolean) GLUtil.getSystemParam("syndel", selectedRow.getMainOrgId());
                        if (syndel == null) {
                            syndel = false;
                        }
                        orgSystemParamSyndelMap.put(selectedRow.getMainOrgId(), syndel);
                    }

                    if (!syndel) {
                        voucerIds.add(selectedRow.getPrimaryKeyValue());
                    }
                }

                if(!voucerIds.isEmpty()) {
                    boolean exists = QueryServiceHelper.exists("gl_voucher_relation", new QFilter("srcvoucherid", "in", voucerIds).toArray());
                    if (exists) {
                        this.getView().showConfirm(ResManager.loadKDString("存在“凭证协同关系”，执行“反审核”操作"
                                + "会保留目标凭证，是否继续？", "VoucherEdit_79",
                                "fi-gl-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("callBackId_unaudit", this));
                        // The first unaudit run is cancelled while the dialog is open; going on is
                        // left to confirmCallBack.
                        args.setCancel(true);
                    }
                }
            }
            // Set whenever the block gets past the empty-selection check, telling the operation to
            // skip its own sync-delete prompt, as the inline note says.
            source.getOption().setVariableValue("unaudit_syndel_confirm_yes", "true"); //跳过同步删除参数的确认提示
        }
        // Print preview is told to compute the total page count.
        if (args.getSource() instanceof PrintPreview) {
            source.getOption().setVariableValue("calculateTotalPage", Boolean.TRUE.toString());
        }
        // Copy goes through VoucherUtil.copyLimit, which gets the event args and so can cancel the
        // copy.
        if (source instanceof Copy) {
            VoucherUtil.copyLimit(this.getView(), args);
        }

        // Up and down linking of synced vouchers runs for the current selection; the operation
        // itself is not cancelled here.
        if ("uplinkbill".equals(operateKey)) {
            this.linkBill(true);
        } else if ("downlinkbill".equals(operateKey)) {
            this.linkBill(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        // Only the attachment form's close is handled; a success notice is shown only when it
        // returns the string success.
        if ("manageattach_success".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null && "success".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VoucherList_26",
                        "fi-gl-formplugin"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the unaudit dialog runs unaudit again; the new option carries the flag
        // that skips the relation check in beforeDoOperation. Any other answer leaves the vouchers
        // as they are.
        if ("callBackId_unaudit".equals(callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("unaudit_confirm", "unaudit_confirm_yes");
            this.getView().invokeOperation("unaudit", option);
        }
    }

    @Override
    @SdkDeprecated
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String name = afterDoOperationEventArgs.getOperateKey();
        // After a reversal or blue write-off succeeds, its success pk ids are handed to
        // VoucherAgainst.openVoucher; nothing happens on an empty selection or failure.
        if ("voucheragainst".equals(name) || "bluewriteoff".equals(name)) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()) {
                List<Object> successPkIds = result.getSuccessPkIds();
                VoucherAgainst.openVoucher(this.getView(), successPkIds);
            }
        } else if ("manageattach".equalsIgnoreCase(name)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Once manageattach succeeds, after the checks in beforeDoOperation, a modal
            // gl_manageattach form opens for the first selected voucher; its details go as JSON
            // under params, and the close callback manageattach_success leads to the notice in
            // closedCallBack.
            BillList voucerList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
            if(selectedRows.isEmpty()) {
                return;
            }
            FormShowParameter manageAttachForm = new FormShowParameter();
            Map<String, Object> manageAttachParam = new HashMap<>(8);
            manageAttachParam.put("formId", "gl_voucher");
            manageAttachParam.put("voucherId", selectedRows.get(0).getPrimaryKeyValue());
            manageAttachParam.put("attachKey", "attachmentpanel");
            manageAttachParam.put("billStatus", selectedRows.get(0).getBillStatus());
            manageAttachParam.put("org", selectedRows.get(0).getMainOrgId());
            manageAttachParam.put("billNumber", selectedRows.get(0).getBillNo());
            manageAttachForm.setFormId("gl_manageattach");
            manageAttachForm.getOpenStyle().setShowType(ShowType.Modal);
            manageAttachForm
                    .setCustomParam("params", SerializationUtils.toJsonString(manageAttachParam));
            CloseCallBack callBack =  new CloseCallBack(this, "manageattach_success");
            manageAttachForm.setCloseCallBack(callBack);
            this.getView().showForm(manageAttachForm);
        } else if (ITEMKEY_SHOWELECRECEIPT.equals(name)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The receipt view checks the selection again and, if it passes, shows the receipts of
            // the first selected voucher, whose key is cast to Long.
            if (checkSelected(name)) {
                BillList voucerList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
                Long vchId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                new VoucherElecreceiptView(getView()).showElecReceipt(vchId);
            }
        }
    }

    /**
     * 反冲凭证按钮事件
     */
    private void voucherReverse() {
        // Only the first selected row is reversed; any other selected rows are ignored.
        BillList billList = this.getControl("BillListAp");
        ListSelectedRowCollection listCol = billList.getSelectedRows();
        if (listCol.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("需选择一行。", "VoucherList_2",
                    "fi-gl-formplugin"));
            return;
        }
        Long selectID = (Long) listCol.get(0).getPrimaryKeyValue();
        // 验证凭证必须为已审核
        QFilter f1 = new QFilter("id", "=", selectID);
        QFilter f2 = new QFilter("billstatus", "=", "C");
        // The voucher must exist with billstatus C; otherwise a message is shown and no form
        // opens.
        DynamicObject o = ORM.create().queryOne("gl_voucher", "id,period,book", new QFilter[]{f1, f2});
        if (o == null) {
            this.getView().showMessage(ResManager.loadKDString("记账凭证才允许冲销。", "VoucherList_3",
                    "fi-gl-formplugin"));
            return;
        }
        // Opens a new gl_voucher form with status value 0 and the source id plus isreverse=true as
        // custom params, in a new main tab by way of showForm.
        BillShowParameter sp = new BillShowParameter();
        sp.setBillStatusValue(0);
        sp.setCaption(ResManager.loadKDString("凭证-冲销", "VoucherList_4", "fi-gl-formplugin"));
        sp.getCustomParams().put("id", selectID);
        // isreverse当前参数表示是否是反冲
        sp.getCustomParams().put("isreverse", true);
        this.showForm(sp);
    }

    /**
     * Sets the form id and new-tab style for voucher forms opened by this class; the caller fills
     * in everything else.
     */
    private void showForm(FormShowParameter param) {
        param.setFormId("gl_voucher");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 递归遍历嵌套过滤条件，标记账簿类型、会计期间、组织过滤，并收集记账日期过滤条件
     */
    private void handlFilter(List<QFilter> dateFilters, List<QFilter.QFilterNest> nests) {
        if (nests == null) {
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter f = nest.getFilter();
            String property = f.getProperty();
            if (null != property) {
                if (property.startsWith("booktype")) {
                    hasBookstype = true;
                } else if (property.startsWith("period")) {
                    hasPeriod = true;
                } else if (property.startsWith("org")) {
                    hasOrg = true;
                } else if ("bookeddate".equals(f.getProperty())) {
                    dateFilters.add(new QFilter("bookeddate", f.getCP(), f.getValue()));
                }
            }
            List<QFilter.QFilterNest> nests2 = f.getNests(false);
            if (nests2 != null && !nests2.isEmpty()) {
                this.handlFilter(dateFilters, nests2);
            }
        }
    }

    /**
     * Two paths: a recognised caller, before any user search or row filter, replaces all filters
     * with its serialized filter; otherwise the current filters plus the main-org filter go
     * through VoucherFilterEnhanceService with DefaultBookFilterEnhancer, and the result replaces
     * the list filters.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        // isSetFilter stays null until the user searches or filters rows, so the caller's filter
        // applies only to loads before that.
        if (this.isMatchCondition() && this.getPageCache().get("isSetFilter") == null) {
            String filterStr = (String) paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                // Clearing first leaves the caller's filter as the only condition; the enhancer is
                // not run on this path.
                qFilters.clear();
                LOG.info("VoucherList_reset filter on forward page={}", filter);
                qFilters.add(filter);
            }
        } else {
            // A copy is made so that the main-org filter, kept outside qFilters, is included in
            // what the enhancer sees.
            List<QFilter> filters = new ArrayList<>(qFilters);
            if (e.getMainOrgQFilter() != null) {
                /*
                 * 主组织过滤条件不在集合 qFilters 中，需要单独加入
                 */
                filters.add(e.getMainOrgQFilter());
            }
            VoucherFilterEnhanceService enhancer = VoucherFilterEnhanceService.Builder.commonBuilder().addEnhancer(
                    new DefaultBookFilterEnhancer(this, (BillList) e.getSource())).build();
            VoucherEnhancedFilters enhancedFilters = enhancer.enhancFilters(filters.toArray(new QFilter[0]));

            e.getQFilters().clear();
            e.getQFilters().addAll(enhancedFilters.getFilters());
            LOG.info("VoucherList_preset filter = {}", qFilters);
        }
    }

    private Set<Long> getPeriodIdSet(List<QFilter> dateFilters) {
        List<QFilter> periodDateFilterList = VoucherQueryUtils.transFilterList(dateFilters,
                x -> new QFilter(x.getCP().startsWith(">") ? "enddate" : "begindate", x.getCP(), x.getValue()));
        return QueryServiceHelper.queryPrimaryKeys("bd_period",
                        periodDateFilterList.toArray(new QFilter[0]), null, -1).stream()
                .map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
    }

    /**
     * Finds the voucher id and entry id of the clicked row by matching row keys in the current
     * selection; returns {0,0} when the clicked row is not among the selected rows, which the
     * caller treats as failure.
     */
    private long[] processId(HyperLinkClickArgs args) {
        long id = 0L;
        long entryId = 0L;
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList list = (BillList) hyperEvt.getSource();
        int rowIndex = args.getRowIndex();
        ListSelectedRowCollection col = list.getSelectedRows();
        for (ListSelectedRow r : col) {
            if (r.getRowKey() == rowIndex) {
                id = (Long) r.getPrimaryKeyValue();
                entryId = (Long) r.getEntryPrimaryKeyValue();
                break;
            }
        }

        return new long[]{id, entryId};
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        String fieldName = hyperEvt.getFieldName();
        switch (fieldName) {
            // Account-number link: cancels the default open, loads the whole voucher to find the
            // clicked entry's account, currency and account table, then opens the ledger; if no
            // entry matches, zeros are passed.
            case "account_number":
                long[] ids = this.processId(args);

                if (ids[0] != 0L && ids[1] != 0L) {
                    args.setCancel(true);
                    DynamicObject voucher = BusinessDataServiceHelper.loadSingle(ids[0], "gl_voucher");
                    DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
                    long acctId = 0L;
                    long curId = 0L;
                    long accountTableId = 0L;
                    for (DynamicObject obj : entries) {
                        if (obj.getLong("id") == ids[1]) {
                            acctId = obj.getLong("account_id");
                            curId = obj.getLong("currency_id");

                            DynamicObject account = obj.getDynamicObject("account");
                            accountTableId = account.getLong("accounttable_id");
                            break;
                        }
                    }
                    VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("联查失败，请联系管理员。", "VoucherList_5",
                                    "fi-gl-formplugin"));
                }
                break;
            // Assist-group link: same lookup, plus the entry's assist group and quantity, which go
            // to the subsidiary-ledger view.
            case "assgrp":
                ids = this.processId(args);
                if (ids[0] != 0L && ids[1] != 0L) {
                    args.setCancel(true);
                    DynamicObject voucher = BusinessDataServiceHelper.loadSingle(ids[0], "gl_voucher");
                    DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
                    DynamicObject assgrp = null;
                    BigDecimal qty = null;
                    long acctId = 0L;
                    long curId = 0L;
                    long accountTableId = 0L;
                    for (DynamicObject obj : entries) {
                        if (obj.getLong("id") == ids[1]) {
                            acctId = obj.getLong("account_id");
                            curId = obj.getLong("currency_id");
                            assgrp = obj.getDynamicObject("assgrp");
                            qty = obj.getBigDecimal("quantity");

                            DynamicObject account = obj.getDynamicObject("account");
                            accountTableId = account.getLong("accounttable_id");
                            break;
                        }
                    }
                    VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, qty, this.getView(), accountTableId);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("联查失败，请联系管理员。", "VoucherList_5",
                                    "fi-gl-formplugin"));
                }
            default:
        }
    }

    /**
     * Returns an empty string when attachments may be changed, else the message to show. Checks
     * run in order: status must be C, then the organisation's addattachtovoucher parameter must be
     * on, then the voucher must not be archived.
     */
    private String checkCurrVoucher(ListSelectedRowCollection selectedRows) {
        if(!"C".equalsIgnoreCase(selectedRows.get(0).getBillStatus())){
            return ResManager.loadKDString("仅支持审核后的凭证进行附件上传。", "VoucherList_11",
                    "fi-gl-formplugin");
        }
        if(!SystemParamHelper.getBooleanParam(CHECK_PERMISSION, selectedRows.get(0).getMainOrgId(), false)){
            return ResManager.loadKDString("当前组织未勾选‘已审核凭证允许补充附件’参数，请检查参数配置。", "VoucherList_13",
                    "fi-gl-formplugin");
        } else {
            String voucherId = String.valueOf(selectedRows.get(0).getPrimaryKeyValue());
            if (checkFiling(Long.parseLong(voucherId))) {
                return ResManager.loadKDString("当前凭证已归档，不允许变更附件信息。", "VoucherList_12",
                        "fi-gl-formplugin");
            } else {
                return "";
            }
        }
    }

    /**
     * 凭证是否已归档
     */
    private boolean checkFiling(long id) {
        // A voucher counts as archived when aef_acelre has a row with its id as billid and type
        // "1".
        QFilter fvchId = new QFilter("billid", "=", id);
        QFilter fstatus = new QFilter("type ", "=", "1");
        return QueryServiceHelper.exists("aef_acelre", new QFilter[]{fvchId, fstatus});
    }

    @Override
    public void afterBindData(EventObject e) {
        // After each bind, page-number paging is enabled again on the list control and the
        // multi-tenant buttons are shown or hidden; super is not called.
        this.getView().updateControlMetadata("billlistap", ENABLE_FLIP_META);
        this.setMulTenantVisitable();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        // With enhanced ordering on, every column except billno loses its sort flag.
        if(VoucherOrderbyEnhancer.isEnhanceOrderEnable()){
            args.getListColumns().stream().filter(column -> !column.getListFieldKey().equals("billno"))
                .forEach(column -> column.setColumnOrder(false));
        }

        // The accountingtype column is kept only if a budget book exists for the filtered
        // organisations and book types and is removed otherwise; when kept, its caption is blanked
        // except in listFieldsControl calls. Nothing changes without an operation context.
        IListColumn accountingTypeColumn = args.getListColumn("accountingtype");
        if (!Objects.isNull(accountingTypeColumn) && !Objects.isNull(OperationContext.get())){
            List<Long> orgIds = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), "org");
            List<Long> bookTypeIds = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), "booktype");

            boolean budgetBook = AccSysUtil.existsBudgetBook(orgIds, bookTypeIds);
            /* 1、过滤条件存在预算账簿，展示预算核算类型列
               2、当过滤条件还没有填写时候，显示名称设为空，防止父类方法重写显示名称  */
            if (!budgetBook) {
                accountingTypeColumn.setVisible(0);
                args.getListColumns().remove(accountingTypeColumn);
            } else if (!"listFieldsControl".equals(OperationContext.get().getOpMethod())) {
                accountingTypeColumn.setCaption(new LocaleString(""));
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // Custom compare types are removed from the bookeddate column.
        if ("bookeddate".equals(args.getListFieldKey())) {
            args.getListColumnCompareTypes()
                    .removeIf(type -> CustomCompare.isCustomCompare(type.getId()));
        }

        // billno loses the compare types in REMOVE_COLUMN_COMPARE_TYPES when the limit parameter
        // is on.
        if ("billno".equals(args.getListFieldKey())
                && BillParamService.isEnableLimitComPareType()) {
            BusinessLimitService.removeColumnCompareType(args.getListColumnCompareTypes(),
                    REMOVE_COLUMN_COMPARE_TYPES);
        }
    }

    /**
     * Shared gate for single-voucher views, returning false after a tip. Distinct primary keys are
     * counted, so several rows of one voucher count as one; e.g. keys {10,10,10} pass.
     */
    boolean checkSelected(String key) {
        BillList voucerList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
        Set<Object> voucerIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());

        String viewInvoiceMsg = ResManager.loadKDString("发票", "VoucherList_19", "fi-gl-formplugin");
        String imageReviewMsg = ResManager.loadKDString("影像", "VoucherList_20", "fi-gl-formplugin");
        String showElecReceiptMsg = ResManager.loadKDString("回单", "VoucherList_21", "fi-gl-formplugin");
        if (voucerIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "VoucherList_18",
                    "fi-gl-formplugin"));
            return false;
        }
        // The tip names the feature by key; an unlisted key gives an empty name.
        if (voucerIds.size() != 1) {
            String msg = "";
            if (ITEMKEY_VIEWINVOICE.equals(key)) {
                msg = viewInvoiceMsg;
            } else if (OPKEY_IMAGEREVIEW.equals(key)) {
                msg = imageReviewMsg;
            } else if (ITEMKEY_SHOWELECRECEIPT.equals(key)) {
                msg = showElecReceiptMsg;
            } else if (OPKEY_TRACEIMAGEVIEW.equals(key)) {
                msg = ResManager.loadKDString("归档影像", "VoucherList_22", "fi-gl-formplugin");
            } else if (OPKEY_VIEWBILLRELATION.equals(key)) {
                msg = ResManager.loadKDString("单据关系图", "VoucherList_25", "fi-gl-formplugin");
            }
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("仅支持单张凭证查看“%1$s”。", "VoucherList_17",
                            "fi-gl-formplugin"), msg));
            return false;
        }
        // The archived-image view needs an aef_acelre record for this voucher with billtype
        // gl_voucher and type "1".
        if (OPKEY_TRACEIMAGEVIEW.equals(key)) {
            Long vouchId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            List<QFilter> qFilters = new ArrayList<>(3);
            qFilters.add(new QFilter("billid", "=", vouchId));
            qFilters.add(new QFilter("billtype.number", "=", "gl_voucher"));
            qFilters.add(new QFilter("type", "=", "1"));
            boolean exsitImage = QueryServiceHelper.exists("aef_acelre", qFilters.toArray(new QFilter[0]));
            if (!exsitImage) {
                this.getView().showTipNotification(ResManager.loadKDString("凭证暂未归档，无法查看归档影像。", "VoucherList_23",
                        "fi-gl-formplugin"));
                return false;
            }
        } else if (ITEMKEY_VIEWINVOICE.equals(key) || ITEMKEY_SHOWELECRECEIPT.equals(key)) {
            // Invoice and receipt views refuse vouchers whose bill status is A.
            String billStatus = selectedRows.get(0).getBillStatus();
            if ("A".equals(billStatus)) {
                String msg = "";
                if (ITEMKEY_VIEWINVOICE.equals(key)) {
                    msg = viewInvoiceMsg;
                } else {
                    msg = showElecReceiptMsg;
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("暂存凭证不支持查看“%1$s”。",
                        "VoucherList_24", "fi-gl-formplugin"), msg));
                return false;
            }
        } else if (OPKEY_IMAGEREVIEW.equals(key)) {
            // Image review depends on a bill parameter (default submit) and on the voucher's
            // status, ischeck and ispost, as judged by VoucherUtils.imageReviewIsEnable; the tip
            // names the status.
            String enableParam = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.ImageReviewDemarcationPoint", "submit");
            String billStatus = selectedRows.get(0).getBillStatus();
            Long vouchId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject selectedVchDyn = QueryServiceHelper.queryOne("gl_voucher", "ischeck,ispost", new QFilter[]{new QFilter("id", "=", vouchId)});
            String checkStatus = selectedVchDyn.getString("ischeck");
            boolean isPost = selectedVchDyn.getBoolean("ispost");
            boolean imageIsEnable = VoucherUtils.imageReviewIsEnable(enableParam, billStatus, checkStatus, isPost);
            if (!imageIsEnable) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”凭证不支持查看“%2$s”。", "VoucherList_30",
                        "fi-gl-formplugin"), VoucherUtils.getVchStatusDesc(billStatus), imageReviewMsg));
                return false;
            }
        }
        return true;
    }

    private void setShortCuts(){
        // Sends the client a setShortCuts action that listens for keyUp of alt+shift+m;
        // customEvent handles the shortCuts event that follows.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "alt+shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e){
        // Only the Alt+Shift+M payload is handled; it opens a fixed fa_billparam record as a modal
        // form, and other keys are ignored.
        if( e.getEventName().equalsIgnoreCase("shortCuts")){
            String key = e.getEventArgs();
            switch(key){
                case "[18,16,77]": // Alt+Shift+M
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setFormId("fa_billparam");
                    formShowParameter.setPkId(2129863589010703360L);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(formShowParameter);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 忽略查看权限的联查场景下，为查看操作标记已有权限
     */
    @Override
    public void initOperateOption(InitOperateOptionEventArgs e) {
        super.initOperateOption(e);
        Object source = e.getSource();
        if (source instanceof View) {
            // ishasright marks the View operation as allowed in ID link queries opened with
            // IgnoreViewPermission; beforeShowBill still moves edit opens without permission to
            // view.
            if (isViewPermissionIgnoredIdLinkQuery()) {
                OperateOption option = ((View) source).getOption();
                option.setVariableValue("ishasright", "true");
            }
        }
    }

    /**
     * 获取当前列表的实体标识
     */
    String getEntityId() {
        return ((IListView) this.getView()).getListModel().getEntityId();
    }

    /**
     * 判断是否忽略查看权限且为根据凭证ID的联查
     */
    boolean isViewPermissionIgnoredIdLinkQuery() {
        return isViewPermissionIgnored() && isIdLinkQuery();
    }

    /**
     * 根据自定义参数 IgnoreViewPermission，判断是否忽略查看权限
     */
    boolean isViewPermissionIgnored() {
        // A missing parameter gives null, which Boolean.parseBoolean reads as false; only a
        // case-insensitive "true" turns it on.
        String param = (String) this.getView().getFormShowParameter().getCustomParam("IgnoreViewPermission");
        return Boolean.parseBoolean(param);
    }

    /**
     * 是否为根据凭证ID的联查
     */
    boolean isIdLinkQuery() {
        return CollectionUtils.isNotEmpty(getLinkQueryPkIdCollection());
    }

    LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        // Primary keys that a link query passed into the filter container; non-empty means the
        // list was opened to show chosen vouchers.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        return filterContainer.getLinkQueryPkIdCollection();
    }

    void setMulTenantVisitable() {
        IFormView view = this.getView();
        // Link buttons appear only with multi-tenancy on; audit, check, post and their reverses
        // are then shown only for the main tenant or when the sub-tenant parameter allows.
        boolean openMulTenant = MulTenantUtil.isOpenMulTenant();
        view.setVisible(openMulTenant, "uplinkbill", "downlinkbill");

        if (openMulTenant) {
            boolean showButton = MulTenantUtil.isMainTenant()
                    || BillParamService.isShowSubTenantVoucherOpButton();
            view.setVisible(showButton, "tblaudit", "tblunaudit",
                    "tblcheck", "tbluncheck",
                    "tblpost", "tblantipost");
        }
    }

    void linkBill(boolean upLink) {
        BillList voucherList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = voucherList.getSelectedRows();
        // Distinct selected voucher ids, with keys cast to Long, are handed to
        // IVoucherSynRelationService, which opens related vouchers upward or downward.
        Set<Long> voucherIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
        IVoucherSynRelationService service = GLServiceFactory.getService(IVoucherSynRelationService.class);
        service.linkVoucher(this.getView(), voucherIds, upLink);
    }


    /**
     * Enhancer used by setFilter: unless the list is an ID link query that ignores view
     * permission, it adds missing organisation and book-type limits and records them as values.
     * Values already there are left untouched.
     */
    static class DefaultBookFilterEnhancer implements IVoucherFilterEnhancer {

        /**
         * The plugin is kept for its permission checks and the list for its entity type.
         */
        private final VoucherList listPlugin;
        private final BillList billList;

        DefaultBookFilterEnhancer(VoucherList listPlugin, BillList billList) {
            this.listPlugin = listPlugin;
            this.billList = billList;
        }

        @Override
        public void enhance(VoucherEnhancedFilters enhancedFilters) {
            if (!listPlugin.isViewPermissionIgnoredIdLinkQuery()) {
                List<Long> orgIds;
                // With no ORG value, every accounting organisation the user may view for the
                // list's entity is added as an in filter; the book-type limit then uses those ids.
                VoucherFilterValue<?> filterValue = (VoucherFilterValue<?>) enhancedFilters.getValues().get(VoucherFilterProp.ORG);
                if (filterValue == null) {
                    orgIds = AccSysUtil.getAcctOrgPkList(billList.getEntityType().getName(), false, PermissonType.VIEW);
                    QFilter f = new QFilter("org", "in", orgIds);
                    enhancedFilters.getFilters().add(f);
                    enhancedFilters.getValues().put(VoucherFilterProp.ORG, new VoucherFilterValue(orgIds));
                } else {
                    orgIds = ((VoucherFilterValue<List<Long>>) filterValue).getValue();
                }
                filterValue = (VoucherFilterValue<?>) enhancedFilters.getValues().get(VoucherFilterProp.BOOK_TYPE);
                if (filterValue == null) {
                    // 账簿类型过滤条件
                    List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(orgIds);
                    enhancedFilters.getFilters().add(new QFilter("booktype", "in", bookTypeIds));
                    enhancedFilters.getValues().put(VoucherFilterProp.BOOK_TYPE, new VoucherFilterValue(bookTypeIds));
                }
            }
        }

    }
}
