/*
 * Drives a reciprocal (current-account) accounting report. It configures the voucher filter grid,
 * narrows the pickers for account, assist group and periods, and derives default periods from
 * end-init state and the book's current period. After each batch of rows comes back, it fills in
 * voucher type, voucher number, account and write-off details. It does this with batch lookups on
 * gl_acccurrent, gl_voucher and gl_reciprocal_log, keyed by each row's entryid and voucherentry.
 * Hyperlinks and the navlog toolbar item open a voucher, the subledger, the assist balance report,
 * a voucher list or the reciprocal log report, using filters built from the clicked row.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * 往来核算报表插件
 */
public class ReciprocalAcctFormRpt extends AbstractReportFormPlugin {
    /**
     * Assist value entities read by hg in getFilterInfo. Both return asstype/assval pairs that
     * become flex filter items.
     */
    private static final String GL_ASSIST_BD = "gl_assist_bd";
    private static final String GL_ASSIST_TXT = "gl_assist_txt";
    private static final String ORG = "org";
    protected static final String ID = "id";
    protected static final String ACCOUNTTABLE = "accounttable";
    protected static final String _ID = "_id";
    /**
     * 凭证相关查询字段
     */
    private static final String VCH_SELECT_FIELDS = "id, vouchertype.name vouchertype, billno voucherno, entries.id entryid, entries.account.masterid acctmasterid,"
            + "entries.account.id accountid, entries.account.number accountnumber, %s accountname";
    /**
     * 期初数据filter相关查询字段
     */
    private static final String INIT_RECORD_SELECT_FIELDS = "id, account.masterid acctmasterid";
    /**
     * The %s becomes fullname or name, depending on the showfullname system parameter. It is
     * aliased accountname so the opening-row path and the voucher path read the same column.
     */
    private static final String INIT_RECORD_ACCOUNT_SELECT_FIELDS = "id,masterid,number,%s accountname";

    /**
     * Used only by the account picker, to read end carry-forward records for the chosen end
     * period.
     */
    private final IReciprocalService reciprocalService = (IReciprocalService) GLServiceFactory.getService(IReciprocalService.class);

