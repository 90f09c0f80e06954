/*
 * Backs the filter form of a reciprocal write-off log report and fills in that report's rows after
 * they are queried. On the form, it restricts the voucher filter grid to fixed fields. It limits
 * the account, assist-item and period pickers to values valid for the chosen org, book type and
 * earliest end-initialized period, and it keeps periods and accounts in step when the org, book
 * type or end period changes. For each page of rows, processRowData looks up both the buyer and
 * the write-off gl_acccurrent records, then their vouchers, creators, initialization records and
 * common-assist basedata. It then computes running reconciliation balances and writes descriptive
 * fields into each row. Hyperlink clicks open the voucher ids that this step stored in the row.
 */
package kd.fi.gl.report;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class ReciprocalLogRptFilterPlugin extends AbstractReportFormPlugin {

    /**
     * Used only inside DebugTrace actions, to log rows whose gl_acccurrent record could not be
     * found.
     */
    private final Log LOGGER = LogFactory.getLog(ReciprocalLogRptFilterPlugin.class.getName());

    /**
     * Binds the voucher filter grid to gl_voucher before registerListener runs, so that its field
     * list can be limited to the keys chosen in setVoucherFilterFields.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filterGrid = this.getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        setVoucherFilterFields(filterGrid);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 科目
        BasedataEdit account = this.getControl("account");
        // The account picker may only offer leaf accounts that also pass the reciprocal service's
        // end-initialization filter for the current org, book type, account table and end period.
        // The org, book type and account table values are read straight from the model.
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            IDataModel model = this.getModel();
            DynamicObject endPeriod = (DynamicObject)model.getValue("endperiod");
            // The service filter needs a period id, so the picker is cancelled with a tip until an
            // end period is chosen.
            if(endPeriod == null){
                this.getView().showTipNotification(ResManager.loadKDString("结束期间不能为空。", "ReciprocalAutoWriteOffPlugin_14", "fi-gl-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            long periodId = endPeriod.getLong("id");
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject bookType = (DynamicObject) model.getValue("booktype");
            DynamicObject accountTable = (DynamicObject)model.getValue("accounttable");

            IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
            QFilter acctFilter = reciprocalService.queryEndInitFilter(Collections.singleton((Long) org.getPkValue()), (Long) bookType.getPkValue(),
                    (Long) accountTable.getPkValue(), periodId, null);

            QFilter qf = new QFilter("isleaf", "=", true).and(acctFilter);
            param.getListFilterParameter().getQFilters().add(qf);
        });
        // 核算项目
        BasedataEdit assgrp = this.getControl("fieldname");
        // Offers only assist items that are enabled as check items on the accounts already picked.
        // For example, if two selected accounts each have one enaccheck entry, two ids go into the
        // id-in filter.
        assgrp.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            DynamicObjectCollection accts = (DynamicObjectCollection) this.getModel().getValue("account");
            List<Object> assgrpIds = new ArrayList<>();

            // The account field is multi-select, so each element is a link row whose fbasedataid
            // holds the actual account.
            for (DynamicObject dyo : accts) {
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

            // When no accounts are selected, or none has an enabled check item, no filter is added
            // and the picker lists every assist item.
            if(!assgrpIds.isEmpty()){
                QFilter qf = new QFilter("id", "in", assgrpIds);
                param.getListFilterParameter().getQFilters().add(qf);
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            }
        });

        ReportList control = this.getControl("reportlistap");
        // The voucher ids read here are written into the row by setBuyerVoucherInfo and
        // setWriteOffVoucherInfo. A value of 0 means that side is an initialization entry with no
        // voucher, so the click does nothing.
        control.addHyperClickListener(evt -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            String name = evt.getFieldName();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");

            if("reciprocalvoucherno".equals(name)){
                long vid = rowData.getLong("buyervoucherid");
                if(vid != 0L){
                    VoucherUtil.hyperVoucher(org.getLong("id"), vid, this.getView());
                }

            }else if("writeoffvoucherno".equals(name)){
                long vid = rowData.getLong("writeoffvoucherid");
                if(vid != 0L){
                    VoucherUtil.hyperVoucher(org.getLong("id"), vid, this.getView());
                }
            }
        });

        //起始期间
        BasedataEdit speriod = this.getControl("startperiod");
        // Periods offered must have an id no lower than the earliest end-initialized period. When
        // getMinInitPeriod returns 0, the id < 0 filter leaves the list empty rather than
        // unrestricted.
        speriod.addBeforeF7SelectListener(evt -> {

            IDataModel model = this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject booktype = (DynamicObject) model.getValue("booktype");
            long mpid = getMinInitPeriod(org, booktype);

            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            if(mpid != 0L){
                QFilter qf = new QFilter("id", ">=", mpid);
                param.getListFilterParameter().getQFilters().add(qf);
            }else {
                QFilter qf = new QFilter("id", "<", 0);
                param.getListFilterParameter().getQFilters().add(qf);
            }

        });

        //结束期间
        BasedataEdit eperiod = this.getControl("endperiod");
        // Applies the same period restriction as the start period picker, so both ends of the
        // range start from the same earliest end-initialized period.
        eperiod.addBeforeF7SelectListener(evt -> {
            IDataModel model = this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject booktype = (DynamicObject) model.getValue("booktype");
            long mpid = getMinInitPeriod(org, booktype);

            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            if(mpid != 0L){
                QFilter qf = new QFilter("id", ">=", mpid);
                param.getListFilterParameter().getQFilters().add(qf);
            }else {
                QFilter qf = new QFilter("id", "<", 0);
                param.getListFilterParameter().getQFilters().add(qf);
            }

        });
        // 包含辅助核算
        this.getModel().setValue("showcomassist", true);
    }

    /**
     * Only the first entry of the change set is read. Changing org or book type resets both
     * periods. Choosing an end period refreshes the account field through
     * ReciprocalUtils.setAccount for that org, account table, book type and period.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData data = e.getChangeSet()[0];
        Object newVal = data.getNewValue();

        switch(key) {
        case "org":
        case "booktype":
            initPeriod();

            break;
        case "endperiod":
            // Clearing the end period leaves the current accounts in place.
            if (newVal != null) {
                Long orgId = (Long)this.getModel().getValue("org_id");
                Long bookTypeId = (Long)this.getModel().getValue("booktype_id");
                Long accountTableId = (Long)this.getModel().getValue("accounttable_id");
                DynamicObject periodDyn = (DynamicObject)newVal;
                Long endPeriodId = (Long)periodDyn.getPkValue();
                ReciprocalUtils.setAccount(this.getModel(), Collections.singleton(orgId), accountTableId, bookTypeId, endPeriodId);
            }
            break;
        }
    }

    /**
     * Fills the currency choices and then sets the default period range for the org and book type
     * the new form starts with.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initCurrency();
        initPeriod();
    }

    private void initCurrency() {
        // 对账币种
        ComboEdit currency = this.getControl("currency");
        currency.setComboItems(ReportUtils.getCurrencyItems(false, true));
    }

    private static LocaleString getAllCurrency() {
        return new LocaleString(ResManager.loadKDString("所有币种", "ReciprocalLogRptFilterPlugin_0",
            "fi-gl-formplugin", new Object[0]));
    }

    /**
     * Sets both start and end period to the earliest end-initialized period for the current org
     * and book type, or clears both when there is none. On success, the id is also cached under a
     * key such as "100+7+init" for org 100 and book type 7.
     */
    private void initPeriod() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject booktype = (DynamicObject) model.getValue("booktype");
        long mpid = getMinInitPeriod(org, booktype);
        if(mpid != 0L){
            model.setValue("startperiod", mpid);
            model.setValue("endperiod", mpid);

            //记录组织、账簿类型对应的最早结束初始化期间
            this.getPageCache().put(String.format("%s+%s+init", String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue()))
                ,String.valueOf(mpid));
        }else{
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
        }
    }

    /**
     * Returns the smallest fendinitperiod among rows flagged fisendinit '1' for the org and book
     * type. It returns 0 when either value is missing or nothing matches, and callers treat 0 as
     * "no valid period".
     */
    private long getMinInitPeriod(DynamicObject org, DynamicObject booktype) {
        if (org == null || booktype == null) {
            return 0L;
        }
        String sql = String
            .format("select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s and fbooktypeid = %s and fisendinit='1'",
                String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue()));
        // try-with-resources closes the DataSet on every return path, including the early returns
        // inside the block.
        try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql);) {
            if (initState.hasNext()) {
                Row row = initState.next();
                // An aggregate over no matching rows still returns one row, with a null min, so
                // null must be mapped to 0 here.
                if (row.get("mpid") == null) {
                    return 0L;
                }
                long mpid = row.getLong("mpid");
                return mpid;
            }
        }
        return 0L;
    }
    
    /**
     * The order of calls matters. Ids are collected first, then queryAcccurInfo replaces their
     * placeholder 0 with voucher ids. After that come the voucher query, which also gathers
     * creator ids, and then the user query. Balances are computed before per-row fields are
     * written.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        if (rowData.isEmpty()) {
            return;
        }
        // 往来分录ID -> 凭证ID
        Map<Long, Long> acccurIdToVchEntryId = this.collectAcccurIdToVchEntryId(rowData);
        // 查询往来分录信息
        Map<Long, DynamicObject> acccurIdToAcccurInfo = this.queryAcccurInfo(acccurIdToVchEntryId);
        Long orgId = (Long)this.getModel().getValue("org_id");
        Long bookTypeId = (Long)this.getModel().getValue("booktype_id");
        // The reciprocal common assists loaded for this org and book type decide which comassist
        // id fields are looked up and written into each row.
        ComAssistTable comAssistTable = ComAssistTable.load(orgId, bookTypeId);
        List<CommonAssist> rcpCommonAssists = comAssistTable.getRcpCommonAssists();
        // 批量查询对账辅助核算信息
        Map<String, Map<Object, DynamicObject>> comAssistMap =
            queryComAssistInfo(rowData, rcpCommonAssists, acccurIdToAcccurInfo);

        // Picks between account.fullname and account.name for the initialization query below.
        // queryVchEntryInfo reads the same parameter again for voucher entries.
        boolean showfullname = (boolean)GLUtil.getSystemParam("showfullname", orgId);

        // 初始化对账单
        Set<Long> initAcccurIds =
            acccurIdToVchEntryId.entrySet().stream().filter(entry -> entry.getValue() == 0).map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        // Account master ids from the rows narrow the initialization query to the accounts
        // actually shown.
        Set<Long> acctMIds = new HashSet<>(rowData.size());

        for (DynamicObject row : rowData) {

            acctMIds.add(row.getLong("accountid_id"));
        }

        // Queries in batches over the initialization ids, then keys each result by its
        // reciprocalrecord. If several initialization rows share one record, the last one wins.
        DynamicObjectCollection initAcccurDynColl = BatchProcessUtil.batchQueryDynColl(initAcccurIds, batchData -> {
            List<QFilter> initFilters = new ArrayList<>(8);
            initFilters.add(new QFilter("org", "=", orgId));
            initFilters.add(new QFilter("booktype", "=", bookTypeId));
            initFilters.add(new QFilter("account.masterid", "in", acctMIds));
            initFilters.add(new QFilter("reciprocalrecord", "in", batchData));
            return QueryServiceHelper.query(this.getClass().getName(), "gl_initacccurrent",
                String.format("reciprocalrecord, account.number accountnumber, %s accountname",
                    showfullname ? "account.fullname" : "account.name"),
                initFilters.toArray(new QFilter[] {}), null);
        });

        Map<Long, DynamicObject> acccurIdToInitAcccurInfo = new HashMap<>(initAcccurDynColl.size());
        initAcccurDynColl.forEach(dyn -> {
            long acccurId = dyn.getLong("reciprocalrecord");
            acccurIdToInitAcccurInfo.put(acccurId, dyn);
        });

        // Filled as a side effect of queryVchEntryInfo with the creator of each voucher row, and
        // then used to load users in one query.
        Set<Long> createIds = new HashSet<>(10);

        // Resolves each buyer and write-off entry's voucher row, keyed by voucher entry id.
        Map<Long, DynamicObject> vchEntryIdToVchInfo = queryVchEntryInfo(acccurIdToVchEntryId, createIds);

        // 批量查询用户信息
        Map<Object, DynamicObject> userInfo = queryUserInfo(createIds);

        // 计算对账金额和余额
        this.updateRowValues(rowData, acccurIdToAcccurInfo);

        // The balance pass above has already filled the reciprocal and balance columns. This loop
        // adds the descriptive fields for each side.
        for (DynamicObject row : rowData) {

            DynamicObject acccurBuyerDyn = acccurIdToAcccurInfo.get(row.getLong("id"));

            // Rows without a buyer record are skipped here, as they were in updateRowValues, so
            // they keep only their queried values.
            if(null == acccurBuyerDyn){
                DebugTrace.action(()->LOGGER.info("ReciprocalLogRptFilterPlugin.updateRowValues：rowData:{}, acccurIdToAcccurInfo:{}", rowData, acccurIdToAcccurInfo));
                continue;
            }

            // An initialization buyer entry takes its dates, description and business number from
            // the gl_acccurrent record itself. Its account comes from the initialization record,
            // when one was found.
            if (acccurIdToVchEntryId.get(row.getLong("id")) == 0L) {
                row.set("bookeddate", acccurBuyerDyn.getDate("bookeddate"));
                row.set("bizdate", acccurBuyerDyn.getDate("bizdate"));
                row.set("edescription", acccurBuyerDyn.getString("description"));
                row.set("businessnum", acccurBuyerDyn.getString("biznum"));
                DynamicObject initDyn = acccurIdToInitAcccurInfo.get(row.getLong("id"));
                if (initDyn != null) {
                    row.set("accountnumber", initDyn.getString("accountnumber"));
                    row.set("accountname", initDyn.getString("accountname"));
                }
            } else {
                this.setBuyerVoucherInfo(acccurIdToAcccurInfo, vchEntryIdToVchInfo, userInfo, rcpCommonAssists, row);
            }

            // Runs after setBuyerVoucherInfo, so it replaces the comassist values that method
            // copied from the voucher. The final value is the basedata object loaded for the
            // record's own comassist id.
            rcpCommonAssists.forEach(commonAssist -> {
                String comAssistKey = CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey());
                row.set(comAssistKey, comAssistMap.get(comAssistKey).get(acccurBuyerDyn.get(comAssistKey)));
            });

            // 核销方分录无凭证（初始化分录）
            if (acccurIdToVchEntryId.get(row.getLong("writeoffentry")) == 0L) {
                DynamicObject acccurWriteOffDyn = acccurIdToAcccurInfo.get(row.getLong("writeoffentry"));
                if (acccurWriteOffDyn != null) {
                    row.set("recibookeddate", acccurWriteOffDyn.getDate("bookeddate"));
                }
            } else {
                this.setWriteOffVoucherInfo(acccurIdToAcccurInfo, vchEntryIdToVchInfo, userInfo, row);
            }
        }
    }

    /**
     * Works in two passes. First it collects every distinct comassist id used by the rows' buyer
     * records, per field key, as map keys with null values. Then it loads those ids in batches
     * from the cache of each assist's value source and overwrites the nulls. Ids that fail to load
     * stay mapped to null.
     */
    private Map<String, Map<Object, DynamicObject>> queryComAssistInfo(DynamicObjectCollection rowData,
        List<CommonAssist> rcpCommonAssists, Map<Long, DynamicObject> acccurIdToAcccurInfo) {
        Map<String, Map<Object, DynamicObject>> comAssistMap = new HashMap<>(2);
        rcpCommonAssists.forEach(commonAssist -> comAssistMap
            .put(CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey()), Maps.newHashMapWithExpectedSize(10)));
        rowData.forEach(row -> rcpCommonAssists.forEach(commonAssist -> {
            DynamicObject acccurDyn = acccurIdToAcccurInfo.get(row.getLong("id"));
            if (Objects.nonNull(acccurDyn)) {
                String comAssistKey = CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey());
                long comAssistId = acccurDyn.getLong(comAssistKey);
                comAssistMap.get(comAssistKey).put(comAssistId, null);
            }
        }));
        rcpCommonAssists.forEach(commonAssist -> {
            // This key must equal the one built by CommonAssistUtil.comassistFieldAppendId above,
            // or the map lookup on the next line finds no entry.
            String propertyName = commonAssist.getKey() + "id";
            Set<Object> ids = comAssistMap.get(propertyName).keySet();
            // The batch helper is used only to split the ids into chunks. The lambda fills
            // comAssistMap directly and returns nothing.
            BatchProcessUtil.batchQueryDynColl(ids, id -> {
                Map<Object, DynamicObject> loadFromCache =
                    BusinessDataServiceHelper.loadFromCache(id.toArray(), commonAssist.getValueSource());
                comAssistMap.get(propertyName).putAll(loadFromCache);
                return null;
            });
        });
        return comAssistMap;
    }

    /**
     * Loads the bos_user head fields for the given creator ids. The result is keyed by primary
     * key, so a voucher's creator value can be used directly to look up its user.
     */
    protected Map<Object, DynamicObject> queryUserInfo(Set<Long> createIds) {
        QFilter filter = new QFilter("id", "in", createIds);
        List<String> userHeadFields = GLUtil.getHeadFieldsByMainEntityType("bos_user");
        return BusinessDataServiceHelper.loadFromCache("bos_user", String.join(",", userHeadFields), filter.toArray());
    }

    /**
     * Computes running balances per buyer entry. Rows of the same buyer entry must be adjacent,
     * because only the previous row's id is compared. For example, a debit of 100 with write-offs
     * of 30 and 50 gives a first row of reciprocal 100 and balance 70, and a second row of
     * reciprocal 70 and balance 20.
     */
    protected void updateRowValues(DynamicObjectCollection rowData, Map<Long, DynamicObject> acccurIdToAcccurInfo) {

        // 前一个采购方分录ID
        long preAcccurrentId = 0L;
        BigDecimal reciprocalfor = BigDecimal.ZERO;
        BigDecimal reciprocallocal = BigDecimal.ZERO;
        BigDecimal balfor;
        BigDecimal ballocal;
        BigDecimal writeoffForTemp;
        BigDecimal writeoffLocalTemp;
        BigDecimal reciprocalForTemp;
        BigDecimal reciprocalLocalTemp;
        int reciprocalLocalSign;
        int reciprocalForSign;

        for (DynamicObject row : rowData) {

            long buyerentryId = row.getLong("id");
            DynamicObject buyerDyn = acccurIdToAcccurInfo.get(buyerentryId);

            if(null == buyerDyn){
                DebugTrace.action(()->LOGGER.info("ReciprocalLogRptFilterPlugin.updateRowValues：rowData:{}, acccurIdToAcccurInfo:{}", rowData, acccurIdToAcccurInfo));
                continue;
            }

            // Each row first gets the record's original amounts. A continuation row later replaces
            // these with the previous row's balance.
            reciprocalForTemp = buyerDyn.getBigDecimal("amountfor");
            row.set("reciprocalfor", reciprocalForTemp);
            reciprocalLocalTemp = buyerDyn.getBigDecimal("amount");
            row.set("reciprocallocal", reciprocalLocalTemp);

            // 借方为正
            reciprocalLocalSign = ReciprocalUtils.getAmountSignType(reciprocalLocalTemp);
            reciprocalForSign = ReciprocalUtils.getAmountSignType(reciprocalForTemp);

            // 本行的核销金额
            writeoffForTemp = row.getBigDecimal("writeofffor");
            writeoffLocalTemp = row.getBigDecimal("writeofflocal");

            // 借方，减去冲销金额，减去一个正数
            // 贷方，加上冲销金额，减去一个负数
            balfor = reciprocalForSign == 1 ? reciprocalForTemp.subtract(writeoffForTemp)
                : reciprocalForTemp.add(writeoffForTemp);
            ballocal = reciprocalLocalSign == 1 ? reciprocalLocalTemp.subtract(writeoffLocalTemp)
                : reciprocalLocalTemp.add(writeoffLocalTemp);

            // First row for this buyer entry: the balance is the original amount adjusted by this
            // row's write-off, and it is carried forward to the next row.
            if (preAcccurrentId != buyerentryId) {
                preAcccurrentId = buyerentryId;

                row.set("balfor", balfor);
                row.set("ballocal", ballocal);
                reciprocalfor = balfor;
                reciprocallocal = ballocal;

            } else {
                // 同一采购方分录的后续行，以上一行余额为对账金额继续计算
                row.set("reciprocalfor", reciprocalfor);
                row.set("reciprocallocal", reciprocallocal);

                balfor = reciprocalForSign == 1 ? reciprocalfor.subtract(writeoffForTemp)
                    : reciprocalfor.add(writeoffForTemp);
                ballocal = reciprocalLocalSign == 1 ? reciprocallocal.subtract(writeoffLocalTemp)
                    : reciprocallocal.add(writeoffLocalTemp);

                row.set("balfor", balfor);
                row.set("ballocal", ballocal);
                reciprocalfor = balfor;
                reciprocallocal = ballocal;
            }

        }

    }

    /**
     * Finds the buyer's voucher row through the record's voucherentry, because vchEntryIdToVchInfo
     * is keyed by voucher entry id. It returns without changes when either the record or the
     * voucher row is missing.
     */
    protected void setBuyerVoucherInfo(Map<Long, DynamicObject> acccurIdToAcccurInfo,
        Map<Long, DynamicObject> vchEntryIdToVchInfo, Map<Object, DynamicObject> userInfo,
        List<CommonAssist> rcpCommonAssists, DynamicObject row) {

        DynamicObject acccurDyn = acccurIdToAcccurInfo.get(row.getLong("id"));

        if(null == acccurDyn){
            return;
        }

        // 采购方凭证
        DynamicObject buyerVchEntryInfo = vchEntryIdToVchInfo.get(acccurDyn.getLong("voucherentry"));

        if(null == buyerVchEntryInfo){
            return;
        }

        row.set("reciprocalvoucherno", buyerVchEntryInfo.getString("billno"));
        Object creator = buyerVchEntryInfo.get("creator");
        if (null != creator) {
            row.set("reciprocalvoucheruser", userInfo.get(creator));
        }
        row.set("bookeddate", buyerVchEntryInfo.getDate("bookeddate"));
        row.set("bizdate", buyerVchEntryInfo.getDate("bizdate"));
        // Stored so that the hyperlink listener can open this voucher when its number is clicked.
        row.set("buyervoucherid", buyerVchEntryInfo.getLong("id"));
        row.set("edescription", buyerVchEntryInfo.getString("entries.edescription"));
        row.set("businessnum", buyerVchEntryInfo.getString("entries.businessnum"));
        row.set("accountnumber", buyerVchEntryInfo.getString("entries.account.number"));
        row.set("accountname", buyerVchEntryInfo.getString("accountname"));
        // Copies the voucher entry's comassist values. The loop in processRowData later replaces
        // them with loaded basedata objects.
        rcpCommonAssists.forEach(commonAssist -> {
            String comAssistKey = CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey());
            row.set(comAssistKey, buyerVchEntryInfo.get("entries." + commonAssist.getKey()));
        });
    }

    /**
     * Same lookup as for the buyer side, but keyed by the row's writeoffentry. It fills the
     * write-off voucher's booked date, id, number and creator.
     */
    protected void setWriteOffVoucherInfo(Map<Long, DynamicObject> acccurIdToAcccurInfo,
        Map<Long, DynamicObject> vchEntryIdToVchInfo, Map<Object, DynamicObject> userInfo, DynamicObject row) {
        // 核销方凭证
        DynamicObject acccurDyn = acccurIdToAcccurInfo.get(row.getLong("writeoffentry"));

        if(null == acccurDyn){
            return;
        }

        DynamicObject writeoffVchEntryInfo = vchEntryIdToVchInfo.get(acccurDyn.getLong("voucherentry"));

        if(null == writeoffVchEntryInfo){
            return;
        }

        row.set("recibookeddate", writeoffVchEntryInfo.getDate("bookeddate"));
        row.set("writeoffvoucherid", writeoffVchEntryInfo.getLong("id"));
        row.set("writeoffvoucherno", writeoffVchEntryInfo.getString("billno"));
        Object creator = writeoffVchEntryInfo.get("creator");
        if (null != creator) {
            row.set("writeoffvoucheruser", userInfo.get(creator));
        }
    }

    /**
     * Maps both the buyer entry and the write-off entry of every row to 0. An entry that appears
     * on several rows, or on both sides, collapses to one key, so each record is queried once.
     */
    protected Map<Long, Long> collectAcccurIdToVchEntryId(DynamicObjectCollection rowData) {
        // 往来分录ID -> 凭证ID
        Map<Long, Long> acccurIdToVchEntryId = new HashMap<>(rowData.size());
        for (DynamicObject row : rowData) {
            // 采购方分录ID和核销方分录ID,如果为初始化分录,凭证表中没有
            acccurIdToVchEntryId.put(row.getLong("id"), 0L);
            acccurIdToVchEntryId.put(row.getLong("writeoffentry"), 0L);
        }
        return acccurIdToVchEntryId;
    }

    // 批量查询往来分录
    protected Map<Long, DynamicObject> queryAcccurInfo(Map<Long, Long> acccurIdToVchEntryId) {
        DynamicObjectCollection acccurDynColl =
            BatchProcessUtil.batchQueryDynColl(acccurIdToVchEntryId.keySet(), batchData -> {
                QFilter filter = new QFilter("id", "in", batchData);
                return QueryServiceHelper.query(this.getClass().getName(), "gl_acccurrent",
                    "id,amountfor,amount,amountbalfor,amountbal,bizdate,biznum,description,bookeddate,"
                        + "comassist1 comassist1id,comassist2 comassist2id,voucherid,voucherentry",
                    filter.toArray(), null);
            });
        Map<Long, DynamicObject> acccurIdToAcccurInfo = new HashMap<>(acccurDynColl.size());
        acccurDynColl.forEach(dyn -> {
            long acccurId = dyn.getLong("id");
            long vchId = dyn.getLong("voucherid");
            acccurIdToAcccurInfo.put(acccurId, dyn);
            acccurIdToVchEntryId.put(acccurId, vchId);
        });
        return acccurIdToAcccurInfo;
    }

    // 查询凭证分录信息
    protected Map<Long, DynamicObject> queryVchEntryInfo(Map<Long, Long> acccurIdToVchEntryId, Set<Long> createIds) {
        String selFields =
            "id,billno,bizdate,bookeddate,entries.id,creator,entries.edescription,entries.businessnum,entries.comassist1,entries.comassist2"
                + ",entries.account.number,%s accountname";
        // 凭证表
        Long orgId = (Long)this.getModel().getValue("org_id");
        boolean showfullname = (boolean)GLUtil.getSystemParam("showfullname", orgId);
        // The %s becomes the fullname or name path, under the alias accountname, matching what
        // setBuyerVoucherInfo reads.
        String vchSelectField = String.format(selFields, showfullname ? "entries.account.fullname" : "entries.account.name");

        Map<Long, DynamicObject> vchEntryIdToVchInfo = new HashMap<>(acccurIdToVchEntryId.size());
        BatchProcessUtil.batchProcess(acccurIdToVchEntryId.values(), batchData -> {
            QFilter filter = new QFilter("id", "in", batchData);
            DynamicObjectCollection vchColl = QueryServiceHelper.query(this.getClass().getName(),
                "gl_voucher", vchSelectField, filter.toArray(), null);
            for (DynamicObject vchEntry : vchColl) {
                vchEntryIdToVchInfo.put(vchEntry.getLong("entries.id"), vchEntry);
                // Every creator id is collected here for queryUserInfo. Duplicates collapse in the
                // set.
                createIds.add(vchEntry.getLong("creator"));
            }
            return null;
        });
        return vchEntryIdToVchInfo;
    }

    /**
     * 凭证过滤条件 增加查询字段
     */
    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // Lists the 19 voucher field keys offered in the filter grid. The initial capacity matches
        // that count.
        List<String> filterFileds = new ArrayList<>(19);
        filterFileds.add("billno"); // 凭证字号
        filterFileds.add("edescription"); // 摘要
        filterFileds.add("vouchertype.number"); // 凭证类型
        filterFileds.add("bizdate"); // 业务日期
        filterFileds.add("bookeddate"); // 记账日期
        filterFileds.add("description"); // 凭证摘要
        filterFileds.add("billstatus"); // 单据状态
        filterFileds.add("ispost");// 过账标志
        filterFileds.add("creator.number"); // 制单人
        filterFileds.add("auditor.number"); // 审核人
        filterFileds.add("cashier.number"); // 出纳人员
        filterFileds.add("poster.number"); // 过账人
        filterFileds.add("debitori"); // 借方原币
        filterFileds.add("creditori"); // 贷方原币
        filterFileds.add("debitlocal"); // 借方本位币
        filterFileds.add("creditlocal"); // 贷方本位币
        filterFileds.add("debitrpt"); // 借方报告币
        filterFileds.add("creditrpt"); // 贷方报告币
        filterFileds.add("businessnum"); // 业务单号
        filterGrid.setFilterFieldKeys(filterFileds);
    }

}
