/*
 * Runs the report form for cash flow opening (initialization) amounts of one accounting org and
 * book type. It fills the filter panel with org, book type and common-assist dimension choices,
 * checks each query against the matching account book, and offers toolbar actions to add, edit,
 * delete, import, export, and end or reverse initialization. init stores the chosen org id, book
 * type id and a comma-joined list of common-assist value sources in the page cache, and most later
 * methods read them back, so init must run first. On a query, verifyQuery rewrites the filter to
 * the found book, setBookInfo sets the period and toggles buttons, beforeQuery adds currency
 * parameters, and processRowData hands rows to CashFlowFormRpt. Deletes set a flag column on
 * t_gl_initcashflow with direct SQL after the user confirms.
 */
package kd.fi.gl.report.init;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.cashflow.CashFlowInitExecutor;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.InitCashFlow;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.report.CashFlowFormRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FormExportUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Implements both F7 listener interfaces so one instance handles the endinitperiod picker and the
 * picker inside the filter container; registerListener attaches it to both controls.
 */
public class InitCashFlowItemFormRpt extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

    /**
     * Decides per org, book type and end-init period whether original-currency amounts are in use;
     * that state drives the currency combo's visibility, the edit dialog height and the extra
     * export columns.
     */
    private ICashFlowOriginalCurrencyService cashFlowOriginalCurrencyService =
            GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);

    /**
     * Starting size for the export header, field-key and row lists, which grow past this when
     * there are many dimension groups.
     */
    private static final int INIT_CAPACITY = 32;
    /**
     * Data entity behind this report; used as the import template binding, the import target and
     * the source that export loads from.
     */
    private static final String entityName = "gl_initcashflow";

    /**
     * Page-cache keys holding the resolved book type and org ids as decimal strings, with "0" when
     * none could be resolved.
     */
    private static final String PC_BOOKTYPE = "pc_booktype";
    private static final String PC_ORG = "pc_orglist";
    private static final String ENTITY_BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";

    private static final String KEY_NEW = "new";
    private static final String KEY_EDIT = "edit";
    private static final String KEY_DELETE = "delete";
    private static final String KEY_EXPORT_EXCEL_BY_TEMPLATE = "exportexcelbytemplate";
    private static final String KEY_BATCH_INIT = "batchinit";
    private static final String KEY_BATCH_RESERVE_INIT = "batchreserveinit";
    private static final String DELETEALL = "deleteall";
    private static final String KEY_ENDINIT_PEIROD_ID = "endinitperiod_id";
    private static final String KEY_CURRENCY_FILTER = "currency";
    /**
     * Page-cache key for the comma-joined value-source entity ids of the common assists; position
     * i-1 in that list belongs to filter field comassist{i}.
     */
    private static final String comassist_cahe = "comassist_cahe";

    /**
     * Report cache where pageId+COUNT is reset to "0" before each validated query and before a
     * plain export.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);

    public static final String COUNT = "count";

    public static final Log logger = LogFactory.getLog(InitCashFlowItemFormRpt.class);

    /**
     * Set to true when ending initialization fails with a netIncreaseImbalance variable;
     * beforeQuery passes it as outputflagvalue on every later query.
     */
    private boolean outPutFlagValue = false;

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        // Lets the base class prepare the filter columns before they are narrowed to single-select
        // and given org, book type and dimension choices.
        super.filterContainerInit(contInitEvent, queryParam);
        init(contInitEvent.getCommonFilterColumns());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Org pickers list only accounting orgs the user may view for this entity.
        if (!fieldName.isEmpty() && fieldName.startsWith("org.")) {
            List<Long> orgPkList = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", orgPkList));
        } else if (fieldName.startsWith("comassist")) {
            // Keeps the prefix plus exactly one following character, so "comassist2.id" gives
            // "comassist2" and index 2, which reads position 1 of the cached value-source list.
            String comassistKey = fieldName.substring(0, "comassist".length() + 1);
            int index = Integer.parseInt(comassistKey.replace("comassist", ""));
            // The dimension's picker is repointed to the value-source entity cached by init for
            // that position.
            String source = getComassist().get(index - 1);
            args.setRefEntityId(source);
            // Data-permission filters for the cached org come first and the event's existing
            // filters are appended after them, then the combined list replaces the event's
            // filters.
            List<QFilter> comAssistPermF =
                getComAssistPermF(getValFromPageCache(PC_ORG), comassistKey);
            comAssistPermF.addAll(args.getQfilters());
            args.setQfilters(comAssistPermF);
        }
    }

    private void init(List<FilterColumn> filters) {
        // Drops the previous dimension list so it is rebuilt for the org and book type resolved in
        // this pass.
        this.getPageCache().remove(comassist_cahe);
        // Both ids come from the filter values saved in the filter container and are null when
        // nothing was saved or the value is blank.
        Long customFilterOrgId = getCustomFilterId("org.id");
        Long customFilterBookTypeId = getCustomFilterId("booktype.id");
        // Counts dimension columns kept so far; the nth kept comassist column is bound to the nth
        // balanced common assist.
        int i = 0;
        List<CommonAssist> comassistList = new ArrayList<>(2);
        Iterator<FilterColumn> iterator = filters.iterator();
        while (iterator.hasNext()) {
            CommonFilterColumn commFilter = (CommonFilterColumn) iterator.next();
            String fieldName = commFilter.getFieldName();
            // Every common filter becomes single-select, because later code reads only the first
            // value of each field.
            commFilter.setMulti(false);
            if ("org".equals(fieldName)) {
                // Combo lists the accounting orgs the user may view, with the saved org passed in
                // as the one to include.
                List<ComboItem> comboList = AccSysUtil.getAcctOrgComboItem("gl_initcashflowitem",
                        false, PermissonType.VIEW, Collections.singletonList(customFilterOrgId));
                commFilter.setComboItems(comboList);
                // A default is picked only when no org was saved: the system default org if it is
                // in the combo, else a helper's choice from the combo's orgs; a non-empty
                // imicdimension_bos_org show parameter then overrides either.
                if (customFilterOrgId == null) {
                    Set<Long> orgSet = AccSysUtil.getAllOrgIdByComboItems(comboList);
                    long defaultOrgId = AccSysUtil.getDefaultOrgId(getView().getEntityId(), false,
                            PermissonType.VIEW);
                    if (orgSet.contains(defaultOrgId)) {
                        customFilterOrgId = defaultOrgId;
                    } else {
                        customFilterOrgId = GlFormUtil.getDefaultAcctOrg(new ArrayList<>(orgSet));
                    }
                    FormShowParameter showParameter = this.getView().getFormShowParameter();
                    String orgId = (String) showParameter.getCustomParam("imicdimension_bos_org");
                    if (StringUtils.isNotEmpty(orgId)) {
                        customFilterOrgId = Long.parseLong(orgId);
                    }
                    if (customFilterOrgId != null) {
                        commFilter.setDefaultValue(customFilterOrgId.toString());
                    }
                }
                // Caches 0 when no org could be resolved, which getValFromPageCache also returns
                // for a missing key.
                cacheCustomFilterValue(PC_ORG, (customFilterOrgId != null ? customFilterOrgId : 0));
            } else if ("booktype".equals(fieldName)) {
                // Book types depend on the org resolved above, so this needs the org column to
                // come before the book type column in the filter list.
                List<ComboItem> bookTypeCombos =
                        AccSysUtil.getBookTypeComboByOrg((customFilterOrgId == null ? 0 : customFilterOrgId));
                commFilter.setComboItems(bookTypeCombos);
                // Defaults to the first book type offered; stays 0 when the org has none.
                long bookTypeId = 0L;
                if (bookTypeCombos.size() > 0) {
                    bookTypeId = Long.parseLong(bookTypeCombos.get(0).getValue());
                    commFilter.setDefaultValue(String.valueOf(bookTypeId));
                }
                List<Long> bkIds =
                        bookTypeCombos.stream().map(x -> Long.valueOf(x.getValue())).collect(Collectors.toList());
                // Keeps the saved book type only if it is still offered for this org; for example
                // saved 5 with choices [3, 7] caches 3.
                cacheCustomFilterValue(PC_BOOKTYPE, ((Objects.nonNull(customFilterBookTypeId) && bkIds.contains(customFilterBookTypeId)) ? customFilterBookTypeId : bookTypeId));
            } else if (fieldName.startsWith("comassist")) {
                // Balanced common assists are loaded once, on the first dimension column, and only
                // when a book type was cached and an org is known.
                if (CollectionUtils.isEmpty(comassistList) && this.getPageCache().get(PC_BOOKTYPE) != null
                        && customFilterOrgId != null) {

                    ComAssistTable.get(customFilterOrgId, Long.valueOf(Long.parseLong(this.getPageCache().get(PC_BOOKTYPE)))).ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists()
                            .forEach(commonAssist1 -> {
                        if (commonAssist1.isBalanced) {
                            comassistList.add(commonAssist1);
                        }
                    }));
                }
                // Surplus dimension columns are removed; with two balanced assists and three
                // comassist columns, the third is dropped. The explicit iterator makes this
                // removal legal during the loop.
                if
                (comassistList.size() < i + 1) {
                    iterator.remove();
                    continue;
                }
                // Uses i, not the column's own suffix, so columns are filled in the order the
                // balanced assists were returned.
                CommonAssist commonAssist = comassistList.get(i);
                if (DebugTrace.enable()) {
                    logger.info("InitCashFlowItemFormRpt init comassistList : " + comassistList.toString());
                }
                String entity = commonAssist.getValueSource();
                commFilter.setEntityType(MetadataServiceHelper.getDataEntityType(entity));
                commFilter.setEntityField(true);
                commFilter.setEntryEntity(entity);
                // Always-true starting filter so the permission conditions and the group condition
                // can be and-ed onto it.
                QFilter filter = new QFilter("1", "=", "1", true);
                List<QFilter> comAssistPermF =
                        getComAssistPermF((customFilterOrgId != null ? customFilterOrgId : 0L),
                                commonAssist.key);
                comAssistPermF.forEach(e -> filter.and(e));
                // For value source type "2" the choices are further limited to the assist's own
                // group.
                if ("2".equals(commonAssist.valueSourceType)) {
                    filter.and(new QFilter("group", "=", commonAssist.getAssistType()));
                }
                if (DebugTrace.enable()) {
                    logger.info("InitCashFlowItemFormRpt init comassist filter : " + filter.toString());
                }
                // Dimension values are read eagerly here so the filter shows them as a fixed combo
                // rather than a picker.
                DynamicObjectCollection basedata =
                        QueryServiceHelper.query(entity,
                                "id,name,number", filter.toArray(), null);
                // Each combo item shows the record's name and carries its id as the value.
                List<ComboItem> items = basedata.parallelStream()
                        .map(x -> new ComboItem(new LocaleString(x.getString("name")), x.getString("id")))
                        .collect(Collectors.toList());
                commFilter.setComboItems(items);
                // Caption is resolved from the org, cached book type and entity rather than from
                // the column's own name.
                commFilter.setCaption(
                        new LocaleString(
                                CommonAssistUtil.getComAssistEntityName((customFilterOrgId != null ? customFilterOrgId : 0L),
                                        Long.parseLong(this.getPageCache().get(PC_BOOKTYPE)), entity)));
                // Only kept columns advance the counter, keeping the binding between columns and
                // assists dense.
                i++;
            }
        }
        // Parses the cached book type, so at least one pass must have cached PC_BOOKTYPE, which
        // the booktype column does.
        List<String> comAssistValSource = CommonAssistUtil.getComAssistValSource((customFilterOrgId != null ? customFilterOrgId : 0L),
                Long.parseLong(this.getPageCache().get(PC_BOOKTYPE)));
        // When there are no value sources the key stays removed and getComassist returns an empty
        // list.
        if (!CollectionUtils.isEmpty(comAssistValSource)) {
            this.getPageCache().put(comassist_cahe, StringUtils.join(comAssistValSource.toArray(), ","));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customFils = filterValues.get("customfilter");
        if (customFils == null) {
            return;
        }
        // Stays 0 when the submitted filter has no booktype.id entry, and that 0 is still written
        // to the query filter below.
        long bkId = 0L;
        for (Map<String, List<Object>> map : customFils) {
            String fieldName = (String) map.get("FieldName").get(0);
            if (!"booktype.id".equals(fieldName)) {
                continue;
            }
            // The submitted book type is replaced by the cached one, so a search always uses the
            // book type resolved by init; 0 is sent as an empty string.
            List<Object> val = map.get("Value");
            val.clear();
            bkId = getValFromPageCache(PC_BOOKTYPE);
            val.add(bkId == 0 ? "" : String.valueOf(bkId));
            break;
        }
        // Also updates the live query filter so the next query reads the same book type the filter
        // panel now shows.
        FilterInfo filter = this.getQueryParam().getFilter();
        FilterItemInfo filterItem = filter.getFilterItem("booktype.id");
        if (Objects.nonNull(filterItem)) {
            filterItem.setValue(bkId);
        }

    }

    /**
     * Stored as a decimal string so getValFromPageCache can parse it back with Long.parseLong.
     */
    private void cacheCustomFilterValue(String key, long value) {
        this.getPageCache().put(key, String.valueOf(value));
    }

    /**
     * Returns 0 for a missing entry or for any key other than PC_BOOKTYPE and PC_ORG.
     */
    private long getValFromPageCache(String key) {
        switch (key) {
            case PC_BOOKTYPE:
                String booksTypeStr = this.getPageCache().get(PC_BOOKTYPE);
                return booksTypeStr == null ? 0 : Long.parseLong(booksTypeStr);
            case PC_ORG:
                String orgIdsJson = this.getPageCache().get(PC_ORG);
                return orgIdsJson == null ? 0 : Long.parseLong(orgIdsJson);
            default:
                return 0;
        }

    }

    /**
     * Scans the saved custom filter entries for fieldName and parses the first value as a Long.
     * Returns null when no values were saved, the saved key is not customfilter, or the matching
     * value list is empty or blank. The value must be a String holding a number.
     */
    private Long getCustomFilterId(String fieldName) {
        Long result = null;
        FilterContainerFilterValues filterValues = getFilterValue();
        if (filterValues == null) {
            return result;
        }
        FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();
        // Only the customfilter group is searched; other saved filter groups give null.
        if (otherFilterValues != null && otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")) {
            List<Map<String, List<Object>>> filterValuesList = otherFilterValues.createFilterValuesList();
            for (Map<String, List<Object>> map : filterValuesList) {
                List<Object> name = map.get("FieldName");
                if (name.get(0).equals(fieldName)) {
                    List<Object> list = map.get("Value");
                    if (list == null || list.size() == 0) {
                        return null;
                    }
                    Object value = list.get(0);
                    if (StringUtils.isBlank(value)) {
                        return null;
                    }
                    // The loop does not stop here, so a later entry with the same field name would
                    // win.
                    result = Long.valueOf((String) value);
                }
            }
        }
        return result;
    }

    private FilterContainerFilterValues getFilterValue() {
        // Reads values cached in the filter container, not the values currently typed into it.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        return filterContainer.getCachedFilterValues();
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes toolbar clicks to itemClick and both F7 hooks to this instance.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit endinitperiod = this.getControl("endinitperiod");
        endinitperiod.addBeforeF7SelectListener(this);
        FilterContainer container = this.getControl("filtercontainerap");
        container.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "template":
                template();
                break;
            case "import":
                importData();
                break;
            case "endinit":
                endinit();
                break;
            case "reverseinit":
                reverseinit();
                break;
            case KEY_NEW:
                newAssgrp();
                break;
            case KEY_EDIT:
                editAssgrp();
                break;
            case KEY_DELETE:
                ReportList report = this.getControl("reportlistap");
                int[] selectedRows = report.getEntryState().getSelectedRows();
                // Delete needs at least one selected row; the actual delete runs in
                // confirmCallBack.
                if (selectedRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有选中行。", "InitCashFlowItemFormRpt_0", "fi-gl-formplugin"));
                    return;
                }
                // When any selected row is a summary row (currency id 0) the stronger Yes/No
                // prompt warns that every dimension value of that item goes; otherwise an
                // OK/Cancel prompt is shown.
                if (existsSummaryRow()) {
                    this.getView().showConfirm(ResManager
                            .loadKDString("选中现金流量项目点击删除，会删除该现金流量项目下所有核算维度的值，是否删除？",
                                    "InitCashFlowItemFormRpt_20",
                                    "fi-gl-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_DELETE, this));
                } else {
                    this.getView().showConfirm(
                            ResManager.loadKDString("确认删除核算维度和本年累计。", "InitCashFlowItemFormRpt_1", "fi-gl-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_DELETE, this));
                }

                break;
            case KEY_EXPORT_EXCEL_BY_TEMPLATE:
                export();
                break;
            case KEY_BATCH_INIT:
                // Boolean.TRUE unboxes to showForm(boolean), the org picker for batch end-init,
                // not the String overload used by new and edit.
                showForm(Boolean.TRUE);
                break;
            case KEY_BATCH_RESERVE_INIT:
                showForm(Boolean.FALSE);
                break;
            case DELETEALL:
                // Delete-all asks first; deleteAll runs only from confirmCallBack with the
                // DELETEALL id.
                this.getView().showConfirm(ResManager
                                .loadResFormat(ResManager
                                                .loadKDString("全部删除：会删除所有现金流量项目下所有核算维度的值，是否确认全部删除。",
                                                        "InitCashFlowItemFormRpt_33",
                                                        "fi-gl-formplugin"),
                                        "InitCashFlowItemFormRpt_33", "fi-gl-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETEALL, this));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        FilterItemInfo bookTypeItem = filterInfo.getFilterItem("booktype.id");
        String itemKey = evt.getItemKey();
        // Any button except close is cancelled when the query filter lacks org.id or booktype.id,
        // so later handlers can read both items.
        if (!"close".equals(itemKey) && (orgItem == null || bookTypeItem == null)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager
                    .loadKDString("获取表头过滤失败，请检查过滤设置。",
                            "InitCashFlowItemFormRpt_45",
                            GLApp.instance.formpluginModule()));
            return;
        }
        switch (itemKey) {
            // No break here: a plain export resets the row counter and then falls through to the
            // same export permission check as the template export.
            case "export":
                cache.put(this.getView().getPageId() + COUNT, "0");
            // Permission is checked for the org in the current query filter and this report's
            // entity id.
            case KEY_EXPORT_EXCEL_BY_TEMPLATE:
                if (!GLUtil.hasPermission("4730fc9f000004ae", orgItem.getLong(), this.getView().getEntityId())) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("无“现金流量初始化”的“导出”权限，请联系管理员。",
                                    "InitCashFlowItemFormRpt_46",
                                    GLApp.instance.formpluginModule()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes result runs a delete; the callback id picks selected rows or everything.
        if (evt.getResult() == MessageBoxResult.Yes) {
            if (KEY_DELETE.equals(callBackId)) {
                deleteBySelectedRows();
            } else if (DELETEALL.equals(callBackId)) {
                deleteAll();
            }
        }
    }

    /**
     * Reverse initialization runs the anticloseinitcashflow operation on the account book through
     * initOp.
     */
    private void reverseinit() {
        initOp("anticloseinitcashflow");
    }



    /**
     * End initialization runs the closeinitcashflow operation on the account book through initOp.
     */
    private void endinit() {
        initOp("closeinitcashflow");
    }

    /**
     * Runs end or reverse init for the single book of the current org and book type. It checks the
     * matching permission, loads the book, executes the operation on gl_endinit, then updates
     * buttons and shows the result.
     */
    private void initOp(String opKey) {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        if (orgItem == null) {
            return;
        }
        // The permission id is chosen from the operation key, so only these two keys are handled.
        String permissionId = "closeinitcashflow".equals(opKey) ? "4730fc9f000005ae" : "4730fc9f000006ae";
        if (!GLUtil.hasPermission(permissionId, orgItem.getLong(), this.getView().getEntityId())) {
            if ("closeinitcashflow".equals(opKey)) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("无“结束初始化”的功能权限，不能进行“现金流量初始化>结束初始化”操作，请联系管理员。",
                                "InitCashFlowItemFormRpt_35", "fi-gl-formplugin"));
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无“反初始化”的功能权限，不能进行“现金流量初始化>反初始化”操作，请联系管理员。",
                                "InitCashFlowItemFormRpt_36", "fi-gl-formplugin"));
            }
            return;
        }
        // A missing book stops the action with a business exception rather than a notification.
        DynamicObject book = getBookInfo();
        if (book == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请维护账簿信息。", "InitCashFlowItemFormRpt_3", "fi-gl-formplugin"));
        }
        // Kept in a variable so the operation can hand back variables such as
        // netIncreaseImbalance.
        OperateOption operateOption = OperateOption.create();
        DynamicObject bookOp = BusinessDataServiceHelper.loadSingle(book.getLong("id"), "gl_endinit");
        OperationResult result =
                OperationServiceHelper.executeOperate(opKey, "gl_endinit", new DynamicObject[]{bookOp}, operateOption);
        // After reverse init in the first period only endinit is turned on; in a later period
        // every init button is on. After end init they are all off.
        if (result.isSuccess()) {
            if (opKey.equals("anticloseinitcashflow")) {
                if (PeriodUtil.getPeriodNumber(book.getLong(GLField.id_("cashinitperiod"))) == 1) {
                    this.getView().setEnable(true, "endinit");
                } else {
                    this.setBtnEnable(true);
                }
            } else {
                this.setBtnEnable(false);
            }
            String info = "anticloseinitcashflow".equals(opKey)
                    ? ResManager.loadKDString("反初始化成功。", "InitCashFlowItemFormRpt_6", "fi-gl-formplugin")
                    : ResManager.loadKDString("结束初始化成功。", "InitCashFlowItemFormRpt_7", "fi-gl-formplugin");
            this.getView().showSuccessNotification(info);
        } else {
            // A failure carrying netIncreaseImbalance sets outPutFlagValue and refreshes, so the
            // next query runs with outputflagvalue true.
            this.getView().showOperationResult(result);
            if (operateOption.containsVariable("netIncreaseImbalance")) {
                this.outPutFlagValue = true;
                this.getView().refresh();
            }
        }
    }

    /**
     * Uses the filtered book type when present, else the default book's type for the org; the org
     * filter item must exist. Only id, base currency, book type and cash init period are loaded.
     */
    private DynamicObject getBookInfo() {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        FilterItemInfo filterItem = filterInfo.getFilterItem("booktype.id");
        Object booktype;
        if (filterItem == null) {
            AccountBookInfo defaultBookFromAccSys = AccSysUtil.getDefaultBookFromAccSys(orgItem.getLong());
            booktype = defaultBookFromAccSys.getBookTypeId();
        } else {
            booktype = filterItem.getValue();
        }
        return AccSysUtil.loadSingleBook(orgItem.getValue(), booktype,
                "id,basecurrency,bookstype,cashinitperiod");
    }

    private void template() {
        // Opens the import-template form bound to gl_initcashflow in a modal window.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_importtemplate");
        parameter.setCustomParam("bindEntityId", entityName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Checks import permission for the filtered org, then opens the import start form in a modal.
     * It binds gl_initcashflow with a custom import plugin and checks permission against this
     * report's entity. The closeimport callback refreshes the report.
     */
    private void importData() {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        if (orgItem == null) {
            return;
        }
        String permissionId = "4730fc9f000003ae";
        if (!GLUtil.hasPermission(permissionId, orgItem.getLong(), this.getView().getEntityId())) {
            this.getView().showErrorNotification(ResManager.
                    loadKDString("无“现金流量初始化”的操作“导入”的功能权限，请联系管理员。",
                            "InitCashFlowItemFormRpt_34", "fi-gl-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName",
                this.getView().getFormShowParameter().getFormName());
        showParameter.setCustomParam("RealPermissionEntityId", this.getView().getEntityId());
        showParameter.setCustomParam("ImportPlugin",
                "kd.fi.gl.formplugin.cashflow.CashFlowComAssistImportPlugin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // After an import or after the edit dialog closes the report is simply requeried.
        if ("closeimport".equals(actionId) || "editassgrp".equals(actionId)) {
            getView().refresh();
        } else if ("closeinitcashflow".equals(actionId)
                || "anticloseinitcashflow".equals(actionId)) {
            // The org picker returns the selected rows; nothing happens when it is closed without
            // a selection.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null != rows) {
                // Selected org ids are passed as one comma-separated string together with the
                // current book's book type.
                String orgs = StringUtils.join(rows.getPrimaryKeyValues(), ",");
                HashMap<String, Object> result = CashFlowInitExecutor
                        .batchInit(actionId, orgs, getBookInfo().getLong("bookstype.id"));
                String message = result.get("errormsg").toString();
                int successcount = (int) result.get("successcount");
                int faultcount = (int) result.get("faultcount");
                // Any error text shows the success and failure counts plus the details, even when
                // some orgs succeeded; for example two succeeding and one failing gives counts 2
                // and 1.
                if (message.length() != 0) {
                    showMsg(successcount, faultcount, message);
                    this.getView().refresh();
                    return;
                } else if (message.length() == 0) {
                    String info =
                            "anticloseinitcashflow".equals(actionId)
                                    ? ResManager.loadKDString("反初始化成功。",
                                    "InitCashFlowItemFormRpt_6",
                                    "fi-gl-formplugin")
                                    : ResManager.loadKDString("结束初始化成功。",
                                            "InitCashFlowItemFormRpt_7", "fi-gl-formplugin");
                    this.getView().showSuccessNotification(info);
                    this.getView().refresh();
                } else {
                    if (successcount > 0) {
                        this.getView().refresh();
                    }
                    showMsg(successcount, faultcount, message);
                }
            }
        }

    }

    /**
     * Takes the book row found by verifyQuery and returns false, which stops the query, when the
     * book has no cash flow start period. Otherwise it sets endinitperiod, enables buttons by
     * state, and caches the period type for the period picker.
     */
    private boolean setBookInfo(DynamicObject book) {
        Long endinitperiod = null;
        // A stored 0 means no cash flow start period and is turned into null.
        if (book.getLong("cashinitperiod") != 0) {
            endinitperiod = book.getLong("cashinitperiod");
        }
        getModel().setValue("endinitperiod", endinitperiod);
        if (endinitperiod == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前账簿未设置“现金流量启用期间”，请先到会计账簿上设置“现金流量启用期间”后再进行现金流量初始化。",
                    "InitCashFlowItemFormRpt_43", "fi-gl-formplugin"));
            return false;
        }
        book.getLong("cashinitperiod");
        DynamicObject dynPeriod = null;
        if (endinitperiod != null) {
            // Reads the period id that setValue just stored, so the two calls must stay in this
            // order.
            dynPeriod = BusinessDataServiceHelper.loadSingle(getModel().getValue(KEY_ENDINIT_PEIROD_ID),
                    "bd_period");
            // Ended books lock every init button; a first-period start allows only endinit;
            // otherwise all buttons are on.
            if (book.getBoolean("isendinitcashflow")) {
                setBtnEnable(false);
            } else if ((1 == dynPeriod.getInt("periodnumber"))) {
                this.getView().setEnable(false, "import", "new", "edit", "delete", "deleteall");
                this.getView().setEnable(true, "endinit");
            } else {
                this.setBtnEnable(true);
            }
        }
        if (Objects.isNull(dynPeriod)) {
            this.setBtnEnable(false);
        }
        // Cached for beforeF7Select, which limits the endinitperiod picker to this period type.
        getPageCache().put("periodtypeId", String.valueOf(book.getLong("periodtype")));
        return true;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Slot 0 holds the book type condition and slot 1 the org condition for finding the single
        // account book.
        QFilter[] qFilters = new QFilter[2];
        List<FilterItemInfo> filter = queryParam.getFilter().getFilterItems();
        Map<String, Object> comassists = new HashMap<>(2);
        for (FilterItemInfo item : filter) {
            String propName = item.getPropName();
            switch (propName) {
                case "booktype.id":
                case "booktype.name":
                    // The report uses booktype while the account book field is bookstype, so
                    // "booktype.id" becomes "bookstype.id".
                    qFilters[0] = new QFilter(item.getPropName().replace("booktype", "bookstype"),
                            item.getCompareType(), item.getValue());
                    break;
                case "org.id":
                case "org.name":
                    qFilters[1] =
                            new QFilter(item.getPropName(), item.getCompareType(), item.getValue());
                    break;
                default:
                    break;
            }
            // Dimension choices are keyed by the part before the first dot, so "comassist1.id" is
            // stored as "comassist1".
            if (propName.startsWith("comassist")) {
                int index = propName.indexOf(".");
                if (index > 0) {
                    comassists.put(propName.substring(0, index), item.getValue());
                } else {
                    comassists.put(propName, item.getValue());
                }
            }
        }
        // Fetches the fields setBookInfo reads, including the cash init period, period type and
        // the ended flag.
        String select =
                "cashinitperiod,curperiod,curperiod.periodnumber periodnumber,periodtype,org,bookstype,isendinitcashflow";
        DynamicObject book =
                QueryServiceHelper.queryOne("gl_accountbook", select, qFilters);
        if (book == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和账簿类型对应的账簿找不到。",
                    "InitCashFlowItemFormRpt_8", "fi-gl-formplugin"));
            return false;
        }

        // The filter list is cleared and rebuilt with exact org and book type ids from the found
        // book, so later getFilter calls see ids even if the user filtered by name.
        FilterItemInfo orgInfo = new FilterItemInfo("org.id", book.getLong("org"), "=");
        FilterItemInfo btInfo = new FilterItemInfo("booktype.id", book.getLong("bookstype"), "=");
        filter.clear();
        filter.add(orgInfo);
        filter.add(btInfo);

        // A book without a cash flow start period rejects the query after the filter has been
        // rewritten.
        if (!setBookInfo(book)) {
            return false;
        }
        // With no dimension chosen, comassist1..n are added with value 0 so every dimension is
        // present in the query.
        if (CollectionUtils.isEmpty(comassists)) {
            List<String> comassist = this.getComassist();
            for (int i = 1; i <= comassist.size(); i++) {
                FilterItemInfo comassistInfo = new FilterItemInfo("comassist" + i, 0L, "=");
                filter.add(comassistInfo);
            }
        } else {
            // Chosen dimensions are re-added as equality filters under their short keys.
            for (Map.Entry<String, Object> entry : comassists.entrySet()) {
                FilterItemInfo comassistInfo =
                        new FilterItemInfo(entry.getKey(), entry.getValue(), "=");
                filter.add(comassistInfo);
            }
        }
        // Resets the row counter kept in the report cache for this page before the new query runs.
        cache.put(this.getView().getPageId() + COUNT, "0");
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (KEY_CURRENCY_FILTER.equals(propertyName)) {
            // A currency change requeries, and beforeQuery then passes the new choice as
            // oricurrency.
            this.getView().refresh();
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        CashFlowOriginalCurrencyEnableState originalCurrencyEnableState =
                getCashFlowOriginalCurrencyEnableState();
        // Passed on every query, whether or not original currency is in use.
        queryParam.getCustomParam().put("outputflagvalue", outPutFlagValue);
        // When original currency is disabled the currency filter is hidden and pinned to
        // basecurrency, and no oricurrency parameter is sent.
        if (originalCurrencyEnableState == CashFlowOriginalCurrencyEnableState.DISABLED) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CURRENCY_FILTER});
            this.getModel().setValue(KEY_CURRENCY_FILTER, "basecurrency");
            return;
        }
        // Otherwise the combo is refilled and defaults to basecurrency when empty, and its value
        // goes to the query as oricurrency.
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_CURRENCY_FILTER});
        ComboEdit currencyComboEdit = getControl(KEY_CURRENCY_FILTER);
        currencyComboEdit.setComboItems(ReportUtils.getCurrencyItems(true, true));
        if (StringUtils.isBlank(this.getModel().getValue(KEY_CURRENCY_FILTER))) {
            this.getModel().setValue(KEY_CURRENCY_FILTER, "basecurrency");
        }
        queryParam.getCustomParam().put("oricurrency", getModel().getValue(KEY_CURRENCY_FILTER));
    }

    private CashFlowOriginalCurrencyEnableState getCashFlowOriginalCurrencyEnableState() {
        // Org and book type come from the query filter and may be null; the period id comes from
        // the model.
        Long orgId = (Long) getFilter("org.id");
        Long bookTypeId = (Long) getFilter("booktype.id");
        Long endInitPeriodId = (Long) getModel().getValue(KEY_ENDINIT_PEIROD_ID);
        return cashFlowOriginalCurrencyService.determineEnableState(orgId, bookTypeId,
                endInitPeriodId);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData,
                               ReportQueryParam queryParam) {
        // Adds the page id, org and end-init period to the query parameters that CashFlowFormRpt
        // reads while formatting rows.
        queryParam.getCustomParam().put("pageId", this.getView().getPageId());
        queryParam.getCustomParam().put("orgId", getFilter("org.id"));
        queryParam.getCustomParam().put("endPeriodId", getModel().getValue(KEY_ENDINIT_PEIROD_ID));
        new CashFlowFormRpt().processRowData(gridPK, rowData, queryParam);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        Object source = arg0.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        if ("endinitperiod".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            String periodtypeid = getPageCache().get("periodtypeId");
            // periodtypeId is cached by setBookInfo; before a query has succeeded it is not yet in
            // the page cache.
            filterParam.getQFilters().add(new QFilter("periodtype", "=", periodtypeid));
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent arg0) {
        String fieldName = arg0.getFieldName();
        if (fieldName.startsWith("booktype")) {
            // A null id list adds no book type restriction.
            List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
            if (null != ids) {
                arg0.addCustomQFilter(new QFilter("id", "in", ids));
            }
        }
    }

    private void newAssgrp() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long orgId = getCustomFilterId("org.id");
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        // New needs all-org permission or permission on the org saved in the filter;
        // checkSelectedRow then vets the focused item.
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10",
                appId, "gl_initcashflowitem", "47156aff000000ac");
        if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && !hasPermOrg.getHasPermOrgs().contains(orgId))) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("您没有“现金流量初始化”的“新增”权限，请联系管理员。",
                            "InitCashFlowItemFormRpt_9",
                            "fi-gl-formplugin"));
            return;
        }
        // A focused row only limits which item may be added; with no focused row the dialog still
        // opens.
        if (!checkSelectedRow()) {
            return;
        }
        showForm(KEY_NEW);
    }

    private boolean checkSelectedRow() {
        ReportList report = this.getControl("reportlistap");
        // Returns true, allowing the action, when there is no focused row, the row has no item id,
        // or the item cannot be found. Returns false with a tip for a non-leaf item, a net-profit
        // item, or a direction "b" item whose type is not "3".
        int rowIndex = report.getEntryState().getFocusRow();
        DynamicObject selectedRow = ((IReportListModel) report.getReportModel()).getRowData(rowIndex);
        if (selectedRow == null) {
            return true;
        }

        Long cashFlowItemId = selectedRow.getLong("cfitemid.id");
        if (cashFlowItemId == null) {
            logger.info("现金流量项目number is blank!");
            return true;
        }
        // With an end-init period set, the item version valid for the org and period replaces the
        // row's id when one exists.
        if (getModel().getValue(KEY_ENDINIT_PEIROD_ID) != null) {
            Optional<CashFlowItemVO> cashFlowItemVO =
                    CashFlowItemHelper.loadSingleForVersion(cashFlowItemId,
                            getCustomFilterId("org.id"),
                            (Long) getModel().getValue(KEY_ENDINIT_PEIROD_ID));
            if (cashFlowItemVO.isPresent()) {
                cashFlowItemId = cashFlowItemVO.get().getId();
            }
        }
        // The item is queried by id with a null field list, then its leaf, net-profit, type and
        // direction fields are checked.
        DynamicObject cashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", null,
                new QFilter[]{new QFilter("id", "=", cashFlowItemId)});
        if (cashFlowItem == null) {
            logger.info(String.format("现金流量项目查询为null!id=%s",
                    cashFlowItemId));
            return true;
        }

        if (!cashFlowItem.getBoolean("isleaf")) {
            this.getView().showTipNotification(ResManager.loadKDString("非明细现金流量项目不支持录入初始化数据。",
                    "InitCashFlowItemFormRpt_10", "fi-gl-formplugin"));
            return false;
        }
        if (cashFlowItem.getBoolean("isprefit")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("净利润现金流量项目不支持录入初始化数据。",
                            "InitCashFlowItemFormRpt_11", "fi-gl-formplugin"));
            return false;
        }
        if (!"3".equals(cashFlowItem.getString("type"))
                && "b".equals(cashFlowItem.getString("direction"))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("现金流向为流入流出的现金流量项目不支持录入初始化数据。",
                            "InitCashFlowItemFormRpt_12", "fi-gl-formplugin"));
            return false;
        }
        return true;
    }


    private void editAssgrp() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        // Edit only needs all-org permission or permission on at least one org, not on the
        // filtered org.
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10",
                appId, "gl_initcashflowitem", "0A3J+YT5CUD4");
        if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("很抱歉！您没有[现金流量项目列表]的操作[调整]的功能权限，请联系管理员。",
                            "InitCashFlowItemFormRpt_14", "fi-gl-formplugin"));
            return;
        }

        ReportList report = this.getControl("reportlistap");
        int rowIndex = report.getEntryState().getFocusRow();
        DynamicObject selectedRow = ((IReportListModel) report.getReportModel()).getRowData(rowIndex);
        // Unlike new, edit needs a focused row before the item checks run.
        if (selectedRow == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据进行调整。", "InitCashFlowItemFormRpt_39", "fi-gl-formplugin"));
            return;
        }
        if (!checkSelectedRow()) {
            return;
        }
        showForm(KEY_EDIT);

    }

    private void showForm(String opKey) {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        if (orgItem == null) {
            return;
        }
        // Collects everything the assgrp dialog needs into one DTO, which is sent as JSON;
        // isModified marks an edit.
        InitCashFlowItemDTO initCashFlowItemDTO = new InitCashFlowItemDTO();
        initCashFlowItemDTO.setIsModified(opKey.equals(KEY_EDIT));
        initCashFlowItemDTO.setOrgId((Long) getFilter("org.id"));
        initCashFlowItemDTO.setBookTypeId((Long) getFilter("booktype.id"));
        initCashFlowItemDTO.setLocalCurrencyId(getBookInfo().getLong("basecurrency_id"));

        // Without a focused row only org, book type, currency and the original-currency flag are
        // filled.
        DynamicObject rowData = getRptSelectRow();
        if (rowData != null) {
            DynamicObject cfItem = rowData.getDynamicObject("cfitemid");
            // Non-leaf or missing items are refused before any other field is read.
            if (cfItem == null || !(Boolean) cfItem.get("isleaf")) {
                getView().showTipNotification(ResManager.loadKDString("现金流量项目非明细节点不能编辑。",
                        "InitCashFlowItemFormRpt_15", "fi-gl-formplugin"));
                return;
            }
            // For an edit of an item below level 3, a missing item looked up by the row's number
            // logs a warning and stops without a dialog.
            if (KEY_EDIT.equals(opKey) && cfItem.getInt("level") < 3) {
                String cashFlowItemNumber = rowData.getString("number");
                DynamicObject cashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", null,
                        new QFilter[]{new QFilter("number", "=", cashFlowItemNumber)});
                if (cashFlowItem == null) {
                    logger.warn(String.format("现金流量项目查询为null!id=%s",
                            cashFlowItemNumber));
                    return;
                }
            }
            initCashFlowItemDTO.setItemMasterId(cfItem.getLong("id"));
            // For new with an end-init period, the item version valid for that period replaces the
            // master id when found.
            if (KEY_NEW.equals(opKey) && getModel().getValue(KEY_ENDINIT_PEIROD_ID) != null) {
                Optional<CashFlowItemVO> cashFlowItemVO = CashFlowItemHelper.loadSingleForVersion(cfItem.getLong("id"),
                        getCustomFilterId("org.id"), (Long) getModel().getValue(KEY_ENDINIT_PEIROD_ID));
                cashFlowItemVO.ifPresent(flowItemVO -> initCashFlowItemDTO.setItemMasterId(flowItemVO.getId()));
            }
            // Edit also carries the row's assgrp, both yearly amounts and the original currency.
            if (KEY_EDIT.equals(opKey)) {
                initCashFlowItemDTO.setAssgrpId(rowData.getLong("assgrp.id"));
                initCashFlowItemDTO.setYearAmount(rowData.getBigDecimal("yearamount"));
                initCashFlowItemDTO.setYearAmountFor(rowData.getBigDecimal("yearamountfor"));
                initCashFlowItemDTO.setOriCurrencyId(rowData.getLong(GLField.id_("currencyid")));
            }
            // New takes dimension values from the query filter; edit takes them from the focused
            // row.
            List<String> comassistList = this.getComassist();
            for (int i = 1; i <= comassistList.size(); i++) {
                String comassist = "comassist" + i;
                Long value =
                        KEY_NEW.equals(opKey) ? (Long) getFilter(InitCashFlow.id(comassist))
                                : Long.valueOf(rowData.getLong(InitCashFlow.id(comassist)));
                initCashFlowItemDTO.getCommassistKeyValueMap().put(comassist,
                        value);
            }
        }
        Long endInitperiodId = (Long) getModel().getValue(KEY_ENDINIT_PEIROD_ID);
        // Original currency counts as enabled in every state except DISABLED.
        boolean enableCashFlowOriCurrency = cashFlowOriginalCurrencyService.determineEnableState(
                initCashFlowItemDTO.getOrgId(), initCashFlowItemDTO.getBookTypeId(),
                endInitperiodId) != CashFlowOriginalCurrencyEnableState.DISABLED;
        initCashFlowItemDTO.setOriCurrencyEnabled(enableCashFlowOriCurrency);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("440");
        // Height is 420 plus 25 per dimension plus 50 with original currency; two dimensions with
        // original currency give 420 + 50 + 50 = 520.
        int height = 350 + 70;
        height += getComassist().size() * 25;
        if (enableCashFlowOriCurrency) {
            height += 50;
        }
        FormShowParameter formParams = new FormShowParameter();
        formParams.setFormId("gl_initcashflowassgrp");
        formParams.setParentPageId(this.getView().getPageId());
        formParams.getOpenStyle().setShowType(ShowType.Modal);
        styleCss.setHeight(String.valueOf(height));
        formParams.getOpenStyle().setInlineStyleCss(styleCss);
        // The DTO is passed as a JSON string; the editassgrp close callback refreshes the report.
        formParams.setCustomParam("itemDTO", SerializationUtils.toJsonString(initCashFlowItemDTO));
        formParams.setCloseCallBack(new CloseCallBack(this, "editassgrp"));
        this.getView().showForm(formParams);
    }

    private Object getFilter(String filterFiled) {
        FilterInfo filter = this.getQueryParam().getFilter();
        FilterItemInfo filterItem = filter.getFilterItem(filterFiled);
        // When the filter item is absent, falls back to the value of a newly constructed
        // FilterItemInfo; callers cast the result to Long.
        return Optional.ofNullable(filterItem).orElseGet(FilterItemInfo::new).getValue();
    }

    /**
     * Delete permission is checked for the filtered org on the gl_initcashflowitem entity; without
     * it an error is shown.
     */
    private boolean hasDeletePermission() {
        if (!GLUtil.hasPermission("4715e1f1000000ac", (Long) getFilter("org.id"),
                "gl_initcashflowitem")) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("很抱歉！您没有[现金流量初始化]的操作[删除]的功能权限，请联系管理员。",
                            "InitCashFlowItemFormRpt_19", "fi-gl-formplugin"));
            return false;
        }
        return true;
    }

    private void deleteBySelectedRows() {
        if (!hasDeletePermission()) {
            return;
        }
        // Nothing valid selected just refreshes.
        List<InitCashFlowItemDTO> effectiveSelectedInitItems = getEffectiveSelectedInitItems();
        if (effectiveSelectedInitItems.isEmpty()) {
            this.getView().refresh();
            return;
        }
        // Final filter is org AND book type AND (one condition per selected row, joined with OR).
        QFilterBuilder qFilterBuilder = new QFilterBuilder()
                .add("org", "=", getFilter("org.id"))
                .add("booktype", "=", getFilter("booktype.id"));
        QFilter detailQFilter = null;

        // The currency filter decides which currencies a summary row covers.
        String currencySelected = (String) getModel().getValue(KEY_CURRENCY_FILTER);
        for (InitCashFlowItemDTO effectiveSelectedInitItem :
                effectiveSelectedInitItems) {
            QFilterBuilder qFilterBuilderBuf = new QFilterBuilder()
                    .add("cfitem.masterid", "=", effectiveSelectedInitItem.getItemMasterId());
            // A detail row matches its own currency and assgrp. A summary row matches every
            // assgrp, limited to the chosen currency only when a specific currency id is selected
            // rather than allcurrency or basecurrency.
            if (effectiveSelectedInitItem.getOriCurrencyId() != 0) {
                qFilterBuilderBuf
                        .add("oricurrency", "=", effectiveSelectedInitItem.getOriCurrencyId())
                        .add("assgrp", "=", effectiveSelectedInitItem.getAssgrpId());
            } else if (StringUtils.isNotBlank(currencySelected) && !"allcurrency".equals(currencySelected) && !"basecurrency".equals(currencySelected)) {
                qFilterBuilderBuf.add("oricurrency", "=", Long.parseLong(currencySelected));
            }
            // Every row condition also requires equal values for each dimension, so one item with
            // several dimension combinations only loses the selected one.
            effectiveSelectedInitItem.getCommassistKeyValueMap().forEach(qFilterBuilderBuf::addEqual);
            QFilter singleFilter = qFilterBuilderBuf.buildSingleFilter();
            // Two rows give (item A, currency 1, assgrp 9, dimensions) OR (item B, dimensions).
            detailQFilter = detailQFilter == null ? singleFilter : detailQFilter.or(singleFilter);
        }
        qFilterBuilder.add(detailQFilter);
        // A limit of -1 fetches every matching key.
        List<Object> initCashFlowItemIds = QueryServiceHelper.queryPrimaryKeys("gl_initcashflow", qFilterBuilder.toArray(new QFilter[0]), "", -1);
        if (initCashFlowItemIds.isEmpty()) {
            this.getView().refresh();
            return;
        }
        // Rows are not removed but flagged through ftabdelete, the same flag export reads through
        // tabdelete = "0".
        SqlBuilder sqlBuilder = new SqlBuilder().appendIn(
                "update t_gl_initcashflow set ftabdelete = '1' where fid",
                initCashFlowItemIds);
        DB.execute(DBRoute.of("fi"), sqlBuilder);
        addOperateLogForSuccessDelete();
        this.getView().refresh();
    }

    private void deleteAll() {
        if (!hasDeletePermission()) {
            return;
        }
        String currencySelected = (String) getModel().getValue(KEY_CURRENCY_FILTER);
        // Flags every row of the filtered org and book type; a specific currency id narrows it,
        // while allcurrency and basecurrency flag all currencies.
        SqlBuilder sqlBuilder = new SqlBuilder()
                .append("update t_gl_initcashflow set ftabdelete = '1' where forgid = ?",
                        new Object[]{(getFilter("org.id"))})
                .append(" and fbooktypeid = ?", new Object[]{getFilter("booktype.id")
                });
        if (StringUtils.isNotBlank(currencySelected) && !"allcurrency".equals(currencySelected) && !"basecurrency".equals(currencySelected)) {
            sqlBuilder.append(" and foricurrencyid = ?", Long.parseLong(currencySelected));
        }
        DB.execute(DBRoute.of("fi"), sqlBuilder);
        addOperateLogForSuccessDelete();
        this.getView().refresh();
    }

    private void addOperateLogForSuccessDelete() {
        MultiLangEnumBridge opNameBridge =
            new MultiLangEnumBridge("现金流量初始化", "InitCashFlowAssgrpInfo_7",
                "fi-gl-formplugin");
        MultiLangEnumBridge opDescBridge =
            new MultiLangEnumBridge("现金流量初始化删除成功。", "InitCashFlowItemFormRpt_40",
                "fi-gl-formplugin");
        String[] descParams = {};
        // The log uses the org id in PC_ORG, which must be cached as a number.
        new OpLogHelper().addOperateLog(this.getView(), Long.parseLong(this.getPageCache().get(PC_ORG)), "",
                "delInitCashFlow", opNameBridge, opDescBridge, descParams);
    }

    private boolean existsSummaryRow() {
        List<InitCashFlowItemDTO> effectiveSelectedInitItems = getEffectiveSelectedInitItems();
        // A summary row is one whose currency id is 0.
        return effectiveSelectedInitItems.stream().anyMatch(itemDTO -> itemDTO.getOriCurrencyId() == 0);
    }

    private List<InitCashFlowItemDTO> getEffectiveSelectedInitItems() {
        IReportListModel reportModel = ((ReportList) this.getControl("reportlistap")).getReportModel();
        // Reads rows over the whole report range with the selection flag set, then builds one DTO
        // per usable row.
        DynamicObjectCollection selectedRowDynCol = reportModel.getRowData(0, reportModel.getRowCount(), true);
        if (selectedRowDynCol.isEmpty()) {
            return new ArrayList<>(1);
        } else {
            List<InitCashFlowItemDTO> initCashFlowItemDTOList = new ArrayList<>(selectedRowDynCol.size());
            for (DynamicObject rowDyn : selectedRowDynCol) {
                // Rows without an item master id are skipped.
                long itemMasterId = rowDyn.getLong("cfitemid.masterid");
                if (itemMasterId == 0L) {
                    continue;
                }
                InitCashFlowItemDTO initCashFlowItemDTO = new InitCashFlowItemDTO();
                initCashFlowItemDTO.setOrgId((Long) getFilter("org.id"));
                initCashFlowItemDTO.setBookTypeId((Long) getFilter("booktype.id"));
                initCashFlowItemDTO.setItemMasterId(itemMasterId);
                // Reads assgrp_id and currencyid_id here, while showForm reads the same values
                // through assgrp.id and the GLField currency id.
                initCashFlowItemDTO.setAssgrpId(rowDyn.getLong("assgrp_id"));
                initCashFlowItemDTO.setOriCurrencyId(rowDyn.getLong("currencyid_id"));
                int comAssistSize = this.getComassist().size();
                for (int i = 1; i <= comAssistSize; i++) {
                    String comAssistKey = "comassist" + i;
                    initCashFlowItemDTO.getCommassistKeyValueMap()
                            .put(comAssistKey, rowDyn.getLong(GLField.id_(comAssistKey)));
                }
                initCashFlowItemDTOList.add(initCashFlowItemDTO);
            }
            return initCashFlowItemDTOList;
        }
    }

    private void setBtnEnable(boolean isEnable) {
        this.getView().setEnable(isEnable, "import", "endinit", "new", "edit", "delete",
                "deleteall");
    }

    private DynamicObject getRptSelectRow() {
        ReportList report = this.getControl("reportlistap");
        int rowIndex = report.getEntryState().getFocusRow();
        DynamicObject selectedRow = ((IReportListModel) report.getReportModel()).getRowData(rowIndex);
        return selectedRow;
    }

    private void export() {
        ReportQueryParam queryParam = getQueryParam();
        FilterItemInfo orgFilterItem = queryParam.getFilter().getFilterItem("org.id");
        FilterItemInfo booktypeFilterItem = queryParam.getFilter().getFilterItem("booktype.id");
        // Exports only rows not flagged by a delete.
        QFilterBuilder qFilterBuilder = new QFilterBuilder()
                .add("org", "=", orgFilterItem.getValue())
                .add("booktype", "=", booktypeFilterItem.getValue())
                .add("tabdelete", "=", "0");
        // A currency is filtered only when original currency is enabled and the combo value parses
        // as a number, so allcurrency and basecurrency export every currency.
        if (getCashFlowOriginalCurrencyEnableState() != CashFlowOriginalCurrencyEnableState.DISABLED) {
            if (NumberUtils.isParsable((String) getModel().getValue(KEY_CURRENCY_FILTER))) {
                qFilterBuilder.add("oricurrency", "=", Long.parseLong((String) getModel().getValue(KEY_CURRENCY_FILTER)));
            }
        }
        // Loads every field of the entity so referenced items, dimensions and assgrp values are
        // available.
        DynamicObject[] datas = BusinessDataServiceHelper.load(entityName, StringUtils.join(EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet().toArray(), ","),
                qFilterBuilder.toArray(new QFilter[0]));
        exportExcelByTemplate(datas);
    }

    void exportExcelByTemplate(DynamicObject[] data) {
        if (data != null && data.length > 0) {
            // header holds the visible labels and fieldHeader holds the matching field keys, kept
            // in step for FormExportUtil.
            List<String> header = new ArrayList<>(INIT_CAPACITY);
            List<String> fieldHeader = new ArrayList<>(INIT_CAPACITY);
            fieldHeader.add("org.number");
            fieldHeader.add("booktype.number");
            fieldHeader.add("cfitem.number");
            header.add(ResManager.loadKDString("核算组织.编码", "InitCashFlowItemFormRpt_21", "fi-gl-formplugin"));
            header.add(ResManager.loadKDString("账簿类型.编码", "InitCashFlowItemFormRpt_22", "fi-gl-formplugin"));
            header.add(ResManager.loadKDString("现金流量项目.编码", "InitCashFlowItemFormRpt_23", "fi-gl-formplugin"));
            List<String> comassist = getComassist();
            for (int i = 1; i <= comassist.size(); i++) {
                header.add(String.format(
                        ResManager.loadKDString("公共维度%1$s编码", "InitCashFlowItemFormRpt_37", "fi-gl-formplugin"), i));
                fieldHeader.add("comassist" + i + ".number");
            }
            // Eight fixed groups of three columns (dimension, number, name) are reserved for
            // assgrp values.
            int count = 8;
            for (int i = 0; i < count; i++) {
                header.add(ResManager.loadKDString("核算维度", "InitCashFlowItemFormRpt_24", "fi-gl-formplugin"));
                header.add(ResManager.loadKDString("编码", "InitCashFlowItemFormRpt_25", "fi-gl-formplugin"));
                header.add(ResManager.loadKDString("名称", "InitCashFlowItemFormRpt_26", "fi-gl-formplugin"));
                fieldHeader.add("assgrp");
                fieldHeader.add("assgrp.number");
                fieldHeader.add("assgrp.name");
            }
            // With original currency, three labels are added against two keys here plus yearamount
            // below; without it, one amount label pairs with yearamount.
            if (getCashFlowOriginalCurrencyEnableState() != CashFlowOriginalCurrencyEnableState.DISABLED) {
                header.add(ResManager.loadKDString("币种.编码", "InitCashFlowItemFormRpt_47",
                        "fi-gl-formplugin"));
                header.add(ResManager.loadKDString("原币本年累计", "InitCashFlowItemFormRpt_48",
                        "fi-gl-formplugin"));
                header.add(ResManager.loadKDString("本年累计", "InitCashFlowItemFormRpt_49", "fi-gl-formplugin"));
                fieldHeader.add("oricurrency.number");
                fieldHeader.add("yearamountfor");
            } else {
                header.add(ResManager.loadKDString("金额", "InitCashFlowItemFormRpt_27", "fi-gl-formplugin"));
            }
            fieldHeader.add("yearamount");
            List<List<String>> rowDatas = new ArrayList<>(INIT_CAPACITY);
            ReportQueryParam queryParam = getQueryParam();
            FilterItemInfo orgFilterItem = queryParam.getFilter().getFilterItem("org.id");
            FilterItemInfo booktypeFilterItem = queryParam.getFilter().getFilterItem("booktype.id");
            DynamicObject bookType = null;
            DynamicObject org = null;
            ORM orm = ORM.create();
            if (null != booktypeFilterItem) {
                bookType = orm.queryOne(ENTITY_BD_ACCOUNTBOOKSTYPE,
                        "id, number",
                        new QFilter[]{new QFilter("id", "=", booktypeFilterItem.getLong())});
            }
            if (null != orgFilterItem) {
                org = orm.queryOne("bos_org",
                        "id, number",
                        new QFilter[]{new QFilter("id", "=", orgFilterItem.getLong())});
            }
            // Amount precision defaults to 4 and is replaced by the book base currency's precision
            // when the book is found.
            int scale = 4;
            if (null != org && null != bookType) {
                DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                        "basecurrency.amtprecision amtprecision",
                        new QFilter[]{new QFilter("org", "=", org.getLong("id")),
                                new QFilter("bookstype", "=", bookType.getLong("id"))});
                if (accountBookDyn != null) {
                    scale = accountBookDyn.getInt("amtprecision");
                }
            }
            for (DynamicObject datum : data) {
                // Each row starts with eight free assgrp groups; every assgrp entry uses one of
                // them.
                count = 8;
                List<String> rowData = new ArrayList<>(INIT_CAPACITY);
                if (null != org) {
                    rowData.add(org.getString("number"));
                } else {
                    rowData.add("");
                }
                if (null != bookType) {
                    rowData.add(bookType.getString("number"));
                } else {
                    rowData.add("");
                }
                DynamicObject cfitem = (DynamicObject) datum.get("cfitem");
                if (null != cfitem) {
                    rowData.add(cfitem.getString("number"));
                } else {
                    rowData.add("");
                }
                // Each dimension is looked up by id in its value-source entity, one query per row
                // and dimension.
                for (int i = 0; i < comassist.size(); i++) {
                    DynamicObject dyn = QueryServiceHelper.queryOne(comassist.get(i), "number",
                            new QFilter[]{new QFilter("id", "=", datum.get("comassist" + (i + 1) + "_id"))});
                    rowData.add(dyn != null ? dyn.getString("number") : "");
                }

                DynamicObject assgrp = (DynamicObject) datum.get("assgrp");
                if (null != assgrp) {
                    String value = assgrp.getString("value");
                    // The assgrp value is a JSON object whose keys are flex fields and whose
                    // values are ids or raw values.
                    JSONObject jsonObject = JSONObject.parseObject(value);
                    Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
                    Set<String> flexFields = new HashSet<>(entries.size());
                    for (Map.Entry<String, Object> entry : entries) {
                        flexFields.add(entry.getKey());
                    }
                    DynamicObjectCollection propertys = QueryServiceHelper.query(
                            "bos_flex_property",
                            "id, name, number, flexfield, valuesource, valuetype",
                            new QFilter[]{new QFilter("flexfield", "in", flexFields)});
                    Map<String, DynamicObject> assgrpMap = new HashMap<>();
                    for (DynamicObject ass : propertys) {
                        assgrpMap.put(ass.getString("flexfield"), ass);
                    }
                    for (Map.Entry<String, Object> entry : entries) {
                        DynamicObject basFlexProperty = assgrpMap.get(entry.getKey());
                        if (null == basFlexProperty) {
                            continue;
                        }
                        // Counts down once per entry that has a matching flex property.
                        count--;
                        rowData.add(basFlexProperty.getString("name"));
                        String valuetype = basFlexProperty.getString("valuetype");
                        // Value type "3" writes an empty number cell and the raw value in the name
                        // cell.
                        if ("3".equals(valuetype)) {
                            rowData.add("");
                            rowData.add(entry.getValue().toString());
                            continue;
                        }
                        // Other types look the id up in the property's value-source entity;
                        // without a source, or when nothing is found, both cells stay empty.
                        String valuesource = basFlexProperty.getString("valuesource");
                        if (StringUtils.isNotBlank(valuesource)) {
                            DynamicObject valueDynamicObject = queryValueSourceData(orm, entry, valuesource);
                            if (null != valueDynamicObject) {
                                rowData.add(valueDynamicObject.getString("number"));
                                rowData.add(valueDynamicObject.getString("name"));
                            } else {
                                rowData.add("");
                                rowData.add("");
                            }
                        } else {
                            rowData.add("");
                            rowData.add("");
                        }
                    }
                }
                // Pads the unused groups; two assgrp entries leave six groups, so 18 empty cells
                // are added.
                for (int i = 0; i < count; i++) {
                    rowData.add("");
                    rowData.add("");
                    rowData.add("");
                }
                if (getCashFlowOriginalCurrencyEnableState() != CashFlowOriginalCurrencyEnableState.DISABLED) {
                    rowData.add(datum.getString("oricurrency.number"));
                    rowData.add(datum.getBigDecimal("yearamountfor").toPlainString());
                }
                // Rounded with HALF_EVEN to the book precision, so 12.34565 at scale 4 becomes
                // 12.3456.
                BigDecimal yearamount = (BigDecimal) datum.get("yearamount");
                if (null != yearamount) {
                    rowData.add(String.valueOf(yearamount.setScale(scale, RoundingMode.HALF_EVEN)));
                } else {
                    rowData.add("");
                }
                rowDatas.add(rowData);
            }

            // Builds the file from labels, keys and rows, opens its URL, and logs the export when
            // an org filter exists.
            FormExportUtil formExportUtil = new FormExportUtil();
            IReportView view = this.getView();
            String url = formExportUtil.export(header, fieldHeader, rowDatas, view.getFormShowParameter().getCaption(),
                    comassist);
            formExportUtil.openUrl(url, view);
            if (null != orgFilterItem) {
                MultiLangEnumBridge opNameBridge =
                        new MultiLangEnumBridge("按导入模板导出", "InitCashFlowItemFormRpt_41",
                                "fi-gl-formplugin");
                MultiLangEnumBridge opDescBridge =
                        new MultiLangEnumBridge("按导入模板导出成功。",
                                "InitCashFlowItemFormRpt_42", "fi-gl-formplugin");
                String[] descParams = {};
                new OpLogHelper().addOperateLog(this.getView(), orgFilterItem.getLong(), "",
                        "exportInitCashFlow", opNameBridge, opDescBridge, descParams);
            }
        } else {
            this.getView().showMessage(
                    ResManager.loadKDString("没有任何数据可导出。", "InitCashFlowItemFormRpt_28",
                            "fi-gl-formplugin"));
        }
    }

    private DynamicObject queryValueSourceData(ORM orm, Map.Entry<String, Object> entry, String valuesource) {
        // Looks up the flex value's id in the value-source entity and returns null when nothing
        // matches.
        DynamicObject valueDynamicObject =
                orm.queryOne(valuesource,
                        "id, name, number",
                        new QFilter[]{new QFilter("id", "=", entry.getValue())});
        return valueDynamicObject;
    }


    private void showForm(boolean isForEndInit) {
        ListShowParameter para;
        List<QFilter> qFilters = new ArrayList<>(3);


        // Starts from accounting orgs the user may view, then narrows to orgs that can take the
        // chosen batch action for the cached book type.
        List<Long> pkSet = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), Boolean.TRUE,
                PermissonType.VIEW);

        QFilter qfbookstype =
                new QFilter("bookstype", "=", getValFromPageCache(PC_BOOKTYPE));

        // Orgs holding a book of the cached type on a business unit; this set is also passed to
        // the picker as range.
        QFilter isbizunit = new QFilter("isbizunit", "=", "1");
        DynamicObjectCollection dynBookTypeColl = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[]{qfbookstype, isbizunit});
        Set<Long> ids = dynBookTypeColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet());
        // The extra conditions below are and-ed after this query has run, so ids covers every such
        // book.
        pkSet.retainAll(ids);
        // End init offers books not yet ended that have a cash flow start period; reverse init
        // offers ended books whose start period equals the current period.
        if (isForEndInit) {
            qfbookstype.and(new QFilter("isendinitcashflow", "=", false));
            qfbookstype.and(new QFilter("cashinitperiod", "!=", 0));
        } else {
            qfbookstype.and(new QFilter("isendinitcashflow", "=", true));
            qfbookstype.and(QFilter.of("cashinitperiod = curperiod"));
        }
        DynamicObjectCollection dynColl = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[]{qfbookstype});
        Set<Long> collectIds = dynColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet());
        pkSet.retainAll(collectIds);

        // Only orgs passing both narrowings are listed in the multi-select org picker.
        qFilters.add(new QFilter("id", "in", pkSet));
        para = (ListShowParameter) ShowFormHelper.createShowListForm("bos_org", true, 0);
        para.setCustomParam("islockfunc", true);
        para.setCustomParam("orgFuncId", "10");
        para.getListFilterParameter().setQFilters(qFilters);
        para.setCustomParam("range", ids);

        // The callback id is the operation key, which closedCallBack passes to
        // CashFlowInitExecutor.batchInit.
        para.setCloseCallBack(
                new CloseCallBack(this, isForEndInit ? "closeinitcashflow" : "anticloseinitcashflow"));
        this.getView().showForm(para);
    }

    private void showMsg(int success, int error, String message) {
        // Shows counts as the title and the detail text as the body; counts 2 and 1 fill the two
        // placeholders.
        this.getView()
                .showMessage(
                        String.format(ResManager.loadKDString("成功：%1$s条，失败：%2$s条。",
                                "InitCashFlowItemFormRpt_30", "fi-gl-formplugin"), success,
                                error),
                        message, MessageTypes.Default);
    }

    private List<String> getComassist() {
        String s = this.getPageCache().get(comassist_cahe);
        // Empty when nothing was cached; otherwise a fixed-size list that must not be added to.
        return StringUtils.isEmpty(s) ? new ArrayList<>() : Arrays.asList(s.split(","));
    }

    private List<QFilter> getComAssistPermF(long orgId, String commonAssistKey) {
        List<QFilter> qFilters = new ArrayList<>(1);

        // Collects data-permission filters for the org from each common assist whose key matches.
        // Returns a modifiable list, empty when there is no assist table or no match, and needs
        // PC_BOOKTYPE cached.
        ComAssistTable.get(orgId, Long.parseLong(this.getPageCache().get(PC_BOOKTYPE)))
                .ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists().stream().filter(commonAssist -> commonAssistKey.equals(commonAssist.key)).forEach(commonAssist -> {
                    qFilters.addAll(ComAssistService.generateQFilterWithDataPerm(commonAssist, Collections.singletonList(orgId)));
                }));
        return qFilters;
    }

}
