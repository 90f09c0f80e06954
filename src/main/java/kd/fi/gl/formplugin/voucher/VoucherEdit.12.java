/*
 * Backs a voucher entry form: it drills from an entry row into its subsidiary ledger, packs the
 * voucher into maps for a modal template-output form, and handles values returned by the dialogs
 * it opens. A chosen template voucher replaces all entries and copies its header values. Chosen
 * business numbers fill the current row, or add rows below it, with amounts and exchange rates.
 * All reads and writes go through the shared form model. Bulk row changes are made between
 * beginInit and endInit, and the totals and the grid are then refreshed by hand.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.business.vo.voucher.mc.MCVoucherModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.TemplateVoucherExtFieldMapper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.formplugin.voucher.template.EntriesBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * Registers for many form events; the members shown here handle row drill-through, template output
 * and dialog close callbacks.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener, FlexControlMetaPreRenderListener {

    private VoucherEditView voucherEditView;
    /**
     * One instance per plugin. It supplies the rate control date for the current row when business
     * numbers are inserted, and it refreshes entry rate types after a template is loaded.
     */
    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

    /**
     * Rows outside the loaded page only get a tip. Otherwise the row's account id, currency id and
     * account table id are read, and the account table id stays 0 when the account is empty. Rows
     * without an assgrp use the simpler drill call; rows with one also pass the assgrp and the
     * quantity.
     */
    private void hyperSubsidiaryledger(int rowIndex) {
        if (isOutOfPage(rowIndex)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中行数据不存在，请重新选择分录行后再继续联查。", "VoucherEdit_17", "fi-gl-formplugin"));
        } else {
            IDataModel model = getModel();
            DynamicObject voucher = model.getDataEntity(true);
            long acctId = (Long) model.getValue(Voucher.id_("account"), rowIndex);
            DynamicObject account = (DynamicObject) model.getValue("account", rowIndex);
            long accountTableId = 0;
            if (account != null) {
                accountTableId = account.getLong("accounttable_id");
            }
            long curId = (Long) model.getValue(Voucher.id_("currency"), rowIndex);
            DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", rowIndex);
            BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
            if (assgrp == null) {
                VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
            } else {
                VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, quantity, getView(), accountTableId);
            }
        }
    }

    /**
     * Fills both out-parameters in place and adds nothing at all when no book is set. Header
     * reference fields are stored as ids, and cfdc is the enum code for the cash-flow local
     * setting. Each entry row becomes one map: edescription, quantity and price are always put,
     * while other fields are put only when non-null, with reference fields as ids.
     */
    void fillData(Map<String, Object> data, List<Map<String, Object>> entrys) {
        IDataModel model = getModel();
        Object book = model.getValue("book");
        if (book == null) {
            return;
        }
        data.put("book", ((DynamicObject) book).get("id"));
        data.put("booktype", model.getValue("booktype_id"));
        data.put("localcur", model.getValue("localcur_id"));
        data.put("attachment", model.getValue("attachment"));
        data.put("description", model.getValue("description"));
        data.put("org", ((DynamicObject) model.getValue("org")).getLong("id"));
        data.put("creator", RequestContext.get().getCurrUserId());
        data.put("cfdc", TmplVchCashFlowDCEnum.get(getService(VoucherEditCashFlowStatusManager.class).isLocalSet()).getCode());
        if (model.getValue("vouchertype") != null) {
            data.put("vouchertype", ((DynamicObject) model.getValue("vouchertype")).get("id"));
        }

        int i = 0;
        for (int size = model.getEntryEntity("entries").size(); i < size; i++) {
            // Initial capacity only; the map grows when an entry holds more fields.
            Map<String, Object> entry = new HashMap<>(18);
            entry.put("edescription", model.getValue("edescription", i));
            if (model.getValue("entrydc", i) != null) {
                entry.put("entrydc", model.getValue("entrydc", i));
            }

            if (model.getValue("account", i) != null) {
                entry.put("account", ((DynamicObject) model.getValue("account", i)).get("id"));
            }

            if (model.getValue("assgrp", i) != null) {
                entry.put("assgrp", ((DynamicObject) model.getValue("assgrp", i)).get("id"));
            }

            if (model.getValue("maincfassgrp", i) != null) {
                entry.put("maincfassgrp", ((DynamicObject) model.getValue("maincfassgrp", i)).get("id"));
            }

            if (model.getValue("currency", i) != null) {
                entry.put("currency", ((DynamicObject) model.getValue("currency", i)).get("id"));
            }

            entry.put("quantity", model.getValue("quantity", i));
            entry.put("price", model.getValue("price", i));
            if (model.getValue("measureunit", i) != null) {
                entry.put("measureunit", ((DynamicObject) model.getValue("measureunit", i)).get("id"));
            }
            if (model.getValue("debitori", i) != null) {
                entry.put("debitori", model.getValue("debitori", i));
            }
            if (model.getValue("creditori", i) != null) {
                entry.put("creditori", model.getValue("creditori", i));
            }
            if (model.getValue("debitlocal", i) != null) {
                entry.put("debitlocal", model.getValue("debitlocal", i));
            }
            if (model.getValue("creditlocal", i) != null) {
                entry.put("creditlocal", model.getValue("creditlocal", i));
            }
            if (model.getValue("oriamount", i) != null) {
                entry.put("oriamount", model.getValue("oriamount", i));
            }
            if (model.getValue("localrate", i) != null) {
                entry.put("localrate", model.getValue("localrate", i));
            }

            if (model.getValue("maincfitem", i) != null) {
                entry.put("maincfitem", ((DynamicObject) model.getValue("maincfitem", i)).get("id"));
            }
            if (model.getValue("maincfamount", i) != null) {
                entry.put("maincfamount", model.getValue("maincfamount", i));
            }
            if (model.getValue("suppcfitem", i) != null) {
                entry.put("suppcfitem", ((DynamicObject) model.getValue("suppcfitem", i)).get("id"));
            }
            if (model.getValue("suppcfamount", i) != null) {
                entry.put("suppcfamount", model.getValue("suppcfamount", i));
            }
            // Probes assist fields from index 1 upward, since the index is pre-incremented, and
            // stops at the first index with no form control. If controls exist for indexes 1 and
            // 2, the entry gets two assist values and the loop ends at 3. Only then are the
            // cash-flow original fields added and the entry appended, so each row is appended
            // exactly once.
            int index = 0;
            while (true) {
                ++index;
                if (this.getControl(CommonAssistUtil.getComassistField(index)) == null) {
                    setCfOriEntryFields(entry, i);
                    entrys.add(entry);
                    break;
                }
                // Reads the assist value through its GLField.id_ key, so the map holds the id, not
                // the object.
                entry.put(CommonAssistUtil.getComassistField(index), model.getValue(GLField.id_(CommonAssistUtil.getComassistField(index)), i));
            }
        }
    }

    /**
     * Null values are skipped. For a DynamicObject value, the model's fieldKey + "_id" value is
     * stored instead, so the map holds plain ids like the rest of fillData.
     */
    private void setEntryValue(Map<String, Object> entry, int i, String fieldKey) {
        IDataModel model = getModel();
        if (model.getValue(fieldKey, i) != null) {
            Object cfOriVal = model.getValue(fieldKey, i);
            if (cfOriVal instanceof DynamicObject) {
                entry.put(fieldKey, model.getValue(fieldKey + "_id", i));
            } else {
                entry.put(fieldKey, model.getValue(fieldKey, i));
            }
        }
    }

    /**
     * Copies every field listed in CF_ORI_ENTRY_FIELDS from row i into the entry map.
     */
    private void setCfOriEntryFields(Map<String, Object> entry, int i) {
        VoucherCashFlowOriManager voucherCashFlowOriManager = getService(VoucherCashFlowOriManager.class);
        for (String fieldKey : voucherCashFlowOriManager.CF_ORI_ENTRY_FIELDS) {
            setEntryValue(entry, i, fieldKey);
        }
    }

    /**
     * Header values become the form's custom params, and the entry list goes under "voucherEntry".
     * The close action "outputtotemplate" has no case in closedCallBack, so whatever that form
     * returns falls to the default branch.
     */
    private void dealOutTemp() {
        FormShowParameter outPut = new FormShowParameter();
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> entrys = new ArrayList<>();
        this.fillData(data, entrys);
        outPut.setCustomParams(data);
        outPut.setCustomParam("voucherEntry", entrys);

        VoucherUtil.showForm("gl_outputtotemplate", ShowType.Modal, outPut, new CloseCallBack(this, "outputtotemplate"), getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the dialog was closed without a choice, and this check covers every
        // action below.
        Object result = closedCallBackEvent.getReturnData();
        if (result == null) {
            return;
        }

        switch (closedCallBackEvent.getActionId()) {

            case "addfromtemplate":
                // Only the first selected row is used as the template id.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
                addTemplate((Long) rows.get(0).getPrimaryKeyValue());
                // Totals are recalculated after the template rows exist, since addTemplate creates
                // them in init mode.
                caclSumDebitLocalAmt();
                // 更新科目和现金流量项目版本
                boolean updateEK = updateAccountAndCashFlowItemVersion(getModel(), false);
                // Only when versions were updated is the grid refreshed, row 0 given a simulated
                // click and then selected.
                if (updateEK) {
                    getView().updateView("entries");
                    EntryGrid eg = (EntryGrid) this.getControl("entries");
                    this.entryRowClick(new RowClickEvent(eg, 0));

                    eg.selectRows(0);
                }
                getService(VoucherEditDescAssgrpService.class).setDescFlexesInit();

                break;
            case "voucherabstract":
                // Results of any other type are ignored.
                if (result instanceof Long) {
                    Long id = (Long) result;
                    DynamicObject vabstract = BusinessDataServiceHelper.loadSingle(id, "gl_voucherabstract", "abstract");
                    int curIndex = getModel().getEntryCurrentRowIndex("entries");
                    getModel().setValue("edescription", vabstract.getString("abstract"), curIndex);

                    // 选择摘要后，焦点回到当前行摘要
                    VoucherEditView vw = getVoucherEditView();
                    vw.getVoucherEntryGrid().focusCell(curIndex, "edescription");
                }
                break;
            case "businessnum":
                // The result is the list of selected business-number records; each one fills or
                // inserts one entry row.
                ListSelectedRowCollection rows2 = (ListSelectedRowCollection) result;
                IDataModel m = this.getModel();
                int curIndex = m.getEntryCurrentRowIndex("entries");

                Map<Long, DynamicObject> acccurrentMap = ReciprocalUtils.getAcccurrentMap(rows2);

                // 业务编号选择数量限制
                String message = (String) BusinessLimitService.checkSizeLimit(BillParamService.getBizBillNumLimitSize(), acccurrentMap.size(), limitSize -> "",
                        limitSize -> ResManager.loadKDString("“业务编号”选择严禁超过%s条，请缩小范围后重试。",
                                "VoucherEdit_80", "fi-gl-formplugin", limitSize));
                // checkSizeLimit returns an empty string within the limit and a message with the
                // limit when exceeded. This return happens before beginInit, so the model is never
                // left in init mode.
                if (StringUtils.isNotBlank(message)) {
                    getView().showErrorNotification(message);
                    return;
                }

                Map<Long, DynamicObject> voucherEntryMap = ReciprocalUtils.getVchEntryMap(acccurrentMap);
                List<Long> assgrpIds = ReciprocalUtils.getAssgrpIds(rows2, m, acccurrentMap, voucherEntryMap);

                VoucherEditView voucherEditView = getVoucherEditView();
                Date rateCtrlDate = rateManager.getRateCtrlDate(voucherEditView, curIndex);
                VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();

                long baseCurrencyId = valueGetter.getLocalCurrencyID();
                Set<Long> acccCurrencyIds = acccurrentMap.values().stream().map(x -> x.getLong("currency")).collect(Collectors.toSet());
                // Rate types for all selected currencies against the local currency are fetched in
                // one batch and looked up per row below.
                Map<Long, RateType> rateTypeMap = RateServiceHelper.batchGetRateType(acccCurrencyIds, baseCurrencyId, rateCtrlDate);

                // The book's exchange rate table, used with the same rate control date for every
                // inserted row.
                long exchangeTableID = getValueGetter().getBook().getLong("exratetable.id");

                // 当前行的数据，用于后续行赋值
                Long vchEntryAccount = ((DynamicObject) m.getValue("account", curIndex)).getLong("id");
                // These current-row values are captured before the loop because later inserted
                // rows copy them.
                Date expireDate = (Date) m.getValue("expiredate", curIndex);
                Date entryBizDate = (Date) m.getValue("ebizdate", curIndex);
                String eDescription = (String) m.getValue("edescription", curIndex);

                // 初始化模式下赋值，不触发值更新事件
                m.beginInit();

                MulLocalConfig[] mulLocalConfigs = MulLocalConfig.enabledConfigs(getValueGetter().getOrgId(), getValueGetter().getBookTypeId());
                MCVoucherModel model = new MCVoucherModel(getValueGetter());

                // The first record fills the current row, and each later one inserts a row just
                // after the previous one. With current row 3 and three records, rows 3, 4 and 5
                // are used, and the rows that followed shift down by two.
                for (int i = 0; i < rows2.size(); i++) {
                    ListSelectedRow seldata = rows2.get(i);

                    Object id = seldata.getPrimaryKeyValue();
                    DynamicObject acccurrent = acccurrentMap.get(id);
                    long currencyId = acccurrent.getLong("currency");
                    RateType rateType = rateTypeMap.get(currencyId);
                    ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(currencyId, baseCurrencyId, exchangeTableID, rateCtrlDate);

                    DynamicObject vchEntryRefAcccu = voucherEntryMap.get(acccurrent.getLong("voucherentry"));

                    if (i > 0) {
                        curIndex = curIndex + 1;
                        m.insertEntryRow("entries", curIndex);
                    }

                    m.setValue("currency", currencyId, curIndex);
                    m.setValue("assgrp", assgrpIds.get(i), curIndex);
                    // Relies on rateTypeMap holding an entry for every record's currency.
                    m.setValue("ratetype", rateType.getStrValue(), curIndex);

                    m.setValue("businessnum", acccurrent.getString("biznum"), curIndex);
                    // Stores the record's primary key next to its business number.
                    m.setValue("biznumrecord", id, curIndex);

                    // 辅助核算项为空时赋值
                    ComAssistTable comAssistTable = ComAssistTable.load(getValueGetter().getOrgId(), getValueGetter().getBookTypeId());
                    // Only empty assist fields are filled, so values already on the row are kept.
                    // Values come from the voucher entry the record refers to when one was found,
                    // and from the record itself otherwise.
                    List<String> commonAssistKeys = comAssistTable.getAllCommonAssistKeys();
                    for (String assitKey : commonAssistKeys) {
                        if (m.getValue(assitKey, curIndex) == null) {
                            Long comassist = vchEntryRefAcccu != null ? vchEntryRefAcccu.getLong(assitKey) : acccurrent.getLong(assitKey);
                            m.setValue(assitKey, comassist, curIndex);
                        }
                    }

                    // 金额
                    if (i == 0) {
                        BigDecimal debitLocal = (BigDecimal) m.getValue("debitlocal", curIndex);
                        BigDecimal creditLocal = (BigDecimal) m.getValue("creditlocal", curIndex);
                        BigDecimal oriAmount = (BigDecimal) m.getValue("oriamount", curIndex);
                        // 本位币金额与原币金额同为0或同不为0
                        if ((debitLocal.compareTo(BigDecimal.ZERO) == 0 && creditLocal.compareTo(BigDecimal.ZERO) == 0 || oriAmount.compareTo(BigDecimal.ZERO) != 0)
                                && (debitLocal.compareTo(BigDecimal.ZERO) != 0 || creditLocal.compareTo(BigDecimal.ZERO) != 0 || oriAmount.compareTo(BigDecimal.ZERO) == 0)) {
                            // Reaching this check means amounts are either all zero or both sides
                            // non-zero. Debit 0, credit 0, ori 0 passes and takes every amount
                            // from the record. Debit 100 with ori 50 also passes but leaves the
                            // row unchanged. Debit 100 with ori 0 fails the outer test and goes to
                            // the rate-clearing branch.
                            if (debitLocal.compareTo(BigDecimal.ZERO) == 0 && creditLocal.compareTo(BigDecimal.ZERO) == 0 && oriAmount.compareTo(BigDecimal.ZERO) == 0) {
                                // 第一行所有金额都是0，那么全部取业务协同单据
                                ReciprocalUtils.updateAcccurrentAmount(m, curIndex, acccurrent, rateType, exchangeRate);
                                ReciprocalUtils.updateMulLocalAmount((IMCVoucherModel) model, curIndex, mulLocalConfigs);
                            }
                        } else {
                            // 本位币金额与原币金额只有一方为0，清空汇率
                            m.setValue("localrate", "", curIndex);
                            // Besides localrate, every enabled multi-local rate field is cleared,
                            // so no rate stays that contradicts the one-sided amounts.
                            for (MulLocalConfig mulLocalConfig : mulLocalConfigs) {
                                m.setValue(mulLocalConfig.getExRateField(), "", curIndex);
                            }
                        }
                    } else {
                        // 后续行沿用第一行的摘要、到期日、业务日期和科目
                        m.setValue("edescription", eDescription, curIndex);
                        // Later rows copy the first row's dates, description and account captured
                        // before the loop.
                        m.setValue("expiredate", expireDate, curIndex);
                        m.setValue("ebizdate", entryBizDate, curIndex);
                        m.setValue("account", vchEntryAccount, curIndex);

                        // Later rows always take their amounts from the record, unlike the first
                        // row.
                        ReciprocalUtils.updateAcccurrentAmount(m, curIndex, acccurrent, rateType, exchangeRate);
                        ReciprocalUtils.updateMulLocalAmount((IMCVoucherModel) model, curIndex, mulLocalConfigs);
                    }

                    // 累计借贷方的合计金额
                    updateAccountBalance(curIndex, "debit", BigDecimal.ZERO, getValueGetter().getDebitLocal(curIndex));
                    // Passing zero as the previous amount counts the row's whole current local
                    // amount. This is needed because beginInit suppressed the change events that
                    // would otherwise update totals.
                    updateAccountBalance(curIndex, "credit", BigDecimal.ZERO, getValueGetter().getCreditLocal(curIndex));
                }

                // Must pair with beginInit above. Without it the model stays in init mode and
                // later edits skip their change events.
                m.endInit();

                // Values set in init mode are not shown until the entries view is refreshed.
                getVoucherEditView().updateEntriesViewAndRestoreIndex(this);

                setVisiblePQM();

                // 更新现金流量统计
                getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal(true);

                break;
            default:
        }
    }


    /**
     * Resets control status and releases the cache, then loads the template and replaces every
     * entry. Header values are copied through normal setValue, which fires change events. Rows are
     * then built in init mode, their editability set per row, and column visibility changed based
     * on the template accounts.
     */
    private void addTemplate(long templatevchId) {
        getService(VoucherEditControlStatusManager.class).resetToDefault();
        // 根据模板生成分录

        TemplateVoucherContext ctx = new TemplateVoucherContext();
        // 设置view
        ctx.setVoucherEditView(getVoucherEditView());

        // 释放缓存
        getCacheManager().releaseCache();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 加载模版凭证
        DynamicObject v = BusinessDataServiceHelper.loadSingle(templatevchId, "gl_templatevoucher");
        ctx.setTemplateVoucher(v);

        // Existing rows are dropped before the template rows are built, so entries are replaced,
        // not appended.
        model.deleteEntryData("entries");

        DynamicObjectCollection entries = v.getDynamicObjectCollection("voucherentity");

        model.setValue("org", v.getDynamicObject("org").getLong("id"));

        // A non-zero attachment count already entered is kept; the template's count is used only
        // when it is 0.
        if ((Integer) model.getValue("attachment") == 0) {
            model.setValue("attachment", v.get("attachment"));
        }

        if (v.getDynamicObject("vouchertype") != null) {
            model.setValue("vouchertype", v.getDynamicObject("vouchertype").getLong("id"));
        }

        model.setValue("description", v.get("description"));

        // 表头扩展字段赋值
        TemplateVoucherExtFieldMapper extFieldMapper = new TemplateVoucherExtFieldMapper();
        // Reference-typed extension fields are set by their k + ".id" value, other fields by the
        // raw value.
        extFieldMapper.getSameHeadFields().forEach(k -> model.setValue(k, v.get(k) instanceof DynamicObject ? v.getLong(k + ".id") : v.get(k)));

        // Header values were set before this call so their change handling runs, while entry rows
        // are created without events.
        model.beginInit();

        // Built from the context that holds the view and the template voucher.
        TableValueSetter vs = EntriesBuilder.buildValueSetter(ctx);
        boolean nocurrency = true;
        boolean isAc = false;
        int i = 0;
        // nocurrency stays true only if every entry account's acctcurrency is "nocurrency". isAc
        // becomes true if any account has accheck. With one "nocurrency" account and one other
        // account, nocurrency ends false and the currency columns are shown. Row index i follows
        // template entry order.
        for (DynamicObject entry : entries) {
            if (nocurrency && !"nocurrency".equals(entry.getString("account.acctcurrency"))) {
                nocurrency = false;
            }
            if (!isAc && entry.getBoolean("account.accheck")) {
                isAc = true;
            }

            // 循环对每一行处理
            if (!entry.getBoolean("account.accheck")) {

                this.getView().setEnable(false, i, new String[]{"businessnum"});
                this.getView().setEnable(false, i, new String[]{"expiredate"});
            }
            if (!entry.getBoolean("account.isassist")) {
                this.getView().setEnable(false, i, new String[]{"assgrp"});
            }
            if ("nocurrency".equals(entry.getString("account.acctcurrency"))) {
                this.getView().setEnable(false, i, new String[]{"currency"});
            }
            i++;
        }

        // All rows are created in one batch from the value setter.
        model.batchCreateNewEntryRow("entries", vs);

        model.endInit();

        this.getView().updateView("entries");
        // Rate types are updated after the grid holds the new rows.
        rateManager.updateEntryRateType(this.getVoucherEditView());

        if (!nocurrency) {
            visibleAndWidth(true, 1, "oriamount", "localrate", "currency",
                    "ratetype");
        } else {
            visibleAndWidth(false, 2, "oriamount", "localrate", "currency",
                    "ratetype");
        }
        // Business number and expiry columns are shown only when at least one template account has
        // accheck.
        if (isAc) {
            visibleAndWidth(true, 5, "businessnum", "expiredate");
        } else {
            visibleAndWidth(false, 1, "businessnum", "expiredate");
        }

        setVisiblePQM();
    }
}