    /**
     * The grid entity is set first so the field keys chosen in setVoucherFilterFields refer to
     * gl_voucher fields.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filterGrid = this.getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        this.setVoucherFilterFields(filterGrid);
    }

    /**
     * Each F7 listener appends QFilters when the picker opens, so it reads the model's org, book
     * type and periods as they are at that moment, not at registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit account = this.getControl("account");
        // The allowed accounts depend on carry-forward records of the end period. Without an end
        // period the picker is cancelled with a tip.
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            IDataModel model = this.getModel();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            Long orgId = (Long) model.getValue("org_id");
            Long bookTypeId = (Long) model.getValue("booktype_id");
            DynamicObject endPeriodDyn = (DynamicObject) model.getValue("endperiod");
            if (endPeriodDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("结束期间不能为空。", "ReciprocalAutoWriteOffPlugin_14", "fi-gl-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long accountTableId = (Long) this.getModel().getValue(GLField.id_("accounttable"));
            AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);

            //单账簿是否执行了往来期末结转操作
            String selectFields = "account.masterid masterid";
            Set<Long> endInitAcctMasterIds = new HashSet<>(8);
            //查询结束期间的期末结转数据，筛选执行过期末结转操作的科目
            try (DataSet endInitDataSet = reciprocalService.queryCurEndInitDataSet(this.getClass().getName(), accountBookInfo.getOrgId(),
                    accountBookInfo.getBookTypeId(), accountTableId, endPeriodDyn.getLong(ID), null, selectFields, null)) {
                for (Row row : endInitDataSet) {
                    endInitAcctMasterIds.add(row.getLong("masterid"));
                }
            }
            // Filters on masterid rather than id, so any account version sharing that master can
            // be picked.
            qFilters.add(new QFilter("masterid", "in", endInitAcctMasterIds));
            //仅末级且启用往来核算的科目
            QFilter qf = new QFilter("isleaf", "=", true).and(new QFilter("accheck", "=", true));
            qFilters.add(qf);
        });
        BasedataEdit assgrp = this.getControl("fieldname");
        // Gathers the assist item ids of check items flagged enaccheck on every selected account.
        // If none is found, no filter is added and the picker is left unrestricted.
        assgrp.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection accts = (DynamicObjectCollection) this.getModel().getValue("account");
            List<Object> assgrpIds = new ArrayList<>();
            for (DynamicObject dyo : accts) {
                // Each entry of the multi-select account field holds the account itself in
                // fbasedataid.
                DynamicObject acct = dyo.getDynamicObject("fbasedataid");
                DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
                for (DynamicObject item : entry) {
                    boolean isAccheck = item.getBoolean("enaccheck");
                    if (isAccheck) {
                        DynamicObject asstactitem = item.getDynamicObject("asstactitem");
                        assgrpIds.add(asstactitem.getPkValue());
                    }
                }
            }
            if (!assgrpIds.isEmpty()) {
                QFilter qf = new QFilter(ID, "in", assgrpIds);
                param.getListFilterParameter().getQFilters().add(qf);
                param.getListFilterParameter().getQFilters();
            }
        });
        ReportList control = this.getControl("reportlistap");

        // Dispatches on the clicked column name. Every branch works from the current row of the
        // report model and the query param the report was run with.
        control.addHyperClickListener(evt -> {

            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            String name = evt.getFieldName();
            DynamicObject acct = rowData.getDynamicObject("accountno");
            DynamicObject item = rowData.getDynamicObject("assgrp");
            ReportQueryParam queryParam = this.getQueryParam();
            if ("voucherno".equals(name)) {
                // A zero voucherid marks a row without a voucher, as with opening rows, so nothing
                // opens.
                long vid = rowData.getLong("voucherid");
                if (vid != 0L) {
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    VoucherUtil.hyperVoucher(org.getLong(ID), vid, this.getView());
                }
            } else if ("accountno".equals(name)) {
                //联查明细账
                Long accId = acct.getLong(ID);
                // Org comes from the report's query filter rather than the model, so the ledger
                // matches the data shown.
                DynamicObject org = queryParam.getFilter().getDynamicObject("org");
                if (org == null) {
                    return;
                }
                long orgId = org.getLong(ID);
                new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView()).orgId(orgId).accountId(accId).build().apply();
            } else if ("assgrp".equals(name)) {
                // entryid is a gl_acccurrent id, and the account master id is always taken from
                // that record's master. Example: entry 101 with masterid 101 reads its own
                // account, while entry 102 with masterid 101 triggers a second query for 101.
                long acccurrentId = (long) rowData.getLong("entryid");
                QFilter acccuFilter = new QFilter(ID, "=", acccurrentId);
                DynamicObject acccuDyn = QueryServiceHelper.queryOne("gl_acccurrent", "account, masterid",
                        new QFilter[]{acccuFilter});
                if (acccuDyn == null) {
                    return;
                }
                long acccuMasterId = acccuDyn.getLong("masterid");
                long acctMasterId;
                if (acccuMasterId == acccurrentId) {
                    acctMasterId = acccuDyn.getLong("account");
                } else {
                    acccuFilter = new QFilter(ID, "=", acccuMasterId);
                    acccuDyn = QueryServiceHelper.queryOne("gl_acccurrent", "account, masterid",
                            new QFilter[]{acccuFilter});
                    acctMasterId = acccuDyn.getLong("account");
                }

                Long assgrpId = item.getLong(ID);
                FilterInfo filter = queryParam.getFilter();
                long orgId = Optional.ofNullable(filter.getDynamicObject("org")).map(x -> x.getLong(ID)).orElse(0L);
                long accountTableID = Optional.ofNullable(filter.getDynamicObject("accounttable")).map(x -> x.getLong(ID)).orElse(0L);
                long periodId = Optional.ofNullable(filter.getDynamicObject("endperiod")).map(x -> x.getLong(ID)).orElse(0L);
                // Navigation is dropped if org, account table or end period is missing from the
                // filter.
                if (orgId == 0 || accountTableID == 0 || periodId == 0) {
                    return;
                }
                QFilter acctMf = new QFilter("masterid", "=", acctMasterId);
                // Maps the master id to the account version valid in the end period. The first id
                // found is used for the balance report.
                Set<Long> curPeriodAcctIds = AccountUtils.getAccountIdSet(orgId, accountTableID, periodId, true, acctMf);
                if (curPeriodAcctIds.size() > 0) {
                    Long acctId = curPeriodAcctIds.iterator().next();
                    //用于查询余额表核算维度
                    new NavToAssRpt.Builder(queryParam, this.getView()).accountId(acctId).orgId(orgId).assgrpId(assgrpId).build().apply();
                }
            } else if ("writeoffvoucherno".equals(name)) {
                long acccurrentId = (long) rowData.getLong("entryid");
                BigDecimal amountfor = rowData.getBigDecimal("amountfor");
                BigDecimal amountbalfor = rowData.getBigDecimal("amountbalfor");
                BigDecimal amount = rowData.getBigDecimal("amount");
                BigDecimal amountbal = rowData.getBigDecimal("amountbal");
                // If both the original and local balances still equal their amounts, the row is
                // treated as not written off and there is nothing to link.
                if (amountfor.compareTo(amountbalfor) == 0 && amount.compareTo(amountbal) == 0) {
                    return;
                }
                String selectField = "writeoffentry,buyerentry";
                long id = (long) rowData.getLong("entryid");
                // Finds log records with this entry on either side. The counterpart ids are kept,
                // skipping zero and the entry itself.
                QFilter entryFilter = new QFilter("writeoffentry", "=", id).or("buyerentry", "=", id);

                try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalAccount_LinkVoucher", "gl_reciprocal_log",
                        selectField, new QFilter[]{entryFilter}, null)) {
                    Set<Long> acccurrentIds = new HashSet<>(1);
                    for (Row row : ds) {
                        long writeOffEntryId = row.getLong("writeoffentry");
                        long buyerEntryId = row.getLong("buyerentry");
                        if (writeOffEntryId != 0 && writeOffEntryId != acccurrentId) {
                            acccurrentIds.add(writeOffEntryId);
                        }
                        if (buyerEntryId != 0 && buyerEntryId != acccurrentId) {
                            acccurrentIds.add(buyerEntryId);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(acccurrentIds)) {
                        //查往来核算ids的凭证，并显示凭证列表
                        QFilter idF = new QFilter("id", "in", acccurrentIds);
                        try (DataSet recDs = QueryServiceHelper.queryDataSet("ReciprocalAccount_LinkVoucher", "gl_acccurrent", "voucherid", new QFilter[]{idF}, null)) {
                            Set<Long> voucherIds = new HashSet<>(1);
                            for (Row row : recDs) {
                                long voucherid = row.getLong("voucherid");
                                if (voucherid != 0) {
                                    voucherIds.add(voucherid);
                                }
                            }
                            if (CollectionUtils.isNotEmpty(voucherIds)) {
                                // A single voucher opens directly. Several open a gl_voucher list
                                // limited to those ids, in a new tab with its filters hidden.
                                if (voucherIds.size() == 1){
                                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                                    VoucherUtil.hyperVoucher(org.getLong(ID), voucherIds.iterator().next(), this.getView());
                                } else {
                                    ListShowParameter showParameter = new ListShowParameter();
                                    showParameter.setBillFormId("gl_voucher");
                                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                    showParameter.setShowFilter(false);
                                    showParameter.setShowQuickFilter(false);
                                    for (Long l : voucherIds) {
                                        long linkVoucherId = l;
                                        showParameter.addLinkQueryPkId(linkVoucherId);
                                    }
                                    this.getView().showForm(showParameter);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Allows only periods whose id is at least the earliest end-init period, which assumes
        // period ids grow with period order. When there is none, the id < 0 filter excludes every
        // positive id.
        BasedataEdit speriod = this.getControl("startperiod");
        speriod.addBeforeF7SelectListener(evt -> {
            IDataModel model = this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject booktype = (DynamicObject) model.getValue("booktype");
            long mpid = this.getMinInitPeriod(org, booktype);
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            if (mpid != 0L) {
                QFilter qf = new QFilter(ID, ">=", mpid);
                param.getListFilterParameter().getQFilters().add(qf);
            } else {
                QFilter qf = new QFilter(ID, "<", 0);
                param.getListFilterParameter().getQFilters().add(qf);
            }
        });
        BasedataEdit eperiod = this.getControl("endperiod");
        // Same restriction as the start period picker, based on the same earliest end-init period.
        eperiod.addBeforeF7SelectListener(evt -> {
            IDataModel model = this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject booktype = (DynamicObject) model.getValue("booktype");
            long mpid = this.getMinInitPeriod(org, booktype);
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            if (mpid != 0L) {
                QFilter qf = new QFilter(ID, ">=", mpid);
                param.getListFilterParameter().getQFilters().add(qf);
            } else {
                QFilter qf = new QFilter(ID, "<", 0);
                param.getListFilterParameter().getQFilters().add(qf);
            }
        });
        //默认显示辅助资料
        this.getModel().setValue("showcomassist", true);
    }

    /**
     * Passes flexorgid to the query side as the flexorgidfield custom parameter before the report
     * query runs.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        queryParam.getCustomParam().put("flexorgidfield", "flexorgid");
    }

    /**
     * Rewrites the current query filter from a gl_acccurrent record for the log report. It sets
     * the account version valid at the end period's end date and the record's account table. It
     * raises the end period to the book's enable period, adds assist flex items for key assgrp,
     * and sets the common assist values.
     */
    private FilterInfo getFilterInfo(String key, DynamicObject record) {
        FilterInfo curinfo = this.getQueryParam().getFilter();
        List<FilterItemInfo> flexfilters = new ArrayList();
        // The record's account column is read as a master id. GLUtil maps it to the account id
        // valid at the end date.
        long masterid = record.getLong("account");
        if (Objects.nonNull(curinfo.getDynamicObject("endperiod"))) {
            Date endDate = curinfo.getDynamicObject("endperiod").getDate("enddate");
            Long acctId = GLUtil.getAccIdByMasterId(record.getLong(ORG), masterid, endDate);
            curinfo.getFilterItem("account").setValue(acctId);
        }
        long acctTblId = record.getLong(ACCOUNTTABLE);
        curinfo.getFilterItem(ACCOUNTTABLE).setValue(acctTblId);
        long orgId = record.getLong(ORG);
        long bookTypeId = record.getLong("booktype");
        DynamicObject bookVersion = BusinessDataServiceHelper.loadSingleFromCache("gl_book_version", new QFilter[]{
                new QFilter(ORG, "=", orgId),
                new QFilter("booktype", "=", bookTypeId),
                new QFilter(ACCOUNTTABLE, "=", acctTblId)});
        if (bookVersion != null) {
            Long period = bookVersion.getLong("enableperiod.id");
            Long endPeriod = curinfo.getLong("endperiod");
            // Example: end period id 5 and enable period id 7 set the end period to 7, so the log
            // query never ends before the book was enabled.
            if (endPeriod.compareTo(period) < 0) {
                curinfo.getFilterItem("endperiod").setValue(period);
            }
        }


        // Each asstype/assval pair from both assist tables becomes a single-value in filter. Any
        // other key leaves the list empty, which still replaces the filter's flex items.
        if ("assgrp".equals(key)) {
            Long assgrp = record.getLong("assgrp");
            try (DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle", GL_ASSIST_BD,
                            "hg, asstype, assval", new QFilter[]{new QFilter("hg", "in", assgrp)}, null)) {
                for (Row row : assistSet) {
                    flexfilters.add(new FilterItemInfo(row.getString("asstype"), Collections.singleton(row.get("assval")), "in"));
                }
            }
            try (DataSet assistSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle",
                    GL_ASSIST_TXT, "hg, asstype, assval", new QFilter[]{new QFilter("hg", "in", assgrp)}, null)) {
                for (Row row : assistSet1) {
                    flexfilters.add(new FilterItemInfo(row.getString("asstype"), Collections.singleton(row.get("assval")), "in"));
                }
            }
        }
        curinfo.setFlexFilterItems(flexfilters);
        //往来通用核算维度
        ComAssistTable comAssistTable = ComAssistTable.load(orgId, bookTypeId);
        for (CommonAssist rcpCommonAssist: comAssistTable.getRcpCommonAssists()) {
            curinfo.getFilterItem(rcpCommonAssist.getKey()).setValue(record.getLong(rcpCommonAssist.getKey()));
        }
        return curinfo;
    }

    /**
     * Opens gl_rpt_reciprocal_log in a new tab with the prepared filter. The gl_acccurrent id and
     * account table are passed as custom parameters.
     */
    private void navToRecipLog(FilterInfo curinfo, long id, DynamicObject record) {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_reciprocal_log");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(curinfo);
        report.setQueryParam(queryParam);
        report.setCustomParam("acccurrent", id);
        report.setCustomParam("accounttable", record.getString(ACCOUNTTABLE));
        this.getView().showForm(report);
    }

    /**
     * Only navlog is acted on. It needs exactly one selected row, whose entryid is looked up in
     * gl_acccurrent.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "navlog":
                ReportList control = this.getControl("reportlistap");
                int[] selectRows = control.getEntryState().getSelectedRows();
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行联查核销日志。", "ReciprocalAcctFormRpt_0", "fi-gl-formplugin", new Object[0]));
                    return;
                } else {
                    DynamicObject rowData = control.getReportModel().getRowData(selectRows[0]);
                    Long orgId = (Long) this.getModel().getValue(GLField.id_(ORG));
                    Long bookTypeId = (Long) this.getModel().getValue(GLField.id_("booktype"));

                    // These are the fields getFilterInfo reads, plus the common assist fields
                    // appended for this org and book type.
                    String selectFieldStr = String.join(",", ORG, "booktype", "account", "assgrp", ACCOUNTTABLE);
                    String selField = CommonAssistUtil.appendRcpComAssistField(false, orgId, bookTypeId, selectFieldStr);
                    long entryId = (long) rowData.getLong("entryid");
                    DynamicObject record = QueryServiceHelper.queryOne("gl_acccurrent", selField, new QFilter[]{new QFilter(ID, "=", entryId)});
                    // No gl_acccurrent record for the row's entryid means it is not a detail row,
                    // so the user is asked to pick one.
                    if (record == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择明细行联查核销日志。", "ReciprocalAcctFormRpt_1", "fi-gl-formplugin", new Object[0]));
                        return;
                    } else {
                        FilterInfo curinfo = this.getFilterInfo("assgrp", record);
                        this.navToRecipLog(curinfo, entryId, record);
                    }
                }
            default:
                break;
        }

    }

    /**
     * A change of org or book type recomputes the default periods. A change of end period
     * refreshes the selected accounts for the new period through ReciprocalUtils.setAccount.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData data = e.getChangeSet()[0];
        switch (key) {
            case ORG:
            case "booktype":
                // Clearing org or book type leaves the periods as they are.
                if (e.getChangeSet()[0].getNewValue() == null)
                    return;
                this.initPeriod();
                break;
            case "endperiod":
                DynamicObject oldValue = (DynamicObject) data.getOldValue();
                DynamicObject newValue = (DynamicObject) data.getNewValue();
                // Accounts refresh only when switching between two different non-null periods, not
                // on first selection or on clearing.
                if (oldValue != null
                        && newValue != null
                        && oldValue.getLong(ID) != newValue.getLong(ID)) {
                    Long orgId = (Long) this.getModel().getValue("org_id");
                    Long bookTypeId = (Long) this.getModel().getValue("booktype_id");
                    Long periodId = (Long) newValue.getPkValue();
                    Long accountTableId = (Long) this.getModel().getValue(GLField.id_("accounttable"));
                    ReciprocalUtils.setAccount(this.getModel(), Collections.singleton(orgId), accountTableId, bookTypeId, periodId);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Fills the currency options, then sets the default periods for the initial org and book type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initCurrency();
        this.initPeriod();
    }

    /**
     * Runs for each row batch after the framework's own processing. Voucher and account data are
     * filled first, then write-off status and voucher numbers. Both use set-based queries for the
     * whole batch rather than one query per row.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        this.setVoucherInfo(rowData, queryParam);
        this.setWriteOffVoucherno(rowData);
    }


    private void setVoucherInfo(DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // Org and account table must be present in the filter, and their primary keys are cast to
        // Long.
        Long orgId = (Long) filterInfo.getDynamicObject("org").getPkValue();
        Long accountTableId = (Long) filterInfo.getDynamicObject(ACCOUNTTABLE).getPkValue();

        Set<Long> voucherIds = new HashSet<>(64);
        Set<Long> voucherEntryIds = new HashSet<>(64);
        // 期初行没有凭证id，但有科目masterid，按期间收集<期间id, 科目masterid>
        // 用于查询凭证id为0
        // 且科目masterid不为0的行数据对应的科目并设置
        Map<Long, Set<Long>> period2AccountMIdMap = new HashMap<>(8);
        // Every row adds its voucher and entry ids, zeros included. Rows with voucherid 0 but a
        // nonzero account master are grouped under their period.
        for (DynamicObject row : rowData) {
            long voucherId = row.getLong("voucherid");
            voucherIds.add(voucherId);
            voucherEntryIds.add(row.getLong("voucherentry"));
            long acctMId = row.getLong("accountno.masterid");
            if (voucherId == 0L && acctMId != 0L) {
                long initPeriodId = row.getLong("period.id");
                period2AccountMIdMap.computeIfAbsent(initPeriodId, k -> new HashSet<>(8)).add(acctMId);
            }
        }
        // Every row adds an entry id, so this returns only for an empty batch.
        if (voucherEntryIds.isEmpty()) {
            return;
        }
        boolean showfullname = (Boolean) GLUtil.getSystemParam("showfullname", orgId);
        //科目id对应的科目对象
        Map<Long, DynamicObject> accountDynMap = new HashMap<>(8);
        //期初masterId对应科目和科目显示
        Map<Long, Tuple2<DynamicObject, String>> recordAndAccountMap = new HashMap<>(8);
        String initStatusSelectField = String.format(INIT_RECORD_ACCOUNT_SELECT_FIELDS,
                showfullname ? "fullname" : "name");
        // 期初查询每一期下masterId对应记录科目
        for (Map.Entry<Long, Set<Long>> entry : period2AccountMIdMap.entrySet()) {
            Long initPeriodId = entry.getKey();
            Set<Long> accountMIds = entry.getValue();
            List<QFilter> accountExtFilters = new ArrayList<>(8);
            accountExtFilters.add(new QFilter("masterid", "in", accountMIds));
            // One account query per period, because which account version a master maps to depends
            // on the period.
            IAccountQueryFacadeService queryFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
            try (DataSet resultDt = queryFacadeService.query(initStatusSelectField,
                    Collections.singleton(orgId), accountTableId, initPeriodId, accountExtFilters)) {
                for (Row row : resultDt) {
                    Long accountId = row.getLong("id");
                    if (accountId == null) {
                        break;
                    }
                    // 初始化实体科目
                    DynamicObject acctDynamicObject = accountDynMap.computeIfAbsent(accountId, k -> BusinessDataServiceHelper.newDynamicObject("bd_accountview"));
                    acctDynamicObject.set(ID, accountId);
                    acctDynamicObject.set("number", row.getString("number"));
                    acctDynamicObject.set("masterid", row.getString("masterid"));
                    // Keyed by master id alone, so when several periods or versions return the same
                    // master, the last row processed wins.
                    recordAndAccountMap.put(row.getLong("masterid"), new Tuple2<>(accountDynMap.get(accountId), row.getString("accountname")));
                }
            }
        }
        //step1: 查对应凭证分录信息
        QFilter vchEntryFilter = new QFilter("entries.id", "in", voucherEntryIds);
        // Both filters apply: an entry is returned only when both its voucher id and its entry id
        // were collected.
        QFilter vchIdsFilter = new QFilter(ID, "in", voucherIds);
        String vchSelectField = String.format(VCH_SELECT_FIELDS, showfullname ? "entries.account.fullname" : "entries.account.name");


        DynamicObjectCollection vchDyn = QueryServiceHelper.query("ReciprocalAcctFormRpt_setVoucherInfo_queryVocher",
                "gl_voucher", vchSelectField, new QFilter[]{vchIdsFilter, vchEntryFilter}, null);

        // Both maps are keyed by voucher entry id. One holds voucher type and number, the other
        // holds account and display name.
        Map<Long, Tuple2<String, String>> vchEntryMap = new HashMap<>(vchDyn.size());
        Map<Long, Tuple2<DynamicObject, String>> acctMap = new HashMap<>(vchDyn.size());
        //step2: 按凭证分录id整理凭证与科目信息
        for (DynamicObject vchRow : vchDyn) {
            Long accountId = vchRow.getLong("accountid");
            /** 凭证对应科目 */
            DynamicObject acctDynamicObject = accountDynMap.computeIfAbsent(accountId, k -> BusinessDataServiceHelper.newDynamicObject("bd_accountview"));
            acctDynamicObject.set(ID, accountId);
            acctDynamicObject.set("number", vchRow.getString("accountnumber"));
            acctDynamicObject.set("masterid", vchRow.getString("acctmasterid"));

            //凭证分录id对应 <凭证字、凭证号>
            vchEntryMap.put(vchRow.getLong("entryid"), new Tuple2(vchRow.getString("vouchertype"),
                    vchRow.getString("voucherno")));
            acctMap.put(vchRow.getLong("entryid"), new Tuple2(accountDynMap.get(accountId), vchRow.getString("accountname")));
        }
        // Rows with voucher entry 0 take account and name from the opening map by master id and
        // keep their voucher columns. All other rows are matched by entry id.
        for (DynamicObject row : rowData) {
            Long vchEntryId = row.getLong("voucherentry");
            if (vchEntryId.longValue() == 0) {
                Long accountMId = row.getLong("accountno.masterid");
                Tuple2<DynamicObject, String> accountTuple = recordAndAccountMap.get(accountMId);
                if (accountTuple != null) {
                    row.set("accountno", accountTuple.t1);
                    row.set("accountname", accountTuple.t2);
                }
                continue;
            }
            //step3: 匹配科目
            Tuple2<DynamicObject, String> accountTuple = acctMap.get(vchEntryId);
            if (accountTuple != null) {
                row.set("accountno", accountTuple.t1);
                row.set("accountname", accountTuple.t2);
            }
            Tuple2<String, String> vchEntryTuple = vchEntryMap.get(vchEntryId);
            if (vchEntryTuple != null) {
                row.set("vouchertype", vchEntryTuple.t1);
                row.set("voucherno", vchEntryTuple.t2);
            }
        }

    }

    /**
     * 核销状态：未核销/未完全核销/已核销
     * 核销凭证字号
     */
    private void setWriteOffVoucherno(DynamicObjectCollection rowData) {
        // gl_acccurrent.id 对应的核销凭证号
        Map<Long, String> reciIdVchNoMap = new HashMap<>();
        // 收集所有当前数据对应的 gl_acccurrent.id 和 gl_acccurrent.masterid
        Set<Long> acccurrentIds = new HashSet<>(16);
        // Each row's entryid is a gl_acccurrent id; duplicates fold into the set.
        for (DynamicObject row : rowData) {
            Long acccurrentId = row.getLong("entryid");
            acccurrentIds.add(acccurrentId);
        }
        if (acccurrentIds.isEmpty()) {
            return;
        }
        // Master ids join the same set so log records kept against a master are also found.
        // idToMasterId keeps the pairing for the merge below.
        Map<Long, Long> idToMasterId = new HashMap<>(acccurrentIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ReciprocalAcctFormRpt.setWriteOffVoucherno",
                "gl_acccurrent", "id,masterid", new QFilter[]{
                new QFilter("id", "in", acccurrentIds)}, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long masterId = next.getLong("masterid");
                acccurrentIds.add(masterId);
                idToMasterId.put(next.getLong("id"), masterId);
            }
        }
        //往来核销关系表id，买方分录id，核销方分录id
        String logSelectFields = "id entryid,buyerentry buyerentryid,writeoffentry writeoffentry";
        //buyerentry或者writeoffentry集合
        Set<Long> buyerOrWriteOffIds = new HashSet<>(16);
        Map<Long, Set<Long>> writeOffMap = new HashMap<>(16);
        // Queries the log in chunks of 2000 ids, once by buyerentry and once by writeoffentry,
        // since an entry can sit on either side of a write-off.
        BatchProcessUtil.batchProcess(2000, acccurrentIds, ids -> {
            QFilter[] buyerLogFilters = {new QFilter("buyerentry", "in", ids)};
            try (DataSet buyerLogDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log",
                    logSelectFields, buyerLogFilters, null)) {
                processLogDataSet(buyerOrWriteOffIds, buyerLogDataSet, writeOffMap);
            }
            QFilter[] writeOffLogFilters = {new QFilter("writeoffentry", "in", ids)};
            try (DataSet writoOffLogDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log",
                    logSelectFields, writeOffLogFilters, null)) {
                processLogDataSet(buyerOrWriteOffIds, writoOffLogDataSet, writeOffMap);
            }
            return null;
        });

        //批量处理 当前核销关系对应的凭证中的原凭证id，buyerentry+writeoffentry对应的核销关系影响的凭证
        acccurrentIds.addAll(buyerOrWriteOffIds);
        //gl_acccurrent核销关系记录查询对应的凭证信息
        String byAndWroffentryField = "voucherid byAndWroffentryVoucherid,id";
        try (DataSet byAndWroffentryDataSet = BatchProcessUtil.batchQueryDataSet(acccurrentIds, ids -> {
            QFilter byAndWroffentryFilter = new QFilter(ID, "in", ids);
            return QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent", byAndWroffentryField, new QFilter[]{byAndWroffentryFilter}, null);
        })) {

            List<Long> byAndWroffVoucherIds = new ArrayList<>();
            // A copy is iterated so the original DataSet is still available for the join below.
            try (DataSet byAndWroffentryCopyDt = byAndWroffentryDataSet.copy()) {
                for (Row row : byAndWroffentryCopyDt) {
                    Long voucherid = row.getLong("byAndWroffentryVoucherid");
                    if (voucherid.longValue() != 0) {
                        byAndWroffVoucherIds.add(voucherid);
                    }
                }
            }
            QFilter byAndWroffVoucherQFilter = new QFilter(ID, "in", byAndWroffVoucherIds);
            String byAndWroffVoucherField = "id vchid,billno voucherno";
            // The inner join drops gl_acccurrent records whose voucher id is 0 or whose voucher is not
            // returned. The result maps a gl_acccurrent id to its voucher billno.
            try (DataSet byAndWroffVoucherDt = VoucherQueryUtils.queryDataSet(byAndWroffVoucherField, new QFilter[]{byAndWroffVoucherQFilter}, null, -1);
                 DataSet byAndWroffVoucherJoinDt = byAndWroffentryDataSet.join(byAndWroffVoucherDt, JoinType.INNER).on("byAndWroffentryVoucherid", "vchid").
                         select(new String[]{"id", "voucherno"}).finish()) {
                for (Row row : byAndWroffVoucherJoinDt) {
                    reciIdVchNoMap.put(row.getLong("id"), row.getString("voucherno"));
                }
            }
        }
        String unWriteoffStr = ResManager.loadKDString("未核销", "ReciprocalAcctFormRpt_3", "fi-gl-formplugin", new Object[0]);
        String partWriteoffStr = ResManager.loadKDString("未完全核销", "ReciprocalAcctFormRpt_4", "fi-gl-formplugin", new Object[0]);
        String hadWriteoffStr = ResManager.loadKDString("已核销", "ReciprocalAcctFormRpt_5", "fi-gl-formplugin", new Object[0]);

        // Status codes 0, 1 and 2 become localized text; any other code becomes an empty string.
        for (DynamicObject row : rowData) {
            //核销结果
            String status = row.getString("status");
            String statusText = "";
            if ("0".equals(status)) {
                statusText = unWriteoffStr;
            } else if ("1".equals(status)) {
                statusText = partWriteoffStr;
            } else if ("2".equals(status)) {
                statusText = hadWriteoffStr;
            }
            row.set("status", statusText);


            // The entry's counterparts are merged with those of its master record, but only when
            // the entry itself has log records.
            Long accuId = row.getLong("entryid");
            Set<Long> writeOffAccuIds = writeOffMap.get(accuId);
            if (writeOffAccuIds != null) {
                Set<Long> writeOffMasterIds = writeOffMap.get(idToMasterId.get(accuId));
                if (writeOffMasterIds != null) {
                    writeOffAccuIds.addAll(writeOffMasterIds);
                }
            }
            if (writeOffAccuIds == null) {
                continue;
            }
            // Joins the counterparts' voucher numbers with commas, in set iteration order, and
            // skips counterparts without a voucher. Example: counterparts 201 and 202 on vouchers
            // V1 and V5 give "V1,V5" or "V5,V1". Two counterparts on one voucher repeat its
            // number.
            String voucherNo = "";
            for (Long writeOffAccuId : writeOffAccuIds) {
                String buildVchNo = reciIdVchNoMap.get(writeOffAccuId);
                if (buildVchNo != null) {
                    voucherNo = StringUtils.isNotEmpty(voucherNo) ? voucherNo + "," + reciIdVchNoMap.get(writeOffAccuId) : reciIdVchNoMap.get(writeOffAccuId);
                }
            }
            row.set("writeoffvoucherno", voucherNo);
        }
    }

    /**
     * 初始化币别
     */
    private void initCurrency() {
        ComboEdit currency = this.getControl("currency");
        currency.setComboItems(ReportUtils.getCurrencyItems(false, true));
    }

    /**
     * Sets both periods to the book's current period when an end-init period exists and is not
     * later than it, otherwise to the earliest end-init period, otherwise clears them. Example:
     * earliest 12 and current 15 give 15, while earliest 12 and current 0 give 12.
     */
    private void initPeriod() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        DynamicObject booktype = (DynamicObject) model.getValue("booktype");
        if (org == null || booktype == null) {
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
            return;
        } else {
            long minitPid = this.getMinInitPeriod(org, booktype);
            long cpid = this.getCurPerod(Long.parseLong(String.valueOf(org.getPkValue())), Long.parseLong(String.valueOf(booktype.getPkValue())));
            if (cpid != 0L && minitPid != 0L && minitPid <= cpid) {
                model.setValue("startperiod", cpid);
                model.setValue("endperiod", cpid);
                // Page cache key has the form orgId+booktypeId+init and stores cpid in both
                // branches.
                this.getPageCache().put(String.format("%s+%s+init", String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue())), String.valueOf(cpid));
            } else if (minitPid != 0L) {
                model.setValue("startperiod", minitPid);
                model.setValue("endperiod", minitPid);
                this.getPageCache().put(String.format("%s+%s+init", String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue())), String.valueOf(cpid));
            } else {
                model.setValue("startperiod", null);
                model.setValue("endperiod", null);
            }

        }
    }

    /**
     * Reads curperiod from gl_accountbook for the org and book type (filter field bookstype). If
     * several rows match, the last one read wins; with no rows it returns 0.
     */
    private long getCurPerod(long orgId, long booktypeId) {
        QFilter qorg = new QFilter(ORG, "=", orgId);
        QFilter qbooktype = new QFilter("bookstype", "=", booktypeId);
        long cpid = 0L;
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "curperiod",
                new QFilter[]{qorg, qbooktype}, null)) {
            while (dt.hasNext()) {
                cpid = dt.next().getLong("curperiod");
            }
        }
        return cpid;
    }

    /**
     * Returns the smallest fendinitperiod among end-initialized states of the org and book type.
     * It returns 0 when MIN gives null, when no row comes back, or when org or book type is null.
     */
    private long getMinInitPeriod(DynamicObject org, DynamicObject booktype) {
        if (org != null && booktype != null) {
            String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s and fbooktypeid = %s and fisendinit='1'",
                    String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue()));
            try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql)) {
                if (initState.hasNext()) {
                    Row row = initState.next();
                    if (row.get("mpid") == null) {
                        return 0L;
                    }
                    long mpid = row.getLong("mpid");
                    return mpid;
                }
            }

        }
        return 0L;
    }

    /**
     * The business date key is ebizdate when entry-level business dates are enabled, and bizdate
     * otherwise. The other keys are a fixed list.
     */
    private void setVoucherFilterFields(FilterGrid filterGrid) {
        List<String> filterFileds = new ArrayList<>(19);
        filterFileds.add("billno");
        filterFileds.add("edescription");
        filterFileds.add("vouchertype.number");

        if (((IVoucherBizDateService) GLServiceFactory.getService(IVoucherBizDateService.class)).isEntryBizDateEnabled()){
            filterFileds.add("ebizdate");
        } else {
            filterFileds.add("bizdate");
        }

        filterFileds.add("bookeddate");
        filterFileds.add("description");
        filterFileds.add("billstatus");
        filterFileds.add("ispost");
        filterFileds.add("creator.number");
        filterFileds.add("auditor.number");
        filterFileds.add("cashier.number");
        filterFileds.add("poster.number");
        filterFileds.add("debitori");
        filterFileds.add("creditori");
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("debitrpt");
        filterFileds.add("creditrpt");
        filterFileds.add("businessnum");
        filterGrid.setFilterFieldKeys(filterFileds);

    }

    /**
     * Records each log row in both directions, so writeOffMap.get(x) gives all counterparts of x
     * whichever side it was on. Both ids also go into the caller's collected set. Example: buyer
     * 10 and writeoff 20 give 10→{20} and 20→{10}.
     */
    private static void processLogDataSet(Set<Long> acccurrentIds, DataSet logDataSet, Map<Long, Set<Long>> writeOffMap) {
        for (Row row : logDataSet) {
            Long buyerEntryId = row.getLong("buyerentryid");
            Long writeOffEntryId = row.getLong("writeoffentry");
            // 买方写入核销集合
            writeOffMap.computeIfAbsent(buyerEntryId, v -> new HashSet<>(16)).add(writeOffEntryId);
            // 核销方写入买方集合
            writeOffMap.computeIfAbsent(writeOffEntryId, v -> new HashSet<>(16)).add(buyerEntryId);
            acccurrentIds.add(buyerEntryId);
            acccurrentIds.add(writeOffEntryId);
        }
    }

}
