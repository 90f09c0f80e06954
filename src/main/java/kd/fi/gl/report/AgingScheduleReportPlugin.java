/*
 * Runs the aging schedule report form. It keeps an editable table of overdue and not-yet-due age
 * bands, turns those bands into range filters before each query, and fills currency, account and
 * assist-dimension values into the rows that come back. initAgingEntity seeds the band rows,
 * updateAgingDay relabels them after an edit and agingentityDelRow after a delete, and
 * rollbackValue mutes propertyChanged while it restores a rejected value. A hyperlink click builds
 * a narrowed query through getRptParam and addCustomParams, then opens the detail report.
 * Export-all sets the QUERY_TYPE filter item to 1, and the close callback sets it back to 0.
 */
package kd.fi.gl.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The plugin always rebuilds the band label text in agingentity itself, so the label columns stay
 * read-only and users edit only the day columns.
 */
@SdkDeprecated
public class AgingScheduleReportPlugin extends GLRptTemplatePlugin {

    /**
     * This filter item key holds 0 for an ordinary query and 1 while the export-all dialog is
     * open. It is written by beforeQuery, exportAllToExcel and closedCallBack, always through
     * setQueryType.
     */
    private final static String QUERY_TYPE = "QUERY_TYPE";

    /**
     * Each row of this entry is one band. It pairs a day boundary (overdueday, undueday) with a
     * display label (overdueage, undueage), and other methods parse that label back by splitting
     * it on " - ".
     */
    private static final String AGINGENTITY      = "agingentity";
    private final static String OVERDUE_AGE      = "overdueage";
    private final static String OVERDUE_DAY      = "overdueday";
    private final static String UNDUE_AGE        = "undueage";
    private final static String UNDUE_DAY        = "undueday";
    private final static String BOOKEDDATE       = "bookeddate";
    private final static String EXPIREDATE       = "expiredate";
    private final static String SHOWBYEXPIREDATE = "showbyexpiredate";
    private final static String SHOWBYAMOUNT     = "showbyamount";

    /**
     * The hyperlink handler matches these column keys. Each total key, and its local-currency
     * variant, decides which band lists are sent to the detail report.
     */
    private final static String COLKEY_BALTOTAL    = "baltotal";
    private final static String COLKEY_UNDUETOTAL  = "unduetotal";
    private final static String COLKEY_OVERDUETOTAL= "overduetotal";
    private final static String COLKEY_UNDUE       = "undue";
    private final static String COLKEY_OVERDUE     = "overdue";
    private final static String COLKEY_CUR         = "currencyid";

    private boolean isPropertyChanged = true; //回滚值时屏蔽属性变更处理

    private static final String ACCOUNT_NUM = "accountnum";
    private static final String ACCOUNT_NAME = "accountname";
    protected static final String REPORT_LIST_AP = "reportlistap";
    private static final String BTN_EXPORT_ALL = "exportAllAccountExcel";
    private static final String AGINGDETAILORG = "agingdetailorg";

    /**
     * These are label templates, always written as a start and an end joined by " - ". Undue bands
     * carry a leading minus: RANGE2 with 29 gives "0 - -29", and RANGE7 with 30 and 59 gives "-30
     * - -59". RANGE3, RANGE4 and RANGE6 stop at the separator, and a localized not-set suffix
     * completes them.
     */
    private static final String RANGE1 = "1 - %s";
    private static final String RANGE2 = "0 - -%s";
    private static final String RANGE3 = "0 - ";
    private static final String RANGE4 = "%s - ";
    private static final String RANGE5 = "%s - %s";
    private static final String RANGE6 = "-%s - ";
    private static final String RANGE7 = "-%s - -%s";
    private static final String AGING_UNIT = "agingunit";

    private final static Log logger = LogFactory.getLog(AgingScheduleReportPlugin.class);

