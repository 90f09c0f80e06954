/*
 * Reacts to edits on a voucher form and keeps the header, entry amounts, running totals, account
 * balances, cash flow items and assist dimensions consistent with each change. propertyChanged is
 * the single entry point. It stops early when the view has switched off change handling or is
 * copying a line, and lets aspect plugins cancel the change. It then handles header fields
 * (period, booking date, business date, book type), and after that the entry fields, which need a
 * focused entry row. When original-currency cash flow is enabled, propertyChangedDealCFOri runs
 * last for the original-currency fields. The accVerUpdateView flag carries state from a period
 * change to a later booking-date change.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.service.VoucherEditBizDateService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin
        implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener,
        CellClickListener, ProgresssListener, EntryGridBindDataListener, FlexControlMetaPreRenderListener {

    /**
     * Sets the rate type of an entry row whenever that row's currency changes.
     */
    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();
    /**
     * Set only by a period change on a voucher with at most 100 entry rows, from the result of
     * updateAccountAndCashFlowItemVersion. A booking-date change reads it to refresh the grid and
     * then resets it to false.
     */
    private boolean accVerUpdateView = false;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the view has turned change handling off, nothing runs, not even the base class
        // handler.
        if (!getVoucherEditView().isTriggerPropertyChanged()) {
            return;
        }
        super.propertyChanged(e);
        IPageCache cache = getPageCache();
        // A line being copied still reaches the base class handler above, but none of the handling
        // below.
        if (getVoucherEditView().isCopyingLine()) {
            return;
        }
        String key = e.getProperty().getName();
        if (key == null) {
            return;
        }
        // Only the first ChangeData is read, so the row index, old value and new value all come
        // from one record even when a change set holds several.
        ChangeData[] data = e.getChangeSet();
        UpdateRowEventArgs updateRowEventArgs = new UpdateRowEventArgs(getVoucherEditView(), key,
                data[0].getRowIndex(), data[0].getOldValue(), data[0].getNewValue());
        // Aspect plugins see the change before this class does; a cancel from any of them skips
        // everything below, including the original-currency cash flow step.
        getAspectPluginProxy().fireOnUpdate(updateRowEventArgs);
        if (updateRowEventArgs.isCancel()) {
            return;
        }
        // The debit/credit direction field returns before any handling, so it also never reaches
        // the original-currency cash flow step at the end.
        if (key.equals("entrydc")) {
            return;
        }
        IDataModel m = this.getModel();
        if (key.equals("period")) {
            int rowCount = m.getEntryRowCount("entries");
            // Account and cash flow item versions are only refreshed for vouchers of up to 100
            // rows; with 101 rows the refresh is skipped and accVerUpdateView keeps its previous
            // value.
            if (rowCount <= 100) {
                accVerUpdateView = updateAccountAndCashFlowItemVersion(m, true);
            }
            // When cash flow may not be designed for this voucher, a period change clears the cash
            // flow already entered and hides the panel.
            if (!kd.fi.gl.util.CashFlowItemHelper.permitDesignCashflow(m)) {
                // 期间变化后清空已产生的现金流量
                clearCashflow(false);
                getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(true, true, 0);
            }
            // 清空原币面板情况
            clearCFOriIfUnEnable();
        }
        if (key.equals("bookeddate")) {
            // dealPeriod runs before the null check, so it also sees a cleared booking date.
            dealPeriod(e);
            Date newValue = (Date)data[0].getNewValue();
            // A cleared booking date is put back by writing the old value inside beginInit and
            // endInit, followed by an explicit view refresh, and the method ends there.
            if (newValue == null) {
                // 记账日期不能为空，恢复旧值
                m.beginInit();
                m.setValue("bookeddate", data[0].getOldValue());
                m.endInit();
                this.getView().updateView("bookeddate");
                return;
            }
            VoucherEditDateChangedHelper.tryShowConfirm(this, e, getVoucherEditView());
            // Only when the period change refreshed account versions: the grid and booking date
            // are redrawn, fields that depend on the account are updated, and row 0 is selected
            // through a simulated row click so the cash flow panel matches it. The flag is then
            // reset so the next date change does not redo this.
            if (accVerUpdateView) {
                this.getView().updateView("entries");
                m.beginInit();
                m.setValue("bookeddate", newValue);
                m.endInit();
                this.getView().updateView("bookeddate");
                afterBatchUpdateEntryAccount();
                getService(VoucherEditCashFlowPanelManager.class).updatePanelForCurrentRow();
                // 默认选中第一行
                EntryGrid eg = (EntryGrid)this.getControl("entries");
                entryRowClick(new RowClickEvent(eg, 0));
                eg.selectRows(0);

                accVerUpdateView = false;
            }

            // 是否影响现金流量录入的判断：新的值和旧的值影响的录入方式不同
            VoucherEditCashFlowStatusManager cfStatusManager = getService(VoucherEditCashFlowStatusManager.class);
            // The cash flow is cleared only when the old and new dates fall on different sides of
            // the local-currency or original-currency entry mode. Moving a date within the same
            // mode keeps the cash flow already entered.
            boolean oldIsLocalSet = cfStatusManager.isLocalSet((Date)data[0].getOldValue());
            boolean newIsLocalSet = cfStatusManager.isLocalSet((Date)data[0].getNewValue());
            if (oldIsLocalSet != newIsLocalSet) { // 从本币录切换到原币录，或者的原币录切换到本币录
                clearCashflow(false);
                // 更新当前行的现金流量面板
                getService(VoucherEditCashFlowPanelManager.class).updatePanelForCurrentRow();
            }
        }
        // The confirmation is skipped for a cleared business date, which is otherwise left as it
        // is.
        if (key.equals("bizdate")) {
            Object newValue = data[0].getNewValue();
            if (newValue != null) {
                VoucherEditDateChangedHelper.tryShowConfirm(this, e, getVoucherEditView());
            }
        }
        if (key.equals("booktype")) {
            DynamicObject bookType =  (DynamicObject)data[0].getNewValue();
            // A cleared book type is refused with a tip and the old value is written back; the
            // rest of the method is skipped.
            if (null == bookType) {
                getView().showTipNotification(ResManager.loadKDString("账簿不允许清空。", "VoucherEdit_29", "fi-gl-formplugin", new Object[0]));
                m.setValue("booktype", data[0].getOldValue());
                return;
            }
            DynamicObject org = (DynamicObject)m.getValue("org");
            // The account book is looked up from the new book type and the voucher's org. If none
            // is found, "book" keeps its value, but the entries are still reset below.
            QFilter[] filter = {new QFilter("bookstype", "=", bookType.getLong("id")), new QFilter("org", "=", org.getLong("id"))};
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", filter);
            if (book != null) {
                m.setValue("book", book.getLong("id"));
            }
            // Entries are reset before the book, period and currency references are rebuilt. The
            // page cache is cleared before the current row is clicked again, so the row is set up
            // from the new book.
            resetEntries();
            this.setBookRef();
            this.initPeriodAndCurRef();
            getService(VoucherEditDescAssgrpService.class).setDescAssgrpVisible();
            this.clearPageCache();

            this.entryRowClick(new RowClickEvent(getControl("entries"), getModel().getEntryCurrentRowIndex("entries")));
        }
        // index is the row that changed, while curIndex is the grid's focused row. Amount cases
        // work on index and cash flow panel cases work on curIndex, which can be a different row.
        int index = data[0].getRowIndex();
        int curIndex = m.getEntryCurrentRowIndex("entries");
        // Header changes still finish above, but with no focused row every entry-level case and
        // the original-currency cash flow step are skipped.
        if (curIndex == -1) {// 选中的分录为空，则不处理。
            return;
        }
        switch (key) {
            case "debitlocal": // 借方本币金额
                // The sign factor adds debit amounts to the running total (1) and subtracts credit
                // amounts (-1).
                collectTotalAmt(false, data, BigDecimal.valueOf(1L));
                changedLinkDeal("debitlocal", data);
                BigDecimal debitlocalDRLOC = data[0].getNewValue() == null ? BigDecimal.ZERO : (BigDecimal)data[0].getNewValue();
                BigDecimal debitlocalDRLOCOld = data[0].getOldValue() == null ? BigDecimal.ZERO : (BigDecimal)data[0].getOldValue();
                // An item is preset only when the amount goes from empty or zero to non-zero. For
                // example, 0 to 500 presets the cash flow item, but 500 to 600 keeps the item
                // already chosen.
                if (debitlocalDRLOC.signum() != 0 && debitlocalDRLOCOld.compareTo(BigDecimal.ZERO) == 0) {
                    getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(index);
                    presetCashFlowItem(m, index, "debitlocal");
                }
                // 本币现金流量金额，辅币现金流量金额自动估算
                getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
                // 借方发生额变化后更新科目余额
                updateAccountBalanceAfterPropeytyChange(index, "debit", data);
                // The debit-local sum is recomputed only in this branch; the credit branch does
                // not call it.
                caclSumDebitLocalAmt();
                break;
            case "creditlocal": // 贷方本币金额
                collectTotalAmt(false, data, BigDecimal.valueOf(-1L));
                changedLinkDeal("creditlocal", data);
                BigDecimal creditlocalCRLOC = data[0].getNewValue() == null ? BigDecimal.ZERO : (BigDecimal)data[0].getNewValue();
                BigDecimal creditlocalCRLOCOld = data[0].getOldValue() == null ? BigDecimal.ZERO : (BigDecimal)data[0].getOldValue();
                if (creditlocalCRLOC.signum() != 0 && creditlocalCRLOCOld.compareTo(BigDecimal.ZERO) == 0) {
                    getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(index);
                    presetCashFlowItem(m, index, "creditlocal");
                }
                // 本币现金流量金额，辅币现金流量金额自动估算
                getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
                // 贷方发生额变化后更新科目余额
                updateAccountBalanceAfterPropeytyChange(index, "credit", data);
                break;
            case "oriamount": // 原币
                changedLinkDeal("oriamount", data);
                break;
            case "localrate": // 汇率
                changedLinkDeal("localrate", data);
                break;
            case "currency": // 币别
                VoucherCashFlowOriManager voucherCashFlowOriManager = getService(VoucherCashFlowOriManager.class);
                // The original-currency cash flow data is updated first, then the rate type for
                // the row. Only after that does the linked recalculation of amounts run.
                voucherCashFlowOriManager.accountCurrencyChanged(index);
                currencyChangedCFOri(data);
                rateManager.setRateType(index, this.getVoucherEditView());
                changedLinkDeal("currency", data);
                this.clearBizNumRecord(index);
                // When the currency changed because the account changed, the shared change manager
                // is skipped; the account branch does that work itself.
                if (!getVoucherEditView().isAccountChanged())
                    VoucherEditPropertyChangeManager.propertyChanged(e, getView(), getModel(), getPageCache());
                break;
            case "account": // 科目
                // The flag stays set through all nested changes that the account change causes, so
                // the currency, assist dimension and entry business date cases skip their own
                // handling. It is reset to null near the end of this case.
                getVoucherEditView().setAccountChanged(Boolean.TRUE);
                IPageCache pc = getPageCache();
                // Balances live in the page cache as JSON under "local-bal-key". The old account's
                // amount is subtracted before the row changes and the new account's amount is
                // added afterwards, so the shown balances stay net of this row.
                String balcache = pc.get("local-bal-key");
                int rowInt = data[0].getRowIndex();
                Map<String, Object> balance;
                if (null == balcache) {
                    balance = new HashMap<>();
                } else {
                    balance = (Map)SerializationUtils.fromJsonString(balcache, Map.class);
                }
                // Clearing the assist dimension fires a nested assgrp change. Because the account
                // flag is set, that change only clears business number records.
                m.setValue("assgrp", null, rowInt);// 清空核算维度
                this.subtractBalace(rowInt, balance, data);
                // 科目变化后处理现金流量
                getService(VoucherEditCashFlowCalculator.class).
                        handleAccountChanged((DynamicObject)data[0].getOldValue(),(DynamicObject)data[0].getNewValue(), data[0].getRowIndex());
                this.initCurrency(e);
                getVoucherEditView().autoSetAssistValue(rowInt);
                DynamicObject account = (DynamicObject)data[0].getNewValue();
                DynamicObject oldAccount = (DynamicObject)data[0].getOldValue();
                getService(VoucherEditDescAssgrpService.class).setDescFlexesAfterAcctChanged(account, rowInt);
                this.setEnableAssgrpp(account, rowInt);
                changedAcct(data);
                this.setMeasureunit(account, rowInt);
                setVisiblePQM();
                this.setVisableEB(account, rowInt);
                // 如果account为null则清空预设主现金流量信息
                if (account == null) {
                    this.clearPresetCashInfo(new int[] {rowInt});
                }
                // 加载现金流量内容/隐藏展开面板
                getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(rowInt);

                // Cash flow items are preset again when either account is empty or the master ids
                // differ. Switching to another version of the same master account keeps the
                // existing items.
                if (oldAccount == null || account == null || !Objects.equals(oldAccount.getLong("masterid"), account.getLong("masterid"))) {
                    this.represetAccount(m, index, account, this.isChangeType(oldAccount, account));
                }

                this.addBalace(rowInt, balance, data);
                this.autoBalanceAfterAcctChanged(account, rowInt);
                this.getService(VoucherEditBizDateService.class).onAccountChanged(e);
                getVoucherEditView().setAccountChanged(null);
                this.clearBizNumRecord(rowInt);
                break;
            case "maincf": // 主现金流量
                // isIgnore returns rather than breaks, so it also skips the original-currency cash
                // flow step at the end of the method.
                if (isIgnore()) {
                    return;
                }
                updateMainCFRef(data, curIndex);
                this.saveCashFlow("maincfitem", data[0].getNewValue(), curIndex);
                VoucherEditPropertyChangeManager.propertyChanged(e, getView(), getModel(), getPageCache());
                // region 预设辅助现金流量
                DynamicObject account1 = (DynamicObject)m.getValue("account", curIndex);
                // A supplementary item is preset only when the row has an account, a main item and
                // no supplementary item, and the page cache holds "isShowSupp".
                if (null != account1 && this.getModel().getValue("suppcfitem", curIndex) == null && this.getModel().getValue("maincf", curIndex) != null && cache.get("isShowSupp") != null) {// 辅助现金流量为空且主现金流量不为空
                    BigDecimal creditLocalAmount = (BigDecimal)m.getValue("creditlocal", curIndex);
                    List<PresetCashFlowItemParam> list = new ArrayList<>(1);
                    PresetCashFlowItemParam param = new PresetCashFlowItemParam();
                    param.setAcctLongnumber(account1.getString("longnumber"));
                    param.setAssgrp((Long)m.getValue("assgrp_id", curIndex));
                    // The direction is "-1" when the row has a non-zero credit amount, otherwise
                    // "1". For example, credit 0 and debit 300 gives "1".
                    param.setDc(creditLocalAmount.signum() != 0 ? "-1" : "1");
                    param.setItemType("3");
                    param.setAcctId(account1.getLong("id"));
                    list.add(param);
                    Map<PresetCashFlowItemParam, Long> itemIds =
                            PresetCashItemUtil.batchGetCashFlowItemIds(list, ((DynamicObject)m.getValue("org")).getLong("id"), account1.getLong("accounttable_id"), getValueGetter().getPeriodId());
                    // An empty result leaves suppcf untouched.
                    if (itemIds.size() != 0) {
                        Long supItem = itemIds.get(param);
                        m.setValue("suppcf", supItem);
                    }
                }
                // endregion
                break;
            case "mcfassgrp": // 主现金流量辅助属性
                if (isIgnore()) {
                    return;
                }
                this.saveCashFlow("maincfassgrp",data[0].getNewValue(), curIndex);
                break;
            case "suppcf": // 辅助现金流量
                if (isIgnore()) {
                    return;
                }
                // While the page cache holds "adjustment", supplementary cash flow item edits are
                // not saved.
                if (this.getPageCache().get("adjustment") == null) { // 过渡处理，调整期不走更新辅助现金流量逻辑
                	updateSuppCFRef(data, curIndex);
                	this.saveCashFlow("suppcfitem", data[0].getNewValue(), curIndex);
                }
                break;
            case "maincfamt": // 主现金流量本位币
                if (isIgnore()) {
                    return;
                }
                this.saveCashFlow("maincfamount", data[0].getNewValue(), curIndex);
                // Changing the main amount carries over to the supplementary amount only when a
                // supplementary item is set.
                if (m.getValue("suppcf") != null) {
                    getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(false, (BigDecimal)data[0].getNewValue(), curIndex);
                }
                break;
            case "suppcfamt": // 辅助现金流量本位币
                if (isIgnore()) {
                    return;
                }
                if (this.getPageCache().get("adjustment") == null) { // 过渡处理，调整期不走更新辅助现金流量逻辑
                	this.saveCashFlow("suppcfamount", data[0].getNewValue(), curIndex);
                }
                break;
            case "maincfamount": // 主现金流量金额
                if (isIgnore()) {
                    return;
                }
                // The unused amount shown in "cashunused" is updated from this change before the
                // original-currency manager reacts to the new local amount.
                changeCFUnused(data, "cashunused", index);
                VoucherCashFlowOriManager cashFlowOriManager = getService(VoucherCashFlowOriManager.class);
                cashFlowOriManager.locCurCFAmtChanged("maincfamount", (BigDecimal)data[0].getNewValue());
                break;
            case "suppcfamount": // 辅助现金流量金额
                if (isIgnore()) {
                    return;
                }
                this.changeCFUnused(data, "plunused", index);
                VoucherCashFlowOriManager suppCashFlowOriManager = getService(VoucherCashFlowOriManager.class);
                suppCashFlowOriManager.locCurCFAmtChanged("suppcfamount", (BigDecimal)data[0].getNewValue());
                break;
            case "edescription": // 摘要
                // 科目为空的分录行不标记为业务变更
                IDataModel model = getModel();
                DynamicObject entryRow = model.getEntryRowEntity("entries", index);
                DynamicObject accountVal = entryRow.getDynamicObject("account");
                // An entry with no account is marked as not business-changed, so typing a
                // description on a blank row does not count as an edit of the voucher.
                if (accountVal == null) {
                    entryRow.getDataEntityState().setBizChanged(false);
                }
                // Checking the description against voucher templates only happens for a voucher
                // being created.
                if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
                    return;
                }
                checkVchTem(data, index);
                break;
            case "assgrp": // 核算维度
                // 如果原始核算维度的值和新的核算维度的值一样,就不处理了。
                if ((data[0].getOldValue() != null && data[0].getNewValue() != null)) {
                    long oldId = ((DynamicObject)data[0].getOldValue()).getLong("id");
                    long newId = ((DynamicObject)data[0].getNewValue()).getLong("id");
                    if (oldId == newId) {
                        break;
                    }
                }
                // 按需清空当前分录行的业务编号记录
                if (ReciprocalUtils.needClearBizNumRecord(data[0], m)) {
                    this.clearBizNumRecord(data[0].getRowIndex());
                }
                // Business number records are cleared before this check, so they are cleared even
                // when the change came from an account change.
                if (getVoucherEditView().isAccountChanged()) { // 科目变化引起的核算维度变化不再处理
                    break;
                }
                BigDecimal creditlocalACC = (BigDecimal)m.getValue("creditlocal", index);
                BigDecimal debitlocalACC = (BigDecimal)m.getValue("debitlocal", index);
                // Presetting needs an account and a non-zero amount. Credit takes precedence when
                // choosing the field, e.g. credit 0 and debit 200 uses "debitlocal".
                if(m.getValue("account", index) != null && (creditlocalACC.signum() != 0 || debitlocalACC.signum() != 0)){
                    long orgId = (long)m.getValue("org_id");
                    // The org parameter defaults to true, and then items are preset again on every
                    // assist dimension change. When it is false, items are preset only for a row
                    // that has neither a main nor a supplementary item.
                    boolean updateCfitem = SystemParamHelper.getBooleanParam("updatecfitem", orgId, true);//参数ID：updatecfitem
                    if (!updateCfitem) {
                        Object maincf = m.getValue("maincfitem", data[0].getRowIndex());
                        Object suppcf = m.getValue("suppcfitem", data[0].getRowIndex());
                        if (maincf == null && suppcf == null) {
                            String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
                            presetCashFlowItem(m, index, amtfield);
                        }
                        break;
                    }
                    String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
                    presetCashFlowItem(m, index, amtfield);
                }
                break;
            case "measureunit": // 计量单位清空时数量、单价置0
                // Clearing the unit of measure sets quantity and price on that row to zero;
                // choosing a unit leaves them as they are.
                if (null == data[0].getNewValue()) {
                    m.setValue("quantity", Integer.valueOf(0), index);
                    m.setValue("price", Integer.valueOf(0), index);
                }
                break;
            case "descflexes": // 摘要套件类型
                DynamicObject descFlexes = (DynamicObject)data[0].getNewValue();
                // Enabling the description assist fields comes before filling them in
                // automatically, both from the new suite type.
                getService(VoucherEditDescAssgrpService.class)
                        .setDescAssgrpEnable(descFlexes, index);
                getService(VoucherEditDescAssgrpService.class)
                        .autoSetDescAssgrp(descFlexes, index);
                break;
            case "ebizdate": // 分录业务日期改变时
                getService(VoucherEditBizDateService.class).onEntryBizDateChanged(e);
                // When the account changed, the entry business date changes with it and the
                // confirmation is not shown.
                if (!getVoucherEditView().isAccountChanged()) { // 切换科目导致的业务日期改变，不需要弹窗提示
                    VoucherEditDateChangedHelper.tryShowConfirm(this, e, getVoucherEditView());
                }
                break;
            default:
                // Dynamic "$$" fields set related assist values. Description-suite subfields
                // ("$$descassgrp__") and reversing vouchers are left out, and "$$assgrp__" fields
                // also go to the shared change manager.
                if (key.startsWith("$$") && !key.startsWith("$$descassgrp__") && !(Boolean)m.getValue("isreverse")) {// 摘要套件子套件取值方案与此不同,如果是红蓝对冲分录，不能走此逻辑。
                    VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(),
                            e.getChangeSet()[0].getNewValue(), key, this.getModel());
                    if (key.startsWith("$$assgrp__")) {
                        VoucherEditPropertyChangeManager.propertyChanged(e, getView(), getModel(), getPageCache());
                    }
                }
                break;
        }
        // 启用现金流量原币时处理原币相关字段
        VoucherCashFlowOriManager voucherCashFlowOriManager = getService(VoucherCashFlowOriManager.class);
        // This step is reached only when no case above returned early.
        if (voucherCashFlowOriManager.enableCFOriCurrency()) {
            propertyChangedDealCFOri(data, index, curIndex, key);
        }
    }

    private void propertyChangedDealCFOri(ChangeData[] datas, int index, int curIndex, String key) {
        IDataModel model = getModel();
        VoucherCashFlowOriManager cashFlowOriManager = getService(VoucherCashFlowOriManager.class);
        switch (key) {
            // Writing "maincfcurrency" on the focused row fires a nested change that the
            // "maincfcurrency" case below handles.
            case "mcfcurrency": // 主现金流量原币币别
                if (isIgnore()) {
                    return;
                }
                // 设置原币币别，并更新主现金流量金额本币金额
                cashFlowOriManager.setEntryCFOriValue("maincfcurrency", datas[0].getNewValue(), curIndex);
                break;
            case "maincfcurrency":
                // 主现金流量原币币别 变化处理
                changedCFCurrency(datas, index);
                break;
            case "maincforiamount": // 主现金流量原币金额
                if (isIgnore()) {
                    return;
                }
                // The original-currency unused amount "oricashunused" is updated before the
                // manager reacts to the new main original amount.
                changeCFUnused(datas, "oricashunused", index);
                cashFlowOriManager.locCurCFAmtChanged("maincforiamount", (BigDecimal)datas[0].getNewValue());
                break;
            case "maincforiamt": // 主现金流量原币本位币金额
                if (isIgnore()) {
                    return;
                }
                // 设置原币金额，并更新主现金流量金额本币金额
                cashFlowOriManager.setEntryCFOriValue("maincforiamount", datas[0].getNewValue(), curIndex);
                // A change to the main original amount carries over to the supplementary amount
                // only when a supplementary item is set, with true marking the original-currency
                // path.
                if (model.getValue("suppcf") != null) {
                    getService(VoucherEditCashFlowCalculator.class)
                            .updateSuppFromMain(true, (BigDecimal)datas[0].getNewValue(), curIndex);
                }
                break;
            case "suppcforiamount": // 辅助现金流量原币金额
                if (isIgnore()) {
                    return;
                }
                this.changeCFUnused(datas, "oriplunused", index);
                cashFlowOriManager.locCurCFAmtChanged("suppcforiamount", (BigDecimal)datas[0].getNewValue());
                break;
            case "suppcforiamt": // 辅助现金流量原币本位币金额
                if (isIgnore()) {
                    return;
                }
                // As with the local amounts, supplementary original amounts are not written while
                // the page cache holds "adjustment".
                if (this.getPageCache().get("adjustment") == null) { // 过渡处理，调整期不走更新辅助现金流量逻辑
                    cashFlowOriManager.setEntryCFOriValue("suppcforiamount", datas[0].getNewValue(), curIndex);
                }
                break;
            // 借方现金流量原币对应变化
            case "debitori":// 借方原币
                changeORI(datas, index, BigDecimal.valueOf(1L));
                break;
            case "creditori": // 贷方原币
                changeORI(datas, index, BigDecimal.valueOf(-1L));
                break;
            default:
                break;
        }
    }

    /**
     * 借方原币/贷方原币变化后联动现金流量面板变化
     * @param datas 变更数据
     * @param index 行标记
     * @param cof  系数
     */
    private void changeORI(ChangeData[] datas, int index, BigDecimal cof) {
        // Passing true collects the original-currency total instead of the local total. After
        // that, both cash flow estimates are recalculated for the row.
        collectTotalAmt(true, datas, cof);
        // 本币现金流量金额，辅币现金流量金额自动估算
        getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
        getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
    }
}
