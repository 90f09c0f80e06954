/*
 * Drives a selection dialog over reciprocal records in gl_acccurrent, used either for write-off or
 * for picking records to reverse, and returns the chosen record ids to the calling form. The
 * entity type and the assist fields are reshaped from the ComAssistTable of the org and book type
 * passed as custom parameters. After new data is created, initData makes one entry row per id. It
 * fills rows for records tied to a voucher entry through a join with gl_voucher, then fills the
 * records that have no voucher entry. Selecting rows totals their open amounts into labels, and
 * the OK button runs permission and account checks before returning ids and closing.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Registered as the entry grid's row-selection listener in initialize, so selectRowsChange
 * receives every selection change in the record grid.
 */
public class ReciprocalRecordUnWOF7Plugin extends AbstractFormPlugin implements SelectRowsEventListener {

    /**
     * Field keys of the entry grid. Several of them also double as column aliases in the
     * gl_voucher query, so the joined rows can be read with the same keys.
     */
    private static final String RecordEntry = "entryentity";
    private static final String BizNum = "biznum";
    private static final String BizDate = "bizdate";
    private static final String ExpireDate = "expiredate";
    private static final String Description = "description";
    private static final String BookedDate = "bookeddate";
    private static final String Period = "period";
    private static final String VoucherType = "vouchertype";
    private static final String BillNo = "billno";
    private static final String DebitLocal = "debitlocal";
    private static final String CreditLocal = "creditlocal";
    private static final String Debitori = "debitori";
    private static final String Creditori = "creditori";
    private static final String DebitOrCreditori = "debitOrCreditori";
    private static final String Currency = "currency";
    private static final String Oricurrency = "oricurrency";
    private static final String Id = "id";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are built only for a new model; afterBindData then adjusts the assist fields on
        // whatever has been bound.
        initData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        rebuildCommonAssistFields();
    }

    /**
     * Loads the assist table for the orgid and booktypeid custom parameters and, when one exists,
     * lets ComAssistTableService adjust the view's assist fields. It passes one predicate that
     * always returns false and one that returns its input unchanged; with no table the view is
     * left as it is.
     */
    protected void rebuildCommonAssistFields() {
        FormShowParameter parameter = getView().getFormShowParameter();

        // orgid is parsed through toString so that any numeric or string parameter works, while
        // booktypeid must already be a Long or the cast fails.
        Optional<ComAssistTable> comAssistTable = Optional.ofNullable(ComAssistTable.load(Long.parseLong(parameter.getCustomParam("orgid").toString()), (Long) parameter.getCustomParam("booktypeid")));
        comAssistTable.ifPresent(commonAssistTable -> ComAssistTableService.modifyCommonAssistFields(commonAssistTable, getView(), aBoolean -> false, isVisible -> isVisible));
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid sendList = (EntryGrid) this.getControl(RecordEntry);
        // Without this listener the amount and difference labels would never update when rows are
        // selected.
        sendList.addSelectRowsListener(this);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        //先尝试走引入辅助核算维度的插件逻辑
        if (getEntityTypeForImport(e))return;

        FormShowParameter parameter = getView().getFormShowParameter();
        Optional<ComAssistTable>comAssistTable =  Optional.ofNullable(ComAssistTable.load(Long.parseLong(parameter.getCustomParam("orgid").toString()), (Long) parameter.getCustomParam("booktypeid")));
        // Uses the assist-table version of the entity type when a table exists, otherwise the
        // original, and then refreshes the model cache so the model picks up the replaced type.
        e.setNewEntityType((MainEntityType) comAssistTable.map(table -> ComAssistTableService.modifyEntityType(table, e.getOriginalEntityType())).orElseGet(e::getOriginalEntityType));
        getModel().updateCache();
    }

    /**
     * Reports true only when the import handler returned an object other than the original entity
     * type, compared by reference. The handler's result is always written to the event, even when
     * it is the original.
     */
    protected boolean getEntityTypeForImport(GetEntityTypeEventArgs e){
        e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
        return e.getOriginalEntityType()!=e.getNewEntityType();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only btnok is registered as a click listener, so this switch has a single case.
        switch (key) {
            case "btnok":
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(RecordEntry);
                // Runs only when at least one grid row is selected; otherwise it shows a tip and
                // returns, leaving the dialog open.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ReciprocalRecordUnWOF7Plugin_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // The type parameter "1" selects the reversal path: it changes which permission
                // rule is checked, adds a writer-log update and adds an account-version check. Any
                // other value takes the plain path.
                String type = (String) parameter.getCustomParam("type");
                List<Long> recordIds = new ArrayList<>(selectRows.length);
                Map<Long, Long> map = new HashMap<>(selectRows.length);
                IDataModel model = this.getModel();
                ITimeService timeService = this.getView().getService(ITimeService.class);
                IUserService userService = this.getView().getService(IUserService.class);
                boolean resultCheck = true;
                for (int rowIndex : selectRows) {
                    Long recordId = (Long) model.getValue(Id, rowIndex);
                    recordIds.add(recordId);
                }
                // A non-empty rule id means a special data-permission rule applies; when it is
                // empty, both the writer-log update and the per-record permission check are
                // skipped.
                String ruleId = ReciprocalUtils.checkSpecialPerm(!"1".equals(type));
                if (StringUtils.isNotEmpty(ruleId)) {
                    if ("1".equals(type)) {
                        // For type "1" the recordIds parameter is a map from record id to writer
                        // id, both as strings. Each pair is turned into update parameters and
                        // applied in one batch before the permission filter is evaluated.
                        Map<String, String> ids = (Map) parameter.getCustomParam("recordIds");
                        List<Object[]> params = new ArrayList<>(map.size());
                        for (Map.Entry<String, String> entry : ids.entrySet()) {
                            Long id = Long.parseLong(entry.getKey());
                            Long writer = Long.parseLong(entry.getValue());
                            ReciprocalUtils.getUpdateWriterByLog(id, writer, params);

                        }
                        ReciprocalUtils.updateWriteoffPersonByLog(params);
                    }
                    QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
                    // Each selected record is loaded again with the permission filter ANDed with
                    // its id. An empty result means the record fails the rule, and the first such
                    // record stops the whole confirmation with a message that depends on type.
                    for (Long recordId : recordIds) {
                        QFilter qFilter1 = new QFilter("id", "=", recordId);
                        DynamicObject[] result = BusinessDataServiceHelper.load("gl_acccurrent", "id", new QFilter[]{qFilter, qFilter1});
                        if (result.length == 0) {
                            resultCheck = false;
                        }
                        if ("1".equals(type)) {
                            if (!resultCheck) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("不满足特殊数据权限项：反核销人和核销人不为同一人。", "ReciprocalRecordUnWOF7Plugin_3", "fi-gl-formplugin", new Object[0])));
                                return;
                            }
                        } else if (!resultCheck) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("不满足特殊数据权限项：制单人和核销人不为同一人。", "ReciprocalRecordUnWOF7Plugin_2", "fi-gl-formplugin", new Object[0])));
                            return;
                        }
                    }
                }
                if ("1".equals(type)) {
                    // Reversal is refused when any selected record's account table differs from
                    // the current account table of its org and book type. The tip names the
                    // account number, or an empty string if the account cannot be loaded.
                    Map<Long, ReciprocalRecord> records = ReciprocalUtils.queryRecordsById(recordIds, null);
                    for (ReciprocalRecord record : records.values()) {
                        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(record.getOrg(), record.getBookType());
                        // Records whose org and book type have no book in the accounting system
                        // are not checked here.
                        if (bookInfo != null && !record.getAccountTable().equals(bookInfo.getAccountTableId())) {
                            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(record.getAccount(), "bd_accountview");
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("科目%s存在版本化，不允许反核销。", "ReciprocalRecordUnWOF7Plugin_1", "fi-gl-formplugin", new Object[0]), acct != null ? acct.getString("number") : ""));
                            return;
                        }
                    }
                }

                // Only reached when every check has passed; the parent receives the ids in
                // grid-selection order.
                this.getView().returnDataToParent(recordIds);
                this.getView().close();
        }

    }

    /**
     * Reads the record ids according to reciprocalType. In "writeOff" mode they are a list, the
     * already-checked original and local write-off amounts are copied from writeOffAmt, and the
     * writer column is hidden. In the other mode they are the keys of an id-to-writer map and
     * flexpanelap3 is hidden.
     */
    private void initData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> ids = null;
        String type = (String) parameter.getCustomParam("reciprocalType");
        if ("writeOff".equals(type)) {
            JSONObject writeOffAmt = (JSONObject) parameter.getCustomParam("writeOffAmt");
            this.getModel().setValue("checkedwriteoffamount", writeOffAmt.get("amountbalfor"));
            this.getModel().setValue("localwriteofffamount", writeOffAmt.get("amountbal"));
            getView().setVisible(false, "writer");
            ids = (List) parameter.getCustomParam("recordIds");
        } else {
            getView().setVisible(false, "flexpanelap3");
            Map<String, String> map = (Map) parameter.getCustomParam("recordIds");
            ids = new ArrayList<>(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                ids.add(Long.parseLong(entry.getKey()));
            }
        }
        // All rows are created up front. Voucher-backed records fill them from the first index,
        // and records without a voucher entry continue from the index where the voucher pass
        // stopped.
        if (ids != null && !ids.isEmpty()) {
            String orderFields = (String) parameter.getCustomParam("orderFields");
            int[] idxs = getModel().batchCreateNewEntryRow(RecordEntry, ids.size());

            Long accountTableId = (Long) parameter.getCustomParam("accounttable");
            if (accountTableId == null) {
                // A missing accounttable parameter aborts the load with a business exception
                // before any query runs.
                throw new KDBizException(ResManager.loadKDString("获取不到“科目表”。", "ReciprocalRecordUnWOF7Plugin_4", "fi-gl-formplugin", new Object[0]));
            }
            long orgId = Long.parseLong(parameter.getCustomParam("orgid").toString());
            long bookTypeId = (Long) parameter.getCustomParam("booktypeid");
            // Starts from the fixed record columns, with the local and original currency aliased
            // to the grid's currency keys and account.dc exposed as dc; CommonAssistUtil appends
            // the assist-dimension columns for this org and book type.
            String selFields = CommonAssistUtil.appendRcpComAssistField(false, orgId, bookTypeId, new String[]{"id,biznum,bizdate,expiredate,description,voucherentry,voucherid,localcurrency currency,currency oricurrency,amount,amountbal,amountfor,amountbalfor,account.dc dc,org,booktype,creator"});
            try (DataSet dsRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent", selFields, new QFilter[]{new QFilter("id", "in", ids)}, orderFields)) {

                // The id-to-writer map is passed only outside "writeOff" mode, so the writer column is
                // filled only where it is visible.
                int rowIndex = loadVoucherData(dsRecord, idxs, ("writeOff".equals(type) ? null : (Map) parameter.getCustomParam("recordIds")));

                loadInitRcpData(dsRecord, rowIndex);
            }
            // Starting with zero totals, the difference labels show just the already-checked
            // write-off amounts until rows are selected.
            setDiffAmt(BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }


    /**
     * Fills rows for records that carry a voucher entry and returns how many rows it filled. The
     * caller uses that count as the first row index for records without a voucher entry.
     */
    private int loadVoucherData(DataSet ds, int[] idxs, Map<String, String> map) {
        // Works on copies so the caller's dataset can still be filtered afterwards by
        // loadInitRcpData.
        DataSet dsRecord = ds.copy();
        // The join selects every record column plus these voucher columns, which are aliased in
        // the voucher query under the same names.
        List<String> recordFields = GLUtil.getDataSetCols(dsRecord);
        recordFields.add(BookedDate);
        recordFields.add(Period);
        recordFields.add(VoucherType);
        recordFields.add(BillNo);
        recordFields.add(DebitLocal);
        recordFields.add(CreditLocal);
        recordFields.add(Debitori);
        recordFields.add(Creditori);
        List<Long> vchEntryIds = new ArrayList<>(100);
        List<Long> vchIds = new ArrayList<>(100);
        long orgId = 0L;
        long booktypeId = 0L;
        try (DataSet dsEntry = dsRecord.copy()) {
            // Collects voucher entry and voucher ids only from rows whose voucherentry is
            // non-zero. Org and book type are taken from the first row where each is non-zero,
            // since all ids come from one org and book.
            while (dsEntry.hasNext()) {
                Row row = dsEntry.next();
                Long entryId = row.getLong("voucherentry");
                if (!entryId.equals(0L)) {
                    vchEntryIds.add(entryId);
                    vchIds.add(row.getLong("voucherid"));
                }
                if (orgId == 0L) {
                    orgId = row.getLong("org");
                }
                if (booktypeId == 0L) {
                    booktypeId = row.getLong("booktype");
                }
            }
        }
        ComAssistTable comAssistTable = ComAssistTable.load(orgId, booktypeId);
        //获取凭证数据
        DataSet dsVch = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id, entries.id entryid," + BookedDate + "," + Period + ".name " + Period + "," + VoucherType + ".name " + VoucherType + "," + BillNo + ",entries.debitlocal " + DebitLocal + ",entries.creditlocal " + CreditLocal + ",entries.debitori " + Debitori + ",entries.creditori " + Creditori, new QFilter[]{new QFilter("entries.id", "in", vchEntryIds), new QFilter("id", "in", vchIds)}, null);
        int rowCount = 0;
        // The inner join needs both voucher id and entry id to match, so a record contributes a
        // row only when its exact voucher entry is found.
        try (dsRecord; dsVch; DataSet dsRst = dsRecord.join(dsVch, JoinType.INNER).on("voucherid", "id").on("voucherentry", "entryid").select(recordFields.toArray(new String[0])).finish()) {
            IDataModel model = this.getModel();
            model.beginInit();
            while (dsRst.hasNext()) {
                Row row = dsRst.next();
                // Stops once every pre-created row has been filled, returning the count so far.
                if (rowCount >= idxs.length) {
                    return rowCount;
                }
                int rowIndex = idxs[rowCount];
                model.setValue(BizNum, row.get("biznum"), rowIndex);
                model.setValue(BizDate, row.get("bizdate"), rowIndex);
                model.setValue(ExpireDate, row.get("expiredate"), rowIndex);
                model.setValue(Description, row.get("description"), rowIndex);
                model.setValue(BookedDate, row.get(BookedDate), rowIndex);
                model.setValue(Period, row.get(Period), rowIndex);
                model.setValue(VoucherType, row.get(VoucherType), rowIndex);
                model.setValue(BillNo, row.get(BillNo), rowIndex);
                model.setValue(DebitLocal, row.get(DebitLocal), rowIndex);
                model.setValue(CreditLocal, row.get(CreditLocal), rowIndex);
                model.setValue(Oricurrency, row.get(Oricurrency), rowIndex);
                model.setValue(Currency, row.get(Currency), rowIndex);
                BigDecimal debitori = row.getBigDecimal(Debitori);
                BigDecimal creditori = row.getBigDecimal(Creditori);
                // Shows the original-currency amount on whichever side is non-zero. For example,
                // debitori 0 and creditori 250 gives 250, while debitori 80 gives 80 whatever the
                // credit is.
                model.setValue("debitOrCreditori", BigDecimal.ZERO.compareTo(debitori) == 0 ? creditori : debitori, rowIndex);
                model.setValue("unwriteoffamount", row.get("amountbalfor"), rowIndex);
                model.setValue("unwriteofflocalamount", row.get("amountbal"), rowIndex);
                model.setValue(Id, row.get(Id), rowIndex);
                for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
                    model.setValue(rcpCommonAssist.getKey(), row.get(rcpCommonAssist.getKey()), rowIndex);
                }
                model.setValue("creator", row.get("creator"), rowIndex);
                if (map != null) {
                    // The writer map is keyed by the record id as a string, so the Long id is
                    // converted before the lookup.
                    model.setValue("writer", map.get(row.getLong(Id).toString()), rowIndex);
                }
                // These header fields are overwritten on every row, so the currency of the last
                // row filled decides the precision used for the amount labels.
                model.setValue("currencyfield", row.get(Oricurrency));
                model.setValue("localcurrencyfield", row.get(Currency));
                rowCount++;
            }
            model.endInit();
        }
        return rowCount;
    }

    /**
     * Fills rows for records with voucherentry 0, starting at rowIndex, which is the count
     * returned by loadVoucherData. The amounts come from the record itself because no voucher
     * exists for it.
     */
    private void loadInitRcpData(DataSet ds, int rowIndex) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long orgId = Long.parseLong(parameter.getCustomParam("orgid").toString());
        Long bookTypeId = (Long) parameter.getCustomParam("booktypeid");
        try (DataSet dsRst = ds.filter("voucherentry=0")) {
            IDataModel model = this.getModel();
            model.beginInit();
            while (dsRst.hasNext()) {
                Row row = dsRst.next();
                model.setValue(BizNum, row.get("biznum"), rowIndex);
                model.setValue(BizDate, row.get("bizdate"), rowIndex);
                model.setValue(ExpireDate, row.get("expiredate"), rowIndex);
                model.setValue(Description, row.get("description"), rowIndex);
                BigDecimal amount = row.getBigDecimal("amount");
                BigDecimal amountfor = row.getBigDecimal("amountfor");
                model.setValue("debitOrCreditori", amountfor, rowIndex);
                int accountDC = row.getInteger("dc");
                // The sign of amount times the account's dc chooses the column. For example,
                // amount 300 with dc 1 gives 300 in the debit column, and amount 300 with dc -1
                // gives -300, so 300 goes in the credit column. A zero product also lands in
                // credit as 0.
                BigDecimal oriAmt = amount.multiply(new BigDecimal(accountDC));
                if (oriAmt.compareTo(BigDecimal.ZERO) > 0) {
                    model.setValue(DebitLocal, amount.abs(), rowIndex);
                } else {
                    model.setValue(CreditLocal, amount.abs(), rowIndex);
                }

                model.setValue("unwriteoffamount", row.get("amountbalfor"), rowIndex);
                model.setValue("unwriteofflocalamount", row.get("amountbal"), rowIndex);
                model.setValue(Currency, row.get(Currency), rowIndex);
                model.setValue(Oricurrency, row.get(Oricurrency), rowIndex);
                model.setValue(Id, row.get(Id), rowIndex);
                model.setValue("currencyfield", row.get(Oricurrency));
                model.setValue("localcurrencyfield", row.get(Currency));
                // The assist table is loaded again for each row, from the same orgid and
                // booktypeid parameters that shaped the entity type.
                ComAssistTable comAssistTable = ComAssistTable.load(orgId, bookTypeId);
                for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
                    model.setValue(rcpCommonAssist.getKey(), row.get(rcpCommonAssist.getKey()), rowIndex);
                }
                rowIndex++;
            }
            model.endInit();
        }

    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        SelectRowsEventListener.super.selectRowsChange(evt);
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            BigDecimal oritotal = BigDecimal.ZERO;
            BigDecimal localtotal = BigDecimal.ZERO;
            List<Integer> selectedRows = evt.getNewRows();
            // An empty selection leaves both totals at zero, which resets the labels.
            if (!selectedRows.isEmpty()) {
                for (Integer selectedRow : selectedRows) {
                    int rowIndex = selectedRow;
                    BigDecimal oriAmount = (BigDecimal) getView().getModel().getValue("unwriteoffamount", rowIndex);
                    BigDecimal localAmount = (BigDecimal) getView().getModel().getValue("unwriteofflocalamount", rowIndex);
                    oritotal = oritotal.add(oriAmount);
                    localtotal = localtotal.add(localAmount);
                }
            }
            Label oriLabel = (Label) this.getControl("checkedunwriteoffamount");
            Label localLabel = (Label) this.getControl("localunwriteofffamount");

            int amtForPrecision = ((DynamicObject) this.getModel().getValue("currencyfield")).getInt("amtprecision");
            oriLabel.setText(oritotal.compareTo(BigDecimal.ZERO) == 0 ? "0" : oritotal.setScale(amtForPrecision, RoundingMode.HALF_UP).toString());

            int amtLocalPrecision = ((DynamicObject) this.getModel().getValue("localcurrencyfield")).getInt("amtprecision");
            localLabel.setText(localtotal.compareTo(BigDecimal.ZERO) == 0 ? "0" : localtotal.setScale(amtLocalPrecision, RoundingMode.HALF_UP).toString());
            setDiffAmt(oritotal, localtotal);
        }

    }

    /**
     * Each difference is the header's checked write-off amount plus the selected total, rounded
     * half-up to the currency precision. For example, a checked amount of -100.00 with selected
     * rows of 60.00 and 40.00 gives 0, which is shown as "0".
     */
    private void setDiffAmt(BigDecimal oritotal, BigDecimal localAmount) {
        Label diffamtfor = (Label) this.getControl("diffamtfor");
        Label diffamtlocal = (Label) this.getControl("diffamtlocal");

        int amtForPrecision = ((DynamicObject) this.getModel().getValue("currencyfield")).getInt("amtprecision");
        BigDecimal checkedwriteoffamount = ((BigDecimal) this.getModel().getValue("checkedwriteoffamount")).add(oritotal).setScale(amtForPrecision, RoundingMode.HALF_UP);
        diffamtfor.setText(checkedwriteoffamount.compareTo(BigDecimal.ZERO) == 0 ? "0" : checkedwriteoffamount.toString());

        int amtLocalPrecision = ((DynamicObject) this.getModel().getValue("localcurrencyfield")).getInt("amtprecision");
        BigDecimal localwriteofffamount = ((BigDecimal) this.getModel().getValue("localwriteofffamount")).add(localAmount).setScale(amtLocalPrecision, RoundingMode.HALF_UP);
        diffamtlocal.setText(localwriteofffamount.compareTo(BigDecimal.ZERO) == 0 ? "0" : localwriteofffamount.toString());
    }

}
