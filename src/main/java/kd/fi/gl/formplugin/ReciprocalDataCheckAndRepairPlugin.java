/*
 * Runs a report form for checking and repairing reciprocal account data. The filter panel cascades
 * from organization to book type to account table: each choice narrows the next picker and fills
 * in a default, and the single selected org is handed from setEntityBookType to setBook through
 * the page cache key reci_childOrgSet. The check type combo is filled from
 * ReciprocalDataRepairEnum. Repair-all needs a Yes on a confirmation box, writes an operation log,
 * then hands the current query parameters to the service for that check type. The trans action
 * runs one transaction per qualifying org: it reverses write-offs on non-master current-account
 * records, deletes those records, then calls the remote enable service.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.accounttableref.SingleOrgExcuteParam;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

public class ReciprocalDataCheckAndRepairPlugin extends AbstractReportFormPlugin {

    /**
     * Control keys: checktype is the combo field holding the chosen check type code; the other
     * constants are toolbar item keys that itemClick switches on.
     */
    public static final String CHECKTYPE = "checktype";
    public static final String CHECKBTN = "check";
    public static final String REPAIRSELECTEDBTN = "repairselected";
    public static final String TRANS = "trans";
    public static final String REPAIRALLBTN = "repairall";
    private static Log logger = LogFactory.getLog(ReciprocalDataCheckAndRepairPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick only receives clicks from the toolbarap container once this listener is
        // registered.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 将pageid传至后台。
     *
     * @param queryParam 本次报表定义主动设置的查询参数
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The page id is the only custom parameter sent with each query, so the query side reaches
        // anything else about this page through it.
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("pageId", this.getView().getPageId());
        queryParam.setCustomParam(paramMap);
        super.beforeQuery(queryParam);
    }

    /**
     * 处理表格行数据
     *
     * @param gridPK       表格主键
     * @param rowData      有序行记录集
     * @param queryParam   本次报表定义主动设置的查询参数
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IFormView view = this.getView();
        // Keys not listed here fall to the empty default and are ignored.
        switch (evt.getItemKey()) {
            case REPAIRSELECTEDBTN:
                // Selected-row repair only shows this notice; repairSelected is not called from
                // here.
                view.showTipNotification(ResManager.loadKDString("暂不支持单选修复，请修复全部。",
                        "ReciprocalDataCheckAndRepairPlugin_15", "fi-gl-formplugin", new Object[0]));
                break;
            case REPAIRALLBTN:
                // The callback id is REPAIRALLBTN, which confirmCallBack matches, so the repair
                // itself runs only after the user answers Yes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REPAIRALLBTN, this);
                view.showConfirm(ResManager.loadKDString("确定修复查询条件下所有数据吗？", "ReciprocalDataCheckAndRepairPlugin_0", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                break;
            case TRANS:
                reciTrans();
                break;
            default:
        }
    }

    //多选修复
    private void repairSelected() {
        // Maps each selected grid row index to that row's id, writes an operation log, then passes
        // the ids and the check type to the matching service; an empty returned message means
        // success and refreshes the report, and any other message is shown as a tip.
        IFormView view = this.getView();
        String checkType = (String) this.getModel().getValue(CHECKTYPE);

        ReportList control = (ReportList) this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();

        // A null or empty selection shows a prompt and touches neither the log nor the service.
        if (rowIdxs != null && rowIdxs.length > 0) {
            List<Long> selectedIds = new ArrayList<>(16);
            for (int i = 0; i < rowIdxs.length; i++) {
                DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
                selectedIds.add(rowData.getLong("id"));
            }
            IDataCheckAndRepairService checkAndRepairService = ReciprocalDataRepairUtil.getDataCheckAndRepairService(checkType);
            //多选修复
            ReciprocalDataRepairEnum repairEnum = ReciprocalDataRepairEnum.getDataRepairEnumByCode(checkType);
            String desc = repairEnum.getDesc();

            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("多选修复。", "ReciprocalDataCheckAndRepairPlugin_13", "fi-bd-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("多选修复-%1$s", "ReciprocalDataCheckAndRepairPlugin_11", "fi-gl-formplugin");
            String[] descParams = new String[]{desc};

            // The log entry is written before the repair, so the attempt is recorded even when the
            // service returns an error message.
            new OpLogHelper().addOperateLog(this.getView(), 0L, "reciprocalSelectedFix", REPAIRSELECTEDBTN, opNameBridge, opDescBridge, descParams);
            String message = checkAndRepairService.repairSelected(checkType, selectedIds);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
            } else {
                this.getView().invokeOperation("refresh");
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("请选择需要修复的行。",
                    "ReciprocalDataCheckAndRepairPlugin_1", "fi-gl-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the repair-all callback answered with Yes goes on; other callbacks or a No are
        // ignored.
        if (evt.getCallBackId().equals(REPAIRALLBTN) && MessageBoxResult.Yes.equals(evt.getResult())) {
            IDataModel model = this.getModel();
            String checkType = (String) model.getValue(CHECKTYPE);
            //全部修复
            ReciprocalDataRepairEnum repairEnum = ReciprocalDataRepairEnum.getDataRepairEnumByCode(checkType);
            String desc = repairEnum.getDesc();
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("多选修复。", "ReciprocalDataCheckAndRepairPlugin_14", "fi-bd-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("全部修复-%1$s", "ReciprocalDataCheckAndRepairPlugin_12", "fi-gl-formplugin");
            String[] descParams = new String[]{desc};

            // As in repairSelected, the operation log is written before the service runs.
            new OpLogHelper().addOperateLog(this.getView(), 0L, "reciprocalFixAll", REPAIRALLBTN, opNameBridge, opDescBridge, descParams);
            IDataCheckAndRepairService checkAndRepairService = ReciprocalDataRepairUtil.getDataCheckAndRepairService(checkType);
            // The repair covers every row matching the current query parameters, not only the rows
            // shown or selected.
            ReportQueryParam queryParam = this.getView().getQueryParam();
            String message = checkAndRepairService.repairByCondition(queryParam);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
            } else {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // initOrg runs first, so the org, book type and account table defaults are set before the
        // check type combo is filled.
        this.initOrg();

        this.getAllCheckTypeItems();
        ComboEdit checkTypeEdit = (ComboEdit) this.getControl(CHECKTYPE);
        // The combo list depends on isTransVisible, so the trans-unit check type appears only when
        // the trans button is visible at init.
        checkTypeEdit.setComboItems(this.getAllCheckTypeItems());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeName = e.getProperty().getName();
        // Only the first change set entry is read; a null new value means the field was cleared.
        Object value = e.getChangeSet()[0].getNewValue();
        switch (changeName) {
            case "org":
                if (value == null) {
                    this.getModel().setValue("booktype", null);
                    BasedataEdit bookTypeEdit = (BasedataEdit) this.getControl("booktype");
                    // Clearing the org also clears the book type and filters its picker by id in
                    // null, which matches no record, so no book type can be picked until an org is
                    // chosen again.
                    GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", (Object) null));
                    return;
                }
                Long orgId = ((DynamicObject) value).getLong("id");
                // A new org resets the book type and, through setBook, the account table.
                this.setEntityBookType(orgId);
                break;
            case "booktype":
                if (value == null) {
                    this.getModel().setValue("accounttable", null);
                    BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
                    // Clearing the book type in the same way empties the account table field and
                    // leaves its picker with no candidates.
                    GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", (Object) null));
                    return;
                }
                Long bookTypeId = ((DynamicObject) value).getLong("id");
                this.setBook(bookTypeId);
                break;
            default:
        }
    }

    private void initOrg() {
        // The org picker is limited to the ids from getAllOrgPkList; the default org comes from
        // the show parameter when present, otherwise from GlFormUtil.getDefaultAcctOrg.
        BasedataEdit orgEdit = this.getOrgEdit();
        List<Long> orgList = ReciprocalDataRepairUtil.getAllOrgPkList();
        GlFormUtil.setF7ClickFilter(orgEdit, new QFilter("id", "in", orgList));

        Long orgId = this.getDefaultOrg(orgList);
        // With no default org the book type and account table are left unset.
        if (orgId == null) {
            return;
        }
        this.getModel().setValue("org", orgId);
        this.setEntityBookType(orgId);
    }

    /**
     * Resets the book type for one org: stores that org in the page cache for setBook, limits the
     * book type picker to the org's book types, picks the first as default, then resets the
     * account table.
     */
    private void setEntityBookType(Long orgId) {
        if (orgId == null) {
            return;
        }
        Set<Long> childOrg = new HashSet<>();
        childOrg.add(orgId);
        // setBook reads this key, so this put must happen before the setBook call below; later
        // book type changes reuse the org stored here.
        this.getPageCache().put("reci_childOrgSet", GLUtil.toSerializedString(childOrg));
        List<Long> bookTypes = AccSysUtil.getBookTypeByOrg(orgId);
        // An org with no book types leaves the book type picker, its value and the account table
        // unchanged.
        if (bookTypes.size() > 0) {
            Long defaultBookType = (Long) bookTypes.get(0);
            BasedataEdit bookTypeEdit = (BasedataEdit) this.getControl("booktype");
            GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", bookTypes));
            this.getModel().setValue("booktype", defaultBookType);
            this.setBook(defaultBookType);
        }
    }

    /**
     * Chooses the account tables for the org in the page cache and the given book type, sets the
     * picker filter and a default value; versioned tables from getVerAcctTable take priority over
     * the tables of the account books.
     */
    private void setBook(Long bookTypeId) {
        IDataModel model = this.getModel();
        Set<Long> childOrgSet = new HashSet<>();
        String childOrgStr = (String) this.getPageCache().get("reci_childOrgSet");
        if (childOrgStr != null) {
            // Without a cached org the set stays empty and the book lookup gets no org to search
            // by.
            childOrgSet = (Set) GLUtil.fromSerializedString(childOrgStr);
        }

        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId.longValue());
        Set<Long> accountTables = new HashSet<>(bookInfoList.size());
        // Both defaults stay 0 when no account book is found; a 0 table is written to the field as
        // null further down.
        Long defaultAccountTable = 0l;
        Long defaultCurPeriod = 0l;
        for (int i = 0; i < bookInfoList.size(); i++) {
            AccountBookInfo book = (AccountBookInfo) bookInfoList.get(i);
            long accountTableId = book.getAccountTableId();
            accountTables.add(accountTableId);
            if (i == 0) {
                // 取第一个
                defaultAccountTable = accountTableId;
                // The first book's current period becomes the end period that decides between new
                // and old table in getVerAcctTable.
                defaultCurPeriod = book.getCurPeriodId();
            }
        }

        List<Long> orgIds = this.getOrgValue();
        // The book type id is read back from the model rather than from the parameter, so the
        // model must already hold it; setEntityBookType sets it just before calling here.
        long btId = (Long) this.getModel().getValue("booktype_id");
        List<Long> tableIds = this.getVerAcctTable(orgIds, btId, defaultCurPeriod);
        if (!tableIds.isEmpty()) {
            BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", tableIds));
            // The first book's table is kept when it is among the versioned tables; otherwise the
            // first versioned table becomes the value.
            if (tableIds.contains(defaultAccountTable)) {
                model.setValue("accounttable", defaultAccountTable);
            } else {
                model.setValue("accounttable", tableIds.get(0));
            }
        } else {
            // With no versioned tables, the picker choices are the books' tables narrowed to those
            // usable by the org or its superiors.
            if (model.getValue("org") != null) {
                // 存在组织，只保留组织可使用的科目表
                long orgId = (Long) model.getValue("org_id");
                List<Long> accttableIds = this.getUseAccttables(orgId);
                accountTables.retainAll(accttableIds);
            }

            // The default table is written without being checked against the narrowed set, so the
            // value may lie outside the picker's filter.
            model.setValue("accounttable", defaultAccountTable == 0 ? null : defaultAccountTable);
            BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", accountTables));
        }
    }

    private List<Long> getOrgValue() {
        // Returns a mutable list with the org id, or an empty list when the org is unset or 0;
        // getVerAcctTable removes entries from it.
        List<Long> result = new ArrayList();
        Long value = (Long) getModel().getValue("org_id");
        if (value != null && value != 0) {
            result.add(value);
        }
        return result;
    }

    /*
     * 查询版本化科目表
     */
    private List<Long> getVerAcctTable(List<Long> orgIds, long bookTypeId, long endPeriodId) {
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        String selfield = kd.bos.dataentity.utils.StringUtils.join(new String[]{"org", "enableperiod", "oldaccttab", "accounttable"}, ",");
        DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", selfield, new QFilter[]{forg, fbt}, "org, enableperiod desc");

        List<Long> orgs = new ArrayList<>(orgIds.size());
        List<Long> acctTableIds = new ArrayList<>(orgIds.size());

        if (!col.isEmpty()) {
            // One version row: with enable period id 200, an endPeriodId of 300 gives the new
            // table, 200 gives both new and old, and 100 gives only the old table.
            if (col.size() == 1) {
                DynamicObject obj = col.get(0);
                if (endPeriodId > obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                } else if (endPeriodId == obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                    acctTableIds.add(obj.getLong("oldaccttab"));
                } else {
                    acctTableIds.add(obj.getLong("oldaccttab"));
                }
            } else {
                // For several rows, org and acctTableId lag one row behind and hold the previous
                // row's org and old table; the check below tests that previous org against the
                // orgs already handled.
                long org = 0L;
                long acctTableId = 0L;

                int size = col.size();
                int i = 0;

                for (DynamicObject rec : col) {
                    i++;
                    if (!orgs.contains(org)) {
                        // A version enabled at or before the end period adds its new table and
                        // marks the org as handled; a later version adds the previous row's old
                        // table only when the org changed.
                        if (endPeriodId >= rec.getLong("enableperiod")) {
                            acctTableIds.add(rec.getLong("accounttable"));
                            orgs.add(rec.getLong("org"));
                        } else {
                            if (org != 0 && org != rec.getLong("org")) {
                                acctTableIds.add(acctTableId);
                                orgs.add(rec.getLong("org"));
                            }
                        }
                        // The last row always adds its own old table when it passes the check.
                        if (size == i) {
                            acctTableIds.add(rec.getLong("oldaccttab"));
                        }
                    }
                    org = rec.getLong("org");
                    acctTableId = rec.getLong("oldaccttab");
                }
            }
        }

        //未被版本化的科目表
        orgIds.removeAll(orgs);
        // The gl_accountbook query runs only when some org was handled and some other org is left;
        // otherwise the list gathered so far is returned.
        if (orgs.size() == 0 || orgIds.isEmpty()) {
            return acctTableIds;
        }

        QFilter forg1 = new QFilter("org", "in", orgIds);
        QFilter fbt1 = new QFilter("bookstype", "=", bookTypeId);
        // The book type filter here uses the field name bookstype; the try block closes the
        // DataSet after reading.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "accounttable", new QFilter[]{forg1, fbt1}, null)) {
            for (Row row : ds) {
                acctTableIds.add(row.getLong("accounttable"));
            }
        }

        return acctTableIds;
    }

    /*
     * 查询组织可使用的科目表，包括上级的
     */
    private List<Long> getUseAccttables(long orgId) {
        List<Long> tables = new ArrayList<>(10);
        // The org's superior orgs are looked up for the view type passed as "10", and the org
        // itself is added so its own tables count as well.
        List<Long> orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId);
        orgIds.add(orgId);
        if (!orgIds.isEmpty()) {
            // Every account table whose owning org is in that list is usable; the DataSet closes
            // when the block ends.
            try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id", (new QFilter("org", "in", orgIds)).toArray(), null)) {
                while (tableSet.hasNext()) {
                    Row row = tableSet.next();
                    tables.add(row.getLong("id"));
                }
            }
        }
        return tables;
    }

    private Long getOrgParam() {
        String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
        // The org show parameter arrives as a string; a value that is not a number makes
        // Long.valueOf throw NumberFormatException.
        return org == null ? null : Long.valueOf(org);
    }

    private Long getDefaultOrg(List<Long> orgList) {
        Long orgParam = this.getOrgParam();
        // An org passed to the form takes priority over the computed default.
        return orgParam != null ? orgParam : GlFormUtil.getDefaultAcctOrg(orgList);
    }

    private BasedataEdit getOrgEdit() {
        return (BasedataEdit) this.getControl("org");
    }

    private List<ComboItem> getAllCheckTypeItems() {
        // Builds one combo item per enum constant, using the code as value and the localized
        // description as caption; the trans-unit type is skipped unless the trans button is
        // visible.
        boolean transVisible = this.isTransVisible();
        List<ComboItem> allItems = new ArrayList<>(16);
        for (ReciprocalDataRepairEnum repairEnum : ReciprocalDataRepairEnum.values()) {
            if (!transVisible && repairEnum == ReciprocalDataRepairEnum.RECIPROCALTRANSUNIT) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(repairEnum.getCode());
            // Each item's caption is its own enum description.
            comboItem.setCaption(new LocaleString(repairEnum.getDesc()));
            allItems.add(comboItem);
        }
        return allItems;
    }

    private boolean isTransVisible() {
        // Reads the runtime form metadata by entity number and finds the control keyed trans; it
        // counts as visible when its visibility setting contains init.
        String formId = this.getView().getEntityId();
        String metaId = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(metaId, MetaCategory.Form);
        // 应该不存在, 兜底
        if (formMeta == null) {
            return false;
        }
        for (ControlAp<?> item : formMeta.getItems()) {
            if (TRANS.equals(item.getKey())) {
                // The first control with the trans key decides; no such control returns false.
                return item.getVisible().contains("init");
            }
        }
        return false;
    }

    private void reciTrans() {
        // With no org chosen the id is 0, and then every enabled reference record is processed,
        // not just one org.
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
        long orgId;
        if (orgDyn != null) {
            orgId = orgDyn.getLong("id");
        } else {
            orgId = 0L;
        }

        List<QFilter> acctTbleRefRecordFilter = new ArrayList(1);
        // Only reference records whose enable status is C are picked up; an org filter is added
        // when an org is set.
        acctTbleRefRecordFilter.add(new QFilter("enablestatus", "=", "C"));
        if (orgId != 0L) {
            //存在组织条件，过滤组织
            QFilter orgFilter = new QFilter("org", "=", orgId);
            acctTbleRefRecordFilter.add(orgFilter);
        }
        boolean transFailed = false;
        try (DataSet recordDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accttabref_record", "org,accountref",
                acctTbleRefRecordFilter.toArray(new QFilter[0]), null)) {

        for (Row row : recordDt) {
            Long recordOrgId = row.getLong("org");
            Long accountRefId = row.getLong("accountref");
            // 查询启用科目表引用的启用日期
            DynamicObject accountTableRefDO = QueryServiceHelper.queryOne("bd_accounttableref", String.join(",", "id", "enabledate", "createorg", "masterid"), new QFilter[]{new QFilter("id", "=", accountRefId)});
            Date date = accountTableRefDO.getDate("enabledate");
            // 使用科目表引用的主表id
            long accountTableRefId = accountTableRefDO.getLong("masterid");
            // Both the record's status for this org, master id and date and the org's
            // business-unit book must hold before any data is changed.
            String status = this.getEnableStatus(recordOrgId, accountTableRefDO.getLong("masterid"), date);
            if (Objects.equals("C", status) && this.isBizUnit(recordOrgId)) {
                SingleOrgExcuteParam param = SingleOrgExcuteParam.create(recordOrgId, date, accountTableRefId, null);
                // Orgs whose execution parameter has no reference object are skipped before the
                // transaction opens.
                if (Objects.isNull(param.getAccountTableRefDO())) {
                    continue;
                }
                // Each org gets its own new transaction, so a rollback for one org leaves the orgs
                // already processed intact.
                TXHandle txHandle = TX.requiresNew();
                Throwable primaryException = null;
                try {
                    try {

                        SqlBuilder acctQueryBuilder = new SqlBuilder();
                        // Selects the org's non-master current-account records with a status other
                        // than 0 whose effective date differs from the initial begin date.
                        acctQueryBuilder.append("select fid from t_gl_acccurrent where fid != fmasterid ");
                        acctQueryBuilder.append(" and forgid = ? ", new Object[]{recordOrgId});
                        acctQueryBuilder.append(" and fstatus != ? ", new Object[]{"0"});
                        acctQueryBuilder.append(" and feffectivedate != ? ", new Object[]{GLUtil.getInitBeginDate()});

                        List<Long> hadWriteOffRecords = new ArrayList<>(8);
                        try (DataSet hadWriteOffRecordDt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), acctQueryBuilder)) {
                        for (Row record : hadWriteOffRecordDt) {
                            hadWriteOffRecords.add(record.getLong("fid"));
                            // Write-offs are reversed in batches of 999 ids; for 2500 ids the loop
                            // flushes 999 twice and the remaining 502 go out after the loop.
                            if (hadWriteOffRecords.size() > 998) {
                                // 分批反核销
                                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(hadWriteOffRecords);
                                hadWriteOffRecords.clear();
                            }
                        }
                        }
                        if (!hadWriteOffRecords.isEmpty()) {
                            ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(hadWriteOffRecords);
                        }

                        SqlBuilder acctSqlBuilder = new SqlBuilder();
                        // The delete uses the same org and date conditions but no status
                        // condition, so records with status 0 are deleted as well.
                        acctSqlBuilder.append("delete from t_gl_acccurrent where fid != fmasterid ");
                        acctSqlBuilder.append(" and forgid = ? ", new Object[]{recordOrgId});
                        acctSqlBuilder.append(" and feffectivedate != ? ", new Object[]{GLUtil.getInitBeginDate()});
                        // 删除往来账记录
                        DB.execute(DBRoute.of("gl"), acctSqlBuilder);
                        logger.info("科目表版本化往来账记录余额结转组织:{}", recordOrgId);

                        AccountTableRef accountIdRef = param.getAccountTableRef();
                        // After the delete, the remote AcccurrentTransRecordService enable call
                        // receives the org, enable date and account table reference.
                        DispatchServiceHelper.invokeBizService("fi", "gl", "AcccurrentTransRecordService", "enable", new Object[]{recordOrgId, date, accountIdRef});
                    } catch (Exception e) {
                        txHandle.markRollback();
                        logger.error("科目表版本化往来账记录余额结转有误:" + e);
                        transFailed = true;
                    }
                } catch (Throwable throwable) {
                    primaryException = throwable;
                    throw throwable;
                } finally {
                    if (txHandle != null) {
                        if (primaryException != null) {
                            try {
                                txHandle.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            txHandle.close();
                        }
                    }

                }
            }
        }
        }
        // The success notice is shown once after the loop only when no org's transaction failed;
        // otherwise a failure notice points to the log.
        if (transFailed) {
            this.getView().showErrorNotification(ResManager.loadKDString("结转余额失败，请查看日志。", "ReciprocalDataCheckAndRepairPlugin_17",
                    "fi-gl-formplugin", new Object[0]));
        } else {
        this.getView().showSuccessNotification(ResManager.loadKDString("结转余额成功。", "ReciprocalDataCheckAndRepairPlugin_16",
                "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * Loads from cache the reference record matching org, enable date and reference master id;
     * returns an empty string when there is none, which never equals C.
     */
    private String getEnableStatus(long orgId, long accountTableRefMasterId, Date date) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("enabledate", "=", date);
        qfBuilder.add("accountref.masterid", "=", accountTableRefMasterId);
        DynamicObject record = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache("bd_accttabref_record", "enablestatus", qfBuilder.toArray());
        if (Objects.isNull(record)) {
            return "";
        }
        return record.getString("enablestatus");
    }

    /**
     * An org counts as a business unit when at least one gl_accountbook row for it has isbizunit
     * set to true.
     */
    private boolean isBizUnit(long orgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("isbizunit", "=", true);
        qfBuilder.add("org", "=", orgId);
        return QueryServiceHelper.exists("gl_accountbook", qfBuilder.toArray());
    }
}