    /**
     * Copies every current band row into a new other-entry map under the agingentity key and sets
     * that map on the filter. The bands then travel with a saved scheme, and loadOtherEntryFilter
     * reads them back.
     */
    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        Map<String, List<Object>> otherEntryFilter = new HashMap<>();
        DynamicObjectCollection agingEntity = this.getModel().getEntryEntity(AGINGENTITY);
        List<Object> saveEntrys = new ArrayList<>();
        for (DynamicObject entry : agingEntity) {
            saveEntrys.add(entry);

        }
        otherEntryFilter.put(AGINGENTITY, saveEntrys);
        filterInfo.setOtherEntryFilter(otherEntryFilter);
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        DynamicObjectCollection agingEntity = scheme.getDynamicObjectCollection(AGINGENTITY);
        // A scheme with no band rows leaves the current rows as they are; it does not clear them.
        if (agingEntity.size() > 0) {
            IDataModel model = this.getModel();
            // Only the two day values and the two labels of each saved row are copied. They are
            // written inside beginInit/endInit, and the entry is refreshed explicitly afterwards,
            // in the same way as initAgingEntity.
            model.beginInit();
            model.deleteEntryData(AGINGENTITY);
            model.batchCreateNewEntryRow(AGINGENTITY, agingEntity.size());
            int i = 0;
            for (DynamicObject entry : agingEntity) {
                model.setValue(UNDUE_AGE, entry.get(UNDUE_AGE), i);
                model.setValue(UNDUE_DAY, entry.get(UNDUE_DAY), i);
                model.setValue(OVERDUE_AGE, entry.get(OVERDUE_AGE), i);
                model.setValue(OVERDUE_DAY, entry.get(OVERDUE_DAY), i);
                i++;
            }
            model.endInit();
            this.getView().updateView(AGINGENTITY);
        }
    }


    /**
     * Post-processes a page of report rows in place. It sets the currency name and the account
     * column. When personal flex is enabled, it also replaces assist-dimension objects with the
     * base data version that is in effect on the booked date, matched by masterid.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        DynamicObject account = getSelectAccount();

        for (DynamicObject row : rowData) {
            String rowType = row.getString("rowtype");
            // Row type 1 is a detail row. It is named after its transaction currency, or after its
            // local currency when the filter asks for basecurrency. Row type 2 gets the localized
            // subtotal label. Other row types keep their currency name.
            if (rowType.equals("1")) {
                // 原币币种
                String curField = "currencyid";
                String curStr = queryParam.getFilter().getString("currency");
                if ("basecurrency".equals(curStr)) {
                    curField = "currencylocal";
                }
                DynamicObject currency = (DynamicObject) row.getDynamicObject(curField);
                row.set("currencyname", currency.getString("name"));
            } else if (rowType.equals("2")) {
                row.set("currencyname", ResManager.loadKDString("小计","AgingScheduleReportPlugin_1", "fi-gl-formplugin"));
            }

            // A row without its own account id falls back to the account selected in the left
            // tree. If neither exists, the account column stays empty.
            Object accountId = row.get("accountid");
            if (null != accountId) {
                row.set(ACCOUNT_NUM, accountId);
            } else {
                if (null != account) {
                    row.set(ACCOUNT_NUM, account);
                }
            }
        }

        // The assist values that come back are base data objects identified by masterid. This
        // block swaps in the id and name that are valid on the booked date, so the displayed names
        // match that date.
        if (BillParamService.flexPersonalEnable()) {
            List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();

            List<String> flexFields = flexFilterItems.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
            List<String> assistBaseCols = new ArrayList<>(10);
            //筛选flexFields字段中基础资料类型的字段
            for (String flexField : flexFields) {
                if (FlexUtils.isBaseDataAndMasteridProperty(flexField)){
                    assistBaseCols.add(flexField);
                }
            }

            // 核算维度masterId 转 基础资料id
            Map<Long, Map<String, Map<Long, DynamicObject>>> assistMasterIdToId = new HashMap<>(10);
            boolean isShowOrg = queryParam.getFilter().getBoolean("showorg");
            Long defaultOrg = getParentOrg();
            long orgid = 0;
            for (DynamicObject dyn : rowData) {
                // With showorg on, each row's own org drives the lookup, and rows with no org are
                // skipped. Otherwise every row uses the parent org from getParentOrg.
                if (isShowOrg) {
                    DynamicObject orgObj = dyn.getDynamicObject("orgname");
                    if (orgObj == null) {
                        continue;
                    }

                    orgid = orgObj.getLong("id");
                } else {
                    orgid = defaultOrg;
                }

                for (String assistBaseCol : assistBaseCols) {
                    if (!dyn.containsProperty(assistBaseCol)){
                        continue;
                    }

                    DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
                    if (assistObj == null){
                        continue;
                    }

                    long masterid = assistObj.getLong("masterid");
                    String assistTypeName = assistObj.getDynamicObjectType().getName();
                    assistMasterIdToId.computeIfAbsent(orgid, k -> new HashMap<>())
                            .computeIfAbsent(assistTypeName, k -> new HashMap<>(10))
                            .put(masterid, assistObj);
                }
            }

            // 按业务日期查询辅助核算基础资料的id和名称
            Date enddate = (Date) getModel().getValue(BOOKEDDATE);
            // One base data query is made per org and base data type, with all the collected
            // masterids in a single in-filter.
            for (Map.Entry<Long, Map<String, Map<Long, DynamicObject>>> assistDataEntry: assistMasterIdToId.entrySet()){
                orgid = assistDataEntry.getKey();
                Map<String, Map<Long, DynamicObject>> assistNumberValues = assistDataEntry.getValue();
                // 通过属性masterId的值 查询核算项目
                for (Map.Entry<String, Map<Long, DynamicObject>> assistNumberValuesEntry : assistNumberValues.entrySet()) {
                    String assistTypeName = assistNumberValuesEntry.getKey();
                    if (StringUtils.isEmpty(assistTypeName)){
                        continue;
                    }

                    String nameField = "name";
                    String nameNumberField = "number,name";
                    // 获取名称 编号 字段
                    String nameFieldCache = (String) getPageCache().get(assistTypeName);
                    if (StringUtils.isNotEmpty(nameFieldCache)) {
                        nameNumberField = nameFieldCache;
                        String[] fieldArr = nameFieldCache.split(",");
                        nameField = fieldArr[0];
                        if (Objects.equals(fieldArr[0], fieldArr[1])) {
                            nameNumberField = fieldArr[0];
                        }
                    }

                    Map<Long, DynamicObject> masterIdToId = assistNumberValuesEntry.getValue();
                    Set<Long> masterids = masterIdToId.keySet();
                    QFilter qFilter = new QFilter("masterid", "in", masterids);
                    if (DebugTrace.enable()) {
                        logger.info("AgingScheduleReportPlugin_masterid:" + (new ArrayList(masterids)).toString());
                    }

                    // Queries id, masterid and the name/number fields for orgid as of the booked
                    // date. Each result's id and name are then written onto the cached row object
                    // for its masterid.
                    DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(assistTypeName, orgid, qFilter, "id,masterid," + nameNumberField, enddate);
                    for (DynamicObject assistObj : assistObjs) {
                        DynamicObject dynamicObject = masterIdToId.get(assistObj.getLong("masterid"));
                        dynamicObject.set("id", assistObj.getLong("id"));
                        dynamicObject.set(nameField, new LocaleString(assistObj.getString(nameField)));
                    }
                }
            }

            if (DebugTrace.enable()) {
                logger.info("AgingScheduleReportPlugin_assistMasterIdToId:", DebugTraceHelper.toString(assistMasterIdToId));
            }

            // 通过原属性masterId的值填充新值id
            for (DynamicObject dyn : rowData) {
                if (isShowOrg) {
                    DynamicObject orgObj = dyn.getDynamicObject("orgname");
                    if (orgObj == null) {
                        continue;
                    }

                    orgid = orgObj.getLong("id");
                } else {
                    orgid = defaultOrg;
                }
                Map<String, Map<Long, DynamicObject>> assistNumberValues = assistMasterIdToId.get(orgid);
                for (String assistBaseCol : assistBaseCols) {
                    if (!dyn.containsProperty(assistBaseCol)){
                        continue;
                    }

                    DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
                    if (assistObj == null){
                        continue;
                    }

                    String assistTypeName = assistObj.getDynamicObjectType().getName();
                    if (!assistNumberValues.containsKey(assistTypeName)) {
                        continue;
                    }

                    Map<Long, DynamicObject> masterIdToId = assistNumberValues.get(assistTypeName);
                    DynamicObject id = masterIdToId.get(assistObj.getLong("masterid"));
                    // 设置"assistBaseCol"属性
                    dyn.set(assistBaseCol, id);
                    dyn.set(assistBaseCol+"_id",id.getLong("id"));
                }
            }
        }
    }

    private List<Tuple2<String, String>> getAssistCols(List<FilterItemInfo> flexFilterItems) {
        return null;
    }


    /**
     * 科目列仅在导出时显示，科目名称按参数设置显示
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        boolean isHideAccount = !isExportExcel();

        List<AbstractReportColumn> columns = event.getColumns();
        Long orgId = this.getParentOrg();
        // 控制内码编号，名称按会计别名参数设置
        String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
        for (AbstractReportColumn column: columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                if (ACCOUNT_NUM.equals(key) || ACCOUNT_NAME.equals(key)) {
                    col.setHide(isHideAccount);
                }
                if (ACCOUNT_NAME.equals(key)) {
                    col.setDisplayProp(accountNameField);
                }
            }
        }

    }

    /**
     * Detects an export by scanning the current thread's stack for a frame named exportExcel or
     * exportAllAccountExcel. Any frame with either method name counts, whatever class it belongs
     * to.
     */
    private boolean isExportExcel() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean isExportExcel = false;
        for (StackTraceElement element: stackTrace) {
            String methodName = element.getMethodName();
            if (methodName.equals("exportExcel") || methodName.equals("exportAllAccountExcel")) {
                isExportExcel = true;
                break;
            }
        }
        return isExportExcel;
    }

    // 获取左树选择的科目
    private DynamicObject getSelectAccount() {
        DynamicObject account = null;
        TreeView reportTree = (TreeView) this.getView().getControl("reporttreeap");
        if (reportTree != null) {
            // Only the first selected node is used, and its id must parse as a number. Any failure
            // while parsing or loading returns null, and callers treat null as "no account
            // selected".
            List<String> ids = reportTree.getTreeState().getSelectedNodeId();
            if (!ids.isEmpty()) {
                try {
                    Long accountId = Long.valueOf(ids.get(0));
                    account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
                } catch (Exception e) {}
            }
        }
        return account;
    }

    /**
     * 报表创建回调
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with the day-based bands (unit 0). orgChangeEvent then defaults the
        // expiry date and the booked date.
        initAgingEntity("0");
        //日期初始化
        orgChangeEvent();
    }

    //切换账龄单位、初始化账龄表格
    protected void initAgingEntity(String agingUnit) {
        IDataModel model = this.getModel();
        model.beginInit();

        // Unit 0 seeds four rows. The overdue days 30, 60 and 90 are labelled "1 - 30", "31 - 60"
        // and "61 - 90", and the fourth label is "91 - " plus the not-set suffix. The undue labels
        // run "0 - -29", "-30 - -59" and "-60 - -89", then "-90 - " with the suffix. The fourth
        // row's day fields are left unset.
        if("0".equals(agingUnit)) {
            model.deleteEntryData(AGINGENTITY);
            model.batchCreateNewEntryRow(AGINGENTITY, 4);
            //逾期账龄
            model.setValue(OVERDUE_DAY, 30, 0);
            model.setValue(OVERDUE_DAY, 60, 1);
            model.setValue(OVERDUE_DAY, 90, 2);
            model.setValue(OVERDUE_AGE, String.format(RANGE1, 30), 0);
            model.setValue(OVERDUE_AGE, "31 - 60", 1);
            model.setValue(OVERDUE_AGE, "61 - 90", 2);
            model.setValue(OVERDUE_AGE, ResManager.loadKDString("%s不设置","AgingScheduleReportPlugin_2", "fi-gl-formplugin", String.format(RANGE4, 91)), 3);
            //未逾期账龄
            model.setValue(UNDUE_DAY, 30, 0);
            model.setValue(UNDUE_DAY, 60, 1);
            model.setValue(UNDUE_DAY, 90, 2);
            model.setValue(UNDUE_AGE, String.format(RANGE2, 29), 0);
            model.setValue(UNDUE_AGE, "-30 - -59", 1);
            model.setValue(UNDUE_AGE, "-60 - -89", 2);
            model.setValue(UNDUE_AGE, ResManager.loadKDString("%s不设置","AgingScheduleReportPlugin_2", "fi-gl-formplugin", String.format(RANGE6, 90)), 3);
        } else if("2".equals(agingUnit)) {
            model.deleteEntryData(AGINGENTITY);
            model.batchCreateNewEntryRow(AGINGENTITY, 4);
            //逾期账龄
            model.setValue(OVERDUE_DAY, 1, 0);
            model.setValue(OVERDUE_DAY, 2, 1);
            model.setValue(OVERDUE_DAY, 3, 2);
            model.setValue(OVERDUE_AGE, String.format(RANGE5, 1, 1), 0);
            model.setValue(OVERDUE_AGE, "2 - 2", 1);
            model.setValue(OVERDUE_AGE, "3 - 3", 2);
            model.setValue(OVERDUE_AGE, ResManager.loadKDString("%s不设置","AgingScheduleReportPlugin_2", "fi-gl-formplugin", String.format(RANGE4, 3)), 3);
            //未逾期账龄
            model.setValue(UNDUE_DAY, 1, 0);
            model.setValue(UNDUE_DAY, 2, 1);
            model.setValue(UNDUE_DAY, 3, 2);
            model.setValue(UNDUE_AGE, String.format(RANGE2, 1), 0);
            model.setValue(UNDUE_AGE, "-2 - -2", 1);
            model.setValue(UNDUE_AGE, "-3 - -3", 2);
            model.setValue(UNDUE_AGE, ResManager.loadKDString("%s不设置","AgingScheduleReportPlugin_2", "fi-gl-formplugin", String.format(RANGE6, 3)), 3);
        }
        // The header and the read-only state are also applied inside init mode, so the rebuilt
        // rows have locked label columns before the entry is refreshed.
        setColumnHeaderName(agingUnit);
        //账龄表格字段只读
        setAgingEntityEnable();
        model.endInit();
        this.getView().updateView(AGINGENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList control = (ReportList) this.getControl(REPORT_LIST_AP);
        // 账龄明细报表
        control.addHyperClickListener(evt -> {
            showDetailRpt(evt);
        });

        BasedataEdit account = (BasedataEdit) getControl("account");

        //科目F7过滤：末级、往来核算且有余额的科目
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
            filters.add(new QFilter("accheck", "=", "1"));
            // The child orgs come from the page cache entry _childOrgSet. Without that entry, the
            // balance query below runs with an empty org set.
            String childOrgSetStr = ((String) getPageCache().get("_childOrgSet"));
            Set<Long> childOrgSet = new HashSet<>();
            if (childOrgSetStr != null) {
                childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
            }

            Long bookTypeId = (Long) getModel().getValue("booktype_id");
            Date bookedDate = (Date) getModel().getValue(BOOKEDDATE);
            Long periodType = (Long) getModel().getValue("periodtype_id");
            // A missing booked date is filled with today, both here and in the model. The period
            // containing that date must exist; otherwise the selector is refused with a business
            // error.
            if (Objects.isNull(bookedDate)) {
                bookedDate = new Date();
                getModel().setValue(BOOKEDDATE, bookedDate);
            }
            DynamicObject period = GLUtil.getPeriodByDate(bookedDate, periodType);
            if (period == null) {
                throw new KDBizException(ResManager.loadKDString("对应的期间不存在。", "AgingScheduleReportPlugin_20", "fi-gl-formplugin"));
            }
            long periodId = period.getLong("id");
            Long actTableId = (Long) getModel().getValue("accounttable_id");
            Set<Long> accountMasterIds = new HashSet<>(8);

            // 查询余额表,获取有余额的科目
            IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
            // 获取所有组织本位币当前余额表
            try (final DataSet endInitDataSet = reciprocalService.queryCurEndInitDataSet(childOrgSet, Collections.singleton(bookTypeId), actTableId, periodId, null)) {
                // Collects the masterids of accounts that appear in the current balance data for
                // the child orgs, book type, account table and period. The try-with-resources
                // closes the DataSet.
                for (Row row : endInitDataSet) {
                    accountMasterIds.add(row.getLong("masterid"));
                }
            }

            filters.add(new QFilter("masterid", "in", accountMasterIds));
            //按期间结束日期过滤科目
            if (period != null) {
                QFilter acctRefFilter =  BalanceTransferUtils.getAccountRefFilter(period.getDate("enddate"));
                if (acctRefFilter != null) {
                    filters.add(acctRefFilter);
                }
            }
        });

        BasedataEdit assgrp = (BasedataEdit) getControl("fieldname");

        // The assist-type selector offers only the assist items enabled on the chosen accounts.
        // With no accounts chosen, it offers every enabled assist item of the parent org's account
        // table. That list is cached in the page under "orgId-tableId" after the first lookup.
        assgrp.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection accts = (DynamicObjectCollection) getModel().getValue("account");
            List<Object> assgrpIds = new ArrayList<>();
            if (accts != null && accts.size() > 0) {
                for (DynamicObject dyo : accts) {
                    DynamicObject acct = dyo.getDynamicObject("fbasedataid");
                    DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
                    for (DynamicObject item : entry) {
                        boolean isAccheck = item.getBoolean("enaccheck");
                        // 此核算项目被勾选
                        if (isAccheck) {
                            DynamicObject asstactitem = item.getDynamicObject("asstactitem");
                            assgrpIds.add(asstactitem.getPkValue());
                        }
                    }
                }
            } else {
                long parentOrgId = getParentOrgByChildre(getOrgValue());
                Long actTableId = (Long) getModel().getValue("accounttable_id");
                String strAssgrpIds = (String) getPageCache().get(parentOrgId + "-" + actTableId);
                if (StringUtils.isEmpty(strAssgrpIds)) {
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter("checkitementry.enaccheck", "=", "1"));
                    try (DataSet dSet = AccountUtils.queryAccountDataSet(parentOrgId, actTableId, "checkitementry.asstactitem assist", filters)) {
                        while (dSet.hasNext()) {
                            assgrpIds.add(dSet.next().getLong("assist"));
                        }
                    }
                    getPageCache().put(parentOrgId + "-" + actTableId, GLUtil.toSerializedString(assgrpIds));
                } else {
                    assgrpIds = (List<Object>) GLUtil.fromSerializedString(strAssgrpIds);
                }
            }

            if (assgrpIds != null) {
                QFilter qf = new QFilter("id", "in", assgrpIds);
                param.getListFilterParameter().getQFilters().add(qf);
            }
        });
    }

    /**
     * Dispatches field changes. Everything after the guard is skipped while rollbackValue restores
     * a rejected day. Only the first entry of the change set is read, so oldVal and newVal
     * describe the first changed row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if(!this.isPropertyChanged) {
            return;
        }

        String agingUnit = (String) this.getModel().getValue(AGING_UNIT);
        ChangeData data = e.getChangeSet()[0];
        Object oldVal = data.getOldValue();
        Object newVal = data.getNewValue();

        String key = e.getProperty().getName();
        switch (key) {
            // An org change defaults the dates before reselecting the account table. A book type
            // change does the reverse: it reselects the table first, then defaults the dates.
            case "orgs":
                orgChangeEvent();
                setAccountTable();
                break;
            case "booktype":
                setAccountTable();
                setDefaultDate();
                break;
            case BOOKEDDATE:
                setAccountTable();
                break;
            case "periodtype":
                setAccountTable();
                break;
            case OVERDUE_DAY://逾期账龄
                updateAgingDay(OVERDUE_DAY, OVERDUE_AGE, oldVal, newVal, agingUnit);
                break;
            case UNDUE_DAY://未逾期账龄
                updateAgingDay(UNDUE_DAY, UNDUE_AGE, oldVal, newVal, agingUnit);
                break;

            case "account":
                DynamicObjectCollection accCols = (DynamicObjectCollection)newVal;
                if (accCols.size() == 0 ) {
                    return;
                }
                break;
            // Switching the aging unit rebuilds all band rows from the presets and discards any
            // edited days. Values other than 0 and 2 change nothing.
            case AGING_UNIT:

                if("0".equals(newVal)) {
                    this.initAgingEntity("0");
                } else
                    if("2".equals(newVal)) {
                    this.initAgingEntity("2");
                }
                break;
            default:
                break;
        }

    }


    /**
     * Re-derives the account table and the period from the booked date. It finds the period
     * containing that date, limits the account table selector to the versions returned for the
     * child orgs and book type, and selects the first of them. Both the start period and the end
     * period are then set to the found period.
     */
    private void setAccountTable() {
        String childOrgSetStr = (String)getPageCache().get("_childOrgSet");
        Set<Long> childOrgSet = new HashSet<>(6);
        if (childOrgSetStr != null) {
            childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
        }
        long bookTypeId = (Long) getModel().getValue("booktype_id");
        long periodTypeId = (Long) getModel().getValue("periodtype_id");
        Date endDate = (Date) getModel().getValue(BOOKEDDATE);
        if (Objects.isNull(endDate)) {
            endDate = new Date();
            getModel().setValue(BOOKEDDATE, endDate);
        }
        DynamicObjectCollection periods = PeriodUtil.getPeriodByDate(endDate, "id", periodTypeId, true);
        if (Objects.isNull(periods) || periods.size() == 0) {
            return;
        }
        long periodId = periods.get(0).getLong("id");

        List<Long> acctTableIds = ReportFormUtil.getVerAcctTable(new ArrayList<>(childOrgSet), bookTypeId, periodId);
        if (!acctTableIds.isEmpty()) {
            // 获取到多套版本，直接选择一套
            getModel().setValue("accounttable", acctTableIds.get(0));
            BasedataEdit acctTblEdit = (BasedataEdit) getControl("accounttable");
            acctTblEdit.setQFilters(Collections.singletonList(new QFilter("id", "in", acctTableIds)));
        }

        // 期间改变了才重新设置科目
        Long oldPeriod = (Long) getModel().getValue(GLField.id_("startperiod"));
        // oldPeriod is read before both periods are overwritten. If the start period id is
        // unchanged, the accounts are kept as they are. Otherwise ReciprocalUtils.setAccount
        // refits a non-empty account selection to the new table and period.
        getModel().setValue("startperiod", periodId);
        getModel().setValue("endperiod", periodId);
        if (oldPeriod.equals(getModel().getValue(GLField.id_("startperiod")))) {
            return;
        }

        DynamicObjectCollection accountCollection = (DynamicObjectCollection)getModel().getValue("account");
        if(accountCollection.isEmpty()) {
            return;
        }

        Long acctTableId = (Long) getModel().getValue(GLField.id_("accounttable"));
        ReciprocalUtils.setAccount(getModel(), childOrgSet, acctTableId, bookTypeId, periodId);
    }

    /**
     * 科目重新设置
     */
    protected void checkSelectAccount() {
        DynamicObjectCollection acctCol = (DynamicObjectCollection) getModel().getValue("account");
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
        if (Objects.nonNull(acctCol) && Objects.nonNull(orgs)) {
            Set<Long> acctIds = acctCol.stream().map(v -> v.getLong("fbasedataid_id")).collect( Collectors.toSet());
            Set<Long> orgIds = orgs.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());
            Long periodId = (Long) getModel().getValue(GLField.id_("endperiod"));
            Long acctTableId = (Long) getModel().getValue(GLField.id_("accounttable"));
            long bookTypeId = (Long) getModel().getValue("booktype_id");

            // Accounts are refitted using the selected orgs, the end period and the account table.
            // When the period or the table is missing, the account selection is cleared instead.
            // Nothing happens when either the account field or the orgs field is null.
            if (Objects.nonNull(periodId) && Objects.nonNull(acctTableId)) {
                ReciprocalUtils.setAccount(getModel(), orgIds, acctTableId, bookTypeId, periodId);
            } else {
                getModel().setValue("account", null);
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        //页面分账龄参数列表取值
        DynamicObjectCollection agingEntity = this.getModel().getEntryEntity(AGINGENTITY);
        // Each band row contributes its end boundary as a positive number. With the unit 0
        // presets, overdue gives [30, 60, 90] and undue gives [29, 59, 89]. Open last rows and
        // rows with day 0 add nothing.
        List<Integer> overDueRange = new ArrayList<>();
        List<Integer> unDueRange = new ArrayList<>();
        for (DynamicObject row : agingEntity) {
            String undueAge = row.getString(UNDUE_AGE);
            int undueDay = row.getInt(UNDUE_DAY);
            // 未逾期范围
            fillRangeToList(undueAge,undueDay,unDueRange);
            // 逾期范围
            String overdueAge = row.getString(OVERDUE_AGE);
            int overdueDay = row.getInt(OVERDUE_DAY);
            fillRangeToList(overdueAge,overdueDay,overDueRange);
        }
        filterInfo.addFilterItem("OVERDUERANGE", overDueRange);
        filterInfo.addFilterItem("UNDUERANGE", unDueRange);
        /* 查询标志位：0-常规查询  1- 导出Excel */
        setQueryType(queryParam, 0);

        // 设置辅助核算属性的Name和number字段
        EntryGrid entryGrid =  this.getControl("entryentity");
        // For each selected row of the assist entry, the value source's name and number property
        // names are cached under its valuesource_id, and processRowData later reads them to choose
        // which fields to query. Rows without an assist type, and manual-text assist types, are
        // skipped.
        int[] selectRows = entryGrid.getSelectRows();
        for(int idx=0; idx<selectRows.length; idx++) {
            int i = selectRows[idx];
            DynamicObject assisType = (DynamicObject)getModel().getValue("fieldname",i);
            if(Objects.isNull(assisType)) {
                continue;
            }

            String valueType = assisType.getString("valuetype");
            if (AssistValueType.isManualTxt(valueType)) {
                continue;
            }
            String valueSource = assisType.getString("valuesource_id");
            BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valueSource);
            this.getPageCache().put(valueSource, String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
        }
    }



    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        agingentityDelRow(e);
    }

    /**
     * Relabels the row that moved into the deleted position so the bands stay contiguous. Only the
     * first deleted index is handled, and deletes from entries other than agingentity are ignored.
     */
    private void agingentityDelRow(AfterDeleteRowEventArgs e) {
        if (!AGINGENTITY.equals(e.getEntryProp().getName())) {
            return;
        }

        IDataModel model = this.getModel();
        String agingUnit  = (String) model.getValue(AGING_UNIT);
        int idx = e.getRowIndexs()[0];
        DynamicObjectCollection entity = this.getModel().getEntryEntity(AGINGENTITY);
        // When the first row is deleted, the new first row starts at 1 for overdue and 0 for
        // undue. For example, a day of 60 gives "1 - 60", and for unit 0 gives "0 - -59" (unit 2
        // gives "0 - -60"). A day of 0 leaves that side's label untouched.
        if (idx == 0 && entity.size() >= 2) {
            //删除第一行，则（下一行）第一行需要重新设置账龄起始天数
            int overdueAge = (int) model.getValue(OVERDUE_DAY, 0);
            int undueAge   = (int) model.getValue(UNDUE_DAY, 0);

            if (overdueAge != 0) {
                model.setValue(OVERDUE_AGE, String.format(RANGE1, overdueAge), idx);
            }
            if (undueAge != 0) {
                model.setValue(UNDUE_AGE, String.format(RANGE2, agingUnit.equals("2") ? undueAge : undueAge - 1), idx);
            }
        } else if (idx == 0 && entity.size() == 1){
            model.setValue(OVERDUE_AGE, ResManager.loadKDString("%s不设置","AgingScheduleReportPlugin_2", "fi-gl-formplugin", RANGE3), idx);
            model.setValue(OVERDUE_DAY, 0, idx);
            model.setValue(UNDUE_AGE, ResManager.loadKDString("%s不设置","AgingScheduleReportPlugin_2", "fi-gl-formplugin", RANGE3), idx);
            model.setValue(UNDUE_DAY, 0, idx);
        } else if (idx > 0 && idx == entity.size() - 1) {
            //删除后该行成为最后一行，不设置结束天数
            int overdueAgeStart = (int) model.getValue(OVERDUE_DAY, idx - 1);
            int undueAgeStart   = (int) model.getValue(UNDUE_DAY, idx - 1);
            model.setValue(OVERDUE_AGE, ResManager.loadKDString("%s - 不设置","AgingScheduleReportPlugin_12", "fi-gl-formplugin",(agingUnit.equals("2") ? overdueAgeStart : overdueAgeStart + 1)), idx);
            model.setValue(UNDUE_AGE, ResManager.loadKDString("%s - 不设置","AgingScheduleReportPlugin_12", "fi-gl-formplugin","-" + undueAgeStart), idx);
        } else if (idx > 0 && idx < entity.size()) {
            //删除中间行，则（下一行）第一行需要重新设置账龄起始天数
            //逾期
            int overdueAgeStart = (int) model.getValue(OVERDUE_DAY, idx - 1);
            int overdueAgeEnd   = (int) model.getValue(OVERDUE_DAY, idx);
            if (overdueAgeStart != 0 && overdueAgeEnd != 0) {
                model.setValue(OVERDUE_AGE, String.format(RANGE5, overdueAgeStart + 1, overdueAgeEnd), idx);
            }
            //未逾期
            int undueAgeStart   = (int) model.getValue(UNDUE_DAY, idx - 1);
            int undueAgeEnd     = (int) model.getValue(UNDUE_DAY, idx);
            if (undueAgeStart != 0 && undueAgeEnd != 0) {
                model.setValue(UNDUE_AGE, String.format(RANGE7, agingUnit.equals("2") ? undueAgeStart + 1 : undueAgeStart, agingUnit.equals("2") ? undueAgeEnd: undueAgeEnd - 1 ), idx);
            }
        }
    }

    /**
     * Newly added band rows get read-only label columns. The export-all operation opens its dialog
     * only after the operation has completed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            // 新增行
            case "newentry":
                setAgingEntityEnable();
                break;
            case "exportallaccountexcel":
                exportAllToExcel();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Both export operations first require the permission item for every queried org. exportexcel
     * also needs root account nodes in the left tree and a selected account. Each failing check
     * cancels the operation and shows its own tip, so both tips can appear together.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate sourceOperate = (AbstractOperate) args.getSource();
        String key = sourceOperate.getOperateKey();
        if (key.equals("exportexcel") || key.equals("exportallaccountexcel")) {
            if (!checkPermission("4730fc9f000004ae")) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("无“%s”的“导出”权限，请联系管理员。",
                                "SubsiDiaryTreeFormRpt_20", "fi-gl-formplugin"),
                        getView().getFormShowParameter().getFormConfig().getCaption().toString()));
                args.setCancel(true);
                return;
            }
        }

        if ("exportexcel".equals(key)) {
            // 检查左侧账户树
            ReportTree reportTree = (ReportTree) this.getView().getControl("reporttreeap");
            boolean hasAccount = false;
            if (reportTree != null) {
                TreeModel treeModel = reportTree.getReportModel().getTreeModel();
                List<TreeNode> nodes = treeModel.getNodes();
                if (!CollectionUtils.isEmpty(nodes)) {
                    for (TreeNode node : nodes) {
                        // A root account node is one whose parent id is "0".
                        if (Objects.equals("0", node.getParentid())) {
                            hasAccount = true;
                            break;
                        }
                    }
                }
            }

            if (!hasAccount) {
                this.getView().showTipNotification(ResManager.loadKDString("科目数据为空，不能导出。", "AgingScheduleReportPlugin_14", "fi-gl-formplugin"));
                args.setCancel(true);
            }

            // 检查选中的科目
            DynamicObject account = getSelectAccount();
            if (account == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择左树科目查询后导出。", "AgingScheduleReportPlugin_16", "fi-gl-formplugin"));
                args.setCancel(true);
            }
        }
    }


    /**
     * Opens the aging detail report in a new main tab with a query built from the clicked row.
     * Nothing opens when getRptParam returns null. The detail also receives the report's custom
     * params, the account table id, the row's local currency and the band ranges from
     * addCustomParams.
     */
    private void showDetailRpt(HyperLinkClickEvent evt) {
        ReportShowParameter parameter = new ReportShowParameter();
        //明细表单id
        parameter.setFormId("gl_rpt_agingdetail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = this.getRptParam();
        if (queryParam == null) {
            return;
        }
        parameter.setQueryParam(queryParam);
        parameter.getCustomParams().putAll(queryParam.getCustomParam());
        parameter.setCustomParam("accounttable", String.valueOf(queryParam.getFilter().getLong("accounttable")));
        int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
        ReportList control = (ReportList) this.getControl(REPORT_LIST_AP);
        DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
        parameter.setCustomParam("currencylocal", rowData.getLong("currencylocal.id"));
        addCustomParams(parameter, evt);
        getView().showForm(parameter);
    }

    /**
     * Builds a fresh filter for the detail report from the current query filter and the clicked
     * row. It returns null when no row is current, when the left tree is missing, or when no leaf
     * account of the selected tree node survives getAcctIdByFilterItem.
     */
    protected ReportQueryParam getRptParam() {

        int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
        ReportList control = (ReportList) this.getControl(REPORT_LIST_AP);
        DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
        if (rowData == null) {
            return null;
        }
        ReportTree reportTree = (ReportTree) this.getControl("reporttreeap");
        if (reportTree == null) {
            return null;
        }

        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();

        FilterInfo filter = new FilterInfo();
        // 账簿类型
        filter.addFilterItem("booktype", info.getLong("booktype"));
        // 核算组织
        filter.addFilterItem("orgview", info.getDynamicObject("orgview"));
        // 开始期间
        filter.addFilterItem("startperiod", info.getLong("startperiod"));
        // 结束期间
        filter.addFilterItem("endperiod", info.getLong("endperiod"));
        // 期间类型
        filter.addFilterItem("periodtype", info.getLong("periodtype"));
        filter.addFilterItem(BOOKEDDATE, info.getDate(BOOKEDDATE));
        filter.addFilterItem(EXPIREDATE, info.getDate(EXPIREDATE));
        filter.addFilterItem("accounttable", info.getDynamicObject("accounttable"));
        filter.addFilterItem("accountlevel", info.getString("accountlevel"));

        filter.addFilterItem(SHOWBYEXPIREDATE, info.getBoolean(SHOWBYEXPIREDATE));
        filter.addFilterItem(SHOWBYAMOUNT, info.getBoolean(SHOWBYAMOUNT));
        boolean isShowOrg = info.getBoolean("showorg");
        filter.addFilterItem("showorg", isShowOrg);

        // 核算组织
        Long parentOrg = getParentOrg();
        long rowOrgId = rowData.getLong("orgname.id");
        // agingdetailorg is added only when orgs are shown and the row carries an org.
        // addCustomParams later forwards it to the detail report.
        if (isShowOrg && rowOrgId != 0 ) {
            // 在汇总额分组显示核算组织时明细报表需要展开核算组织使用
            filter.addFilterItem(AGINGDETAILORG,rowData.getLong("orgname.id"));
        }
        filter.addFilterItem("org", parentOrg);
        filter.addFilterItem("orgs", info.getDynamicObjectCollection("orgs"));

        // 币别
        String currencyFilter = info.getString("currency");
        if ("basecurrency".equals(currencyFilter)) {
            filter.addFilterItem("currency", currencyFilter);
        } else {
            filter.addFilterItem("currency", rowData.getLong("currencyid.id"));
        }

        // 设置核算字段多值
        List<FilterItemInfo> items = param.getFilter().getFlexFilterItems();
        Set<String> flexFieldSet = new LinkedHashSet<>(items.size());
        items.forEach(v -> flexFieldSet.add(v.getPropName()));
        List<FilterItemInfo> flexItems = new ArrayList<>(flexFieldSet.size());
        for (String flexField : flexFieldSet) {
            HashSet<Long> vals = new HashSet<>();
            String propertyName = flexField+".id";
            if (!rowData.containsProperty(flexField)){
                continue;
            }

            Long val = rowData.getLong(propertyName);
            // An id of 0 means the row holds no single assist value. For a subtotal row, the
            // filter then takes every value chosen for that flex field in the assist entry. Other
            // rows get an empty value set.
            if (val == 0) {
                if (rowData.getString("rowtype").equals("2")) {
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                    for (DynamicObject row : entryentity) {
                        DynamicObject fieldname = row.getDynamicObject("fieldname");
                        if (fieldname == null
                                || !flexField.equals(fieldname.get("flexfield"))) {
                            continue;
                        }
                        DynamicObjectCollection valNameColl = row.getDynamicObjectCollection("value");
                        if (valNameColl.size() > 0) {
                            for (DynamicObject valDyn : valNameColl) {
                                Long id = valDyn.getLong("fbasedataid_id");
                                vals.add(id);
                            }
                        }
                    }
                }
            }else {
                vals.add(val);
            }
            FilterItemInfo itemInfo = new FilterItemInfo(flexField, vals, "in");
            flexItems.add(itemInfo);
        }
        filter.setFlexFilterItems(flexItems);

        // 设置核算属性列 id值和 上级明细表字段关联
        CommonAssistUtil.addComassitHyperParam(param, rowData, filter);

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);

        // 左侧科目树选中的科目id,拼装入参
        Set<Long> acctIds = getAcctIdByFilterItem(filter);
        if (Objects.isNull(acctIds) || acctIds.size() == 0) {
            return null;
        }
        // The detail query carries the account ids, the aging unit from the original filter, and
        // whether the clicked row is a subtotal.
        Map<String, Object> customParam = new HashMap<>(1);
        customParam.put("accountFilter", acctIds);
        customParam.put(AGING_UNIT, info.getString(AGING_UNIT));
        customParam.put("issubtotal", rowData.getString("rowtype").equals("2"));
        queryParam.getCustomParam().putAll(customParam);
        return queryParam;
    }
    //取当前选择树节点科目,且和账龄分析表中科目有交集，有交集则下钻传递
    protected Set<Long> getAcctIdByFilterItem(FilterInfo filter) {

        // Returns null when no tree node was recorded as curSelectNode. As a side effect, the
        // passed filter gets an account item set to that node.
        ReportQueryParam queryParam = getQueryParam();
        DynamicObject selectNode = (DynamicObject)queryParam.getCustomParam().get("curSelectNode");
        if (Objects.isNull(selectNode)) {
            return null;
        }

        // 查询科目选中树节点以下的所有末级节点
        MulOrgQPRpt qParam = new MulOrgQPRpt(filter, "gl_rpt_agingschedule");
        filter.addFilterItem("account", selectNode);

        Set<Long> acctIdSet = new HashSet<>(1);
        // Finds the leaf accounts under the node's longnumber for the child orgs, account table
        // and end period taken from MulOrgQPRpt. When the query has an account filter, only ids
        // also in that filter are kept.
        QFilter extFilter = new QFilter("isleaf", "=", "1");

        try (DataSet dataSet = RptAccountServiceHelper.queryAccountData(
                new ArrayList<>(qParam.getChildOrg()),
                qParam.getAccountTable(), qParam.getEndPeriod(), 
                "id",
                Sets.newHashSet(selectNode.getString("longnumber")), extFilter)) {
            while (dataSet.hasNext()) {
                acctIdSet.add(dataSet.next().getLong("id"));
            }
        }

        // 取选中科目
        FilterInfo info = queryParam.getFilter();
        DynamicObjectCollection acctCol = (DynamicObjectCollection) info.getFilterItem("account").getValue();
        if (Objects.nonNull(acctCol)) {
            Set<Long> acctIds = acctCol.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            acctIdSet.retainAll(acctIds);
        }

        return acctIdSet;
    }
    //处理超链接点击行为
    private void addCustomParams(ReportShowParameter parameter, HyperLinkClickEvent evt) {
        String name = evt.getFieldName();
        // agingrange maps true to the overdue ranges and false to the undue ranges. Each is a list
        // of (start, end) tuples produced by convertToRange.
        Map<Boolean, List<Tuple<Integer, Integer>>> rangeMap = new HashMap<>();
        DynamicObjectCollection agingEntity = this.getModel().getEntryEntity(AGINGENTITY);
        // Total columns send whole band lists. Balance totals send both sides, undue totals send
        // only undue, and overdue totals send only overdue; local-currency variants behave the
        // same. Any other name ending in total sends an empty map.
        if (name.endsWith("total") || name.endsWith("totallocal") ) {
            List<Tuple<Integer, Integer>> undueRange = new ArrayList<>();
            List<Tuple<Integer, Integer>> overdueRange = new ArrayList<>();
            for (DynamicObject row : agingEntity) {
                String undueAge = row.getString(UNDUE_AGE);
                String overdueAge = row.getString(OVERDUE_AGE);
                this.convertToRange(undueAge, undueRange);
                this.convertToRange(overdueAge, overdueRange);
            }
            switch (name)
            {
                case COLKEY_BALTOTAL:
                case "localbaltotal":
                    rangeMap.put(true, overdueRange);
                    rangeMap.put(false, undueRange);
                    break;
                case COLKEY_UNDUETOTAL:
                case "unduetotallocal":
                    rangeMap.put(false, undueRange);
                    break;
                case COLKEY_OVERDUETOTAL:
                case "overduetotallocal":
                    rangeMap.put(true, overdueRange);
                    break;
                default:
                    break;
            }
        } else {
            // For names starting with overdue or undue, the first run of digits in the name picks
            // the band row. For example, a name such as overdue2 sends row 2's overdue label, so
            // "61 - 90" becomes (61, 90). Names with no digits send an empty map.
            if (name.startsWith(OVERDUE_AGE.replace("age", ""))) {
                Pattern p = Pattern.compile("\\d+");
                Matcher matcher = p.matcher(name);
                if(matcher.find()) {
                    Integer index = Integer.valueOf(matcher.group());
                    String overdueAge = (String)this.getModel().getValue(OVERDUE_AGE, index);
                    List<Tuple<Integer, Integer>> range = new ArrayList<>();
                    this.convertToRange(overdueAge, range);
                    rangeMap.put(true, range);
                }
            } else if (name.startsWith(UNDUE_AGE.replace("age", ""))) {
                Pattern p = Pattern.compile("\\d+");
                Matcher matcher = p.matcher(name);
                if(matcher.find()) {
                    Integer index = Integer.valueOf(matcher.group());
                    String undueAge = (String)this.getModel().getValue(UNDUE_AGE, index);
                    List<Tuple<Integer, Integer>> range = new ArrayList<>();
                    this.convertToRange(undueAge, range);
                    rangeMap.put(false, range);
                }
            }
        }
        parameter.setCustomParam("agingrange", rangeMap);
        //传递明细核算组织
        if (parameter.getReportQueryParam().getFilter().containProp(AGINGDETAILORG)) {
            parameter.setCustomParam("agingdetailorg", parameter.getReportQueryParam().getFilter().getLong(AGINGDETAILORG));
        }
    }

    /**
     * Parses a band label into (start, end). "31 - 60" gives (31, 60), "0 - -29" gives (0, -29),
     * and an open label whose end is the not-set text gives (start, 0). Empty labels, and labels
     * without exactly one " - " separator, add nothing.
     */
    private void convertToRange(String strAge, List<Tuple<Integer, Integer>> range) {
        if (!StringUtils.isEmpty(strAge)) {
            String[] arr = strAge.split(" - ");
            if (arr.length == 2) {
                int minDay = Integer.parseInt(arr[0]);
                String maxDay = arr[1].trim();
                if (!NumberUtils.isNumber(maxDay)) {
                    range.add(new Tuple<>(minDay, 0));
                } else {
                    range.add(new Tuple<>(minDay, Integer.valueOf(maxDay)));
                }
            }
        }
    }

    /**
     * Validates a new day boundary for the current band row, then rewrites the labels of that row
     * and the next one. A rejected value shows a tip and is rolled back, and 0 only clears the
     * row's label. Each boundary must be greater than the previous row's day and less than the
     * next row's day, unless the next row's day is 0.
     */
    protected void updateAgingDay(String fieldKey, String updateFieldKey, Object oldVal, Object newVal, String agingUnit) {
        IDataModel model = this.getModel();
        int idx = model.getEntryCurrentRowIndex(AGINGENTITY);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(AGINGENTITY);
        int rowCount = entity.size();
        if(idx < 0 || idx >= rowCount) {
            this.getView().showTipNotification(ResManager.loadKDString("输入行的范围超出单据体大小。","AgingScheduleReportPlugin_6", "fi-gl-formplugin"));
            this.rollbackValue(fieldKey, oldVal, idx);
            return;
        }

        // 天/年
        String unitDesc ="0".equals(agingUnit) ? ResManager.loadKDString("天数", "AgingScheduleReportPlugin_19", "fi-gl-formplugin") : ResManager.loadKDString("年数", "AgingScheduleReportPlugin_18", "fi-gl-formplugin");
        // Undue labels put a minus sign before both numbers; overdue labels have none.
        String tagField = fieldKey.equals(OVERDUE_DAY) ? "" : "-";
        int rangeDay = Integer.parseInt(newVal.toString());
        if(rangeDay < 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能为负数，请重新设置。","AgingScheduleReportPlugin_7", "fi-gl-formplugin"), unitDesc));
            this.rollbackValue(fieldKey, oldVal, idx);
            return;
        }

        if(rangeDay == 0) {
            //清空
            model.setValue(updateFieldKey, "", idx);
            return;
        }

        Integer preRowDay = (Integer) this.getModel().getValue(fieldKey, idx - 1);
        Integer nextRowDay = (Integer) this.getModel().getValue(fieldKey, idx + 1);
        if( preRowDay != null && preRowDay.compareTo(rangeDay) >= 0) {
            //本行设置的天数应大于上一行的天数
            this.getView().showTipNotification(String.format(ResManager.loadKDString("本行设置的%1$s应大于上一行设置的%2$s。","AgingScheduleReportPlugin_8", "fi-gl-formplugin"), unitDesc, unitDesc));
            this.rollbackValue(fieldKey, oldVal, idx);
            return;
        }
        if( nextRowDay != null && nextRowDay != 0 && nextRowDay.compareTo(rangeDay) <= 0) {
            //本行设置的%1$s应小于下一行设置的%2$s。
            //最后一行天数为0才可以取一样天数，比如2-2,3-3
            this.getView().showTipNotification(String.format(ResManager.loadKDString("本行设置的%1$s应小于下一行设置的%2$s。","AgingScheduleReportPlugin_10", "fi-gl-formplugin"), unitDesc, unitDesc));
            this.rollbackValue(fieldKey, oldVal, idx);
            return;
        }
        //当前天数
        int curDays = (fieldKey.equals(OVERDUE_DAY) ? 1 : -1);
        //第一行开始天数
        int firstRowStart = (fieldKey.equals(OVERDUE_DAY) ? 1 : 0);
        //第一行结束天数、中间行结束天数
        int firstRowEndAndMiddleRowEnd = (fieldKey.equals(OVERDUE_DAY) ? rangeDay : rangeDay - 1);
        //最后一行开始天数
        int endRowStart = (fieldKey.equals(OVERDUE_DAY) ? rangeDay + 1 : rangeDay);
        //下一行开始天数（中间行）
        int nextRowStart = (fieldKey.equals(OVERDUE_DAY) ? rangeDay + 1 : rangeDay);

        // Year units (2) make each band end on the entered value and start the next band at value
        // plus one, so the unit-0 offset of one does not apply.
        if ("2".equals(agingUnit)) {
            firstRowEndAndMiddleRowEnd = rangeDay;
            endRowStart = rangeDay;
            nextRowStart = rangeDay + 1;
        }

        // curDays tracks the previous row's day as the loop advances. Example, unit 0, overdue
        // days 30, 60 and 90 with row 1 changed to 45: row 1 becomes "31 - 45" and row 2 becomes
        // "46 - 90". The same change on the undue side gives "-30 - -44" and "-45 - -89".
        for (int i = 0; i < rowCount; i++) {
            if (i == idx) {
                if (idx == 0) {
                    model.setValue(updateFieldKey, String.format(RANGE4 + tagField + "%s", firstRowStart, firstRowEndAndMiddleRowEnd), idx);

                } else {

                    //中间行
                    int middleRowStart = "0".equals(agingUnit) ? (fieldKey.equals(OVERDUE_DAY) ? curDays + 1 : curDays) : curDays + 1;
                    model.setValue(updateFieldKey, String.format(tagField + "%s" + " - " + tagField + "%s", middleRowStart, firstRowEndAndMiddleRowEnd), idx);

                }
                i++;
                int nextIdx = i;
                // When the edited row was the last one, a new row is appended as the open band and
                // its label columns are locked. For example, overdue 45 with unit 0 gives "46 - "
                // plus the not-set suffix.
                if (nextIdx >= rowCount) {
                    //创建最后一行
                    nextIdx = model.createNewEntryRow(AGINGENTITY);
                    model.setValue(updateFieldKey, ResManager.loadKDString("%1$s%2$s - 不设置","AgingScheduleReportPlugin_13", "fi-gl-formplugin", tagField, endRowStart), nextIdx);
                    setAgingEntityEnable();
                } else {
                    DynamicObject nextRow = (DynamicObject) entity.get(nextIdx);
                    //下一行设置的逾期天数
                    int nextDays = nextRow.getInt(fieldKey);
                    //下一行结束天数
                    int nextRowEnd = "0".equals(agingUnit) ? (fieldKey.equals(OVERDUE_DAY) ? nextDays : nextDays - 1) : nextDays;

                    // A next row that is not the last gets a closed label ending at its own day,
                    // minus one for undue with unit 0. If the next row is the last, it is
                    // relabelled as the open band starting at endRowStart.
                    if (nextIdx <= rowCount - 2) {

                        //下一行为中间行
                        model.setValue(updateFieldKey, String.format(tagField + "%s" + " - " + tagField + "%s", nextRowStart, nextRowEnd), nextIdx);

                    } else {

                        //下一行为最后一行
                        model.setValue(updateFieldKey,ResManager.loadKDString("%1$s%2$s - 不设置","AgingScheduleReportPlugin_13", "fi-gl-formplugin", tagField, endRowStart), nextIdx);
                    }

                }
                break;
            }
            DynamicObject row = (DynamicObject) entity.get(i);
            //当前行设置逾期天数
            curDays = row.getInt(fieldKey);

        }

    }

    //天数校验不通过时，恢复设置的天数
    private void rollbackValue(String fieldKey, Object oldVal, int idx) {
        // The guard flag stops propertyChanged from validating the restored value again. A null
        // old value is restored as 0.
        this.isPropertyChanged = false;
        if(oldVal == null) oldVal = 0;
        this.getModel().setValue(fieldKey, oldVal, idx);
        this.isPropertyChanged = true;
    }

    //设置表格只读
    private void setAgingEntityEnable() {
        // Locks both label columns row by row, so it has to be called again whenever rows are
        // added.
        int rowCount = this.getModel().getEntryRowCount(AGINGENTITY);
        for(int i = 0; i < rowCount; i++) {
            this.getView().setEnable(false, i, OVERDUE_AGE, UNDUE_AGE);
        }
    }

    /**
     * Runs after a saved scheme loads. It restores the scheme's booked and expiry dates inside
     * init mode, defaults a missing aging unit to 0, relocks the labels, and refits the accounts.
     * It then sets the day header from the scheme's unit, using days when the unit is absent.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        this.getModel().beginInit();
        this.getModel().setValue(BOOKEDDATE, scheme.get(BOOKEDDATE));
        this.getModel().setValue(EXPIREDATE, scheme.get(EXPIREDATE));
        if(scheme.getString(AGING_UNIT) == null) {
            this.getModel().setValue(AGING_UNIT, "0");
        }
        this.getModel().endInit();
        this.getView().updateView(BOOKEDDATE);
        this.getView().updateView(EXPIREDATE);
        this.getView().updateView(AGING_UNIT);

        setAgingEntityEnable();

        // 重新设置科目
        checkSelectAccount();
        setColumnHeaderName(scheme.getString(AGING_UNIT));
    }

    /**
     * The expiry date becomes TimeServiceHelper.now. When a start period exists, the booked date
     * becomes that period's end date if it is earlier than now, and now otherwise. When the page
     * cache holds _minPeirodId, the booked date picker cannot go earlier than that period's begin
     * date.
     */
    private void setDefaultDate() {
        IDataModel model = this.getModel();
        DynamicObject period = (DynamicObject)model.getValue("startperiod");
        Date dtNow = TimeServiceHelper.now();
        model.setValue(EXPIREDATE, dtNow);
        if(period != null) {
            Date enddate = (Date)period.get("enddate");
            // 获取最小的账簿开启期间的开始日期,作为业务日期的最小值
            String minPeirodIdStr = (String) getPageCache().get("_minPeirodId");
            if (StringUtils.isNotEmpty(minPeirodIdStr)) {
                DynamicObject minPeriodDyn = PeriodUtil.getPeriodByPeriodId(Long.parseLong(minPeirodIdStr), "begindate");
                if (minPeriodDyn != null) {
                    DateEdit dateEdit = (DateEdit)this.getView().getControl("bookeddate");
                    dateEdit.setMinDate(minPeriodDyn.getDate("begindate"));
                }
            }
            if (enddate.before(dtNow)) {
                model.setValue(BOOKEDDATE, enddate);
            } else {
                model.setValue(BOOKEDDATE, dtNow);
            }
        }
    }
    /**
     * 核算组织切换事件
     */
    private void orgChangeEvent() {

        setDefaultDate();
    }

    /**
     * Prefixes the displayed filter text with the localized org label, a colon and the parent
     * org's name. Single-org mode leaves the text unchanged, and a missing or zero parent org
     * gives an empty name.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {

        boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
        if(isSingleOrgManageMode) {
            return;
        }

        Long parentOrg = getParentOrg();
        String name = "";
        if(parentOrg != null && parentOrg.longValue() != 0) {
            DynamicObject  org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org", "name");
            name = org.getString("name");
        }
        evt.setFormatedFilterString(String.format(ResManager.loadKDString("核算组织%1$s%2$s; %3$s", "SubLedgerFormRpt_100", "fi-gl-formplugin"), "：", name, evt.getFormatedFilterString()));
    }

    @Override
    protected BasedataEdit getOrgEdit() {
        return (BasedataEdit) getControl("orgs");
    }

    /**
     * Returns the ids of the orgs in the multi-select orgs field, in the field's order.
     */
    @Override
    protected List<Long> getOrgValue() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
        return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * A null or zero id clears the org field; any other id selects just that one org.
     */
    @Override
    protected void setDefaultOrg(Long orgId) {
        if (orgId == null || orgId.longValue() == 0) {
            getModel().setValue("orgs", null);
        } else {
            getModel().setValue("orgs", new Long[] {orgId});
        }
    }


    /**
     * Reads the org ids from the orgs filter item. A missing item or a null value yields an empty
     * list.
     */
    @Override
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<>();

        FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
        if (itemInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                for(DynamicObject dyn : value){
                    result.add(dyn.getLong("id"));
                }
            }
        }
        return result;
    }
    /**
     * Adds the absolute end of a band label: "-30 - -59" adds 59. Rows with day 0, empty labels,
     * and ends that are not integers, such as the not-set text, add nothing.
     */
    private void fillRangeToList(String ageVal,Integer dayVal,List<Integer> range){
        if (dayVal == 0 || StringUtils.isEmpty(ageVal)) {
            return;
        }
        String[] arr = ageVal.split(" - ");
        if (arr.length == 2) {
            String maxDay = arr[1];
            try {
                int day = Integer.parseInt(maxDay);
                range.add(Math.abs(day));
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Marks the query as an export, collects the root account nodes of the left tree, and opens
     * the modal export-all dialog with the query and the accounts serialized to Base64. If no
     * accounts are loaded, a tip is shown instead. Before the dialog opens, the list's second
     * column is unhidden and accountid is hidden.
     */
    private void exportAllToExcel() {
        ReportQueryParam queryParam = this.getQueryParam();
        // 标记为导出
        setQueryType(queryParam, 1);
        ReportList list = (ReportList) this.getControl(REPORT_LIST_AP);

        ReportTree reportTree = (ReportTree) this.getView().getControl("reporttreeap");
        DynamicObject [] accounts = new DynamicObject[0];
        if (reportTree != null) {
            TreeModel treeModel = reportTree.getReportModel().getTreeModel();
            List<TreeNode> nodes = treeModel.getNodes();
            if (!CollectionUtils.isEmpty(nodes)) {
                List<Long> ids = new ArrayList<>();
                for (TreeNode node : nodes) {
                    if (Objects.equals("0", node.getParentid())) {
                        ids.add(Long.valueOf(Long.parseLong(node.getId())));
                    }
                }

                try {
                    accounts = BusinessDataServiceHelper.load("bd_accountview", "id", new QFilter[] { new QFilter("id", "in", ids) });
                } catch (Exception e) {}
            }
        }

        if (accounts.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("科目数据为空，不能导出所有。", "AgingScheduleReportPlugin_11", "fi-gl-formplugin"));
            return;
        }

        List<AbstractReportColumn> columns = list.getReportModel().getColumns();

        ReportColumn col2 = (ReportColumn)columns.get(1);
        col2.setHide(false);

        setHiddenColumn(columns, "accountid");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reportexportall");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
        showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
        showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
        showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(accounts));
        showParameter.setCloseCallBack(new CloseCallBack(this, "exportAllToExcel"));
        this.getView().showForm(showParameter);
    }

    /**
     * When the export-all dialog closes, the query type goes back to 0 and the query param is
     * stored again in the report cache for this page, so later queries run as ordinary ones.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        if (Objects.equals(e.getActionId(), "exportAllToExcel")) {
            ReportQueryParam queryParam = this.getQueryParam();
            setQueryType(queryParam, 0);
            IReportCache reportCache = ReportCacheManager.getInstance().getCache();
            reportCache.setReportQueryParam(getView().getPageId(), queryParam);
        }

    }

    /**
     * Updates an existing item in place, so repeated calls never add a second QUERY_TYPE entry.
     */
    private void setQueryType(ReportQueryParam queryParam, int type) {
        FilterItemInfo queryType = queryParam.getFilter().getFilterItem(QUERY_TYPE);
        if (queryType == null) {
            queryParam.getFilter().addFilterItem(QUERY_TYPE, type);
        } else {
            queryType.setValue(type);
        }
    }

    /**
     * Hides every ReportColumn whose field key matches one of the given keys; other column types
     * are skipped.
     */
    private void setHiddenColumn(List<AbstractReportColumn> columns, String... columnKeys) {
        for (String columnKey : columnKeys) {
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn && columnKey.equals(((ReportColumn)column).getFieldKey())) {
                    ((ReportColumn) column).setHide(Boolean.TRUE);
                }
            }
        }
    }

    //检查权限
    private boolean checkPermission(String permItemId) {
        // Passes when the user holds the permission item for all orgs, or when every org in the
        // query filter is among the permitted ones. The org list comes from orgs when the filter
        // has that item, and from the single org value otherwise.
        String entityId = getView().getEntityId();
        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        List<Long> orgs;
        if (filterInfo.containProp("orgs")) {
            DynamicObjectCollection dyns = (DynamicObjectCollection) filterInfo.getDynamicObjectCollection("orgs");
            orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        } else {
            orgs = Collections.singletonList(filterInfo.getLong("org"));
        }

        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", appId, entityId, permItemId);
        return permOrgResult.hasAllOrgPerm() || permOrgResult.getHasPermOrgs().containsAll(orgs);
    }

    //切换账龄单位、修改天数列的headerName
    protected void setColumnHeaderName(String agingUnit) {
        getModel().getDataEntityType();
        EntryGrid grid = this.getControl(AGINGENTITY);
        LocaleString headerColumnName;
        // Unit 2 labels both day columns as years; every other unit, null included, labels them as
        // days.
        if("2".equals(agingUnit)) {
            headerColumnName = ResManager.getLocaleString("年数", "AgingScheduleReportPlugin_18", "fi-gl-formplugin");
        } else {
            headerColumnName = ResManager.getLocaleString("天数", "AgingScheduleReportPlugin_19", "fi-gl-formplugin");
        }
        grid.setColumnProperty(OVERDUE_DAY, "header", headerColumnName);
        grid.setColumnProperty(UNDUE_DAY, "header", headerColumnName);


    }

}
