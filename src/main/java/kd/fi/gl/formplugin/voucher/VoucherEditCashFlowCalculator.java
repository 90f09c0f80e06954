/*
 * Keeps a voucher's cash-flow figures in step with its entry rows while the voucher is edited.
 * These figures are the header totals and unused amounts for cash and profit-and-loss accounts,
 * the per-row main and supplementary cash-flow amounts, and per-currency original-amount totals.
 * ensureInitCashFlowTotal seeds the shared VoucherEditCashFlowCounter and the header totals from
 * one full calculation. Later edits adjust them step by step through handleAccountChanged,
 * handleDeleteRow and acctChange. The state lives in services fetched from VoucherEditView: the
 * counter holds the account-type counts, the status manager holds localSet, and
 * VoucherCashFlowOriManager holds the original-currency values. A negative cash count makes the
 * initialiser rebuild everything, and the account handlers skip their cash branch while the count
 * is negative.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.formplugin.voucher.cashflow.DataEntityCalculator;
import kd.fi.gl.formplugin.voucher.cashflow.DataSetRowCalculator;
import kd.fi.gl.formplugin.voucher.cashflow.ICashflowInfo;
import kd.fi.gl.formplugin.voucher.cashflow.Result;
import kd.fi.gl.util.GLUtil;

public class VoucherEditCashFlowCalculator {
    /**
     * All models, caches and helper services are reached through this view on every call; no state
     * of its own is kept here.
     */
    private final VoucherEditView voucherEditView;

    public VoucherEditCashFlowCalculator(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    /**
     * Initialises only when the cash counter is still negative, so repeated calls after the first
     * are no-ops.
     */
    public void ensureInitCashFlowTotal() {
        ensureInitCashFlowTotal(false);
    }

    /**
     * forceInit rebuilds the counters and totals even when they were already set, overwriting any
     * incremental adjustments made since.
     */
    public void ensureInitCashFlowTotal(boolean forceInit) {
        VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
        VoucherEditCashFlowStatusManager statusManager = voucherEditView.getService(VoucherEditCashFlowStatusManager.class);
        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);
        boolean localSet = statusManager.isLocalSet();
        int cashCount = cashFlowCounter.getCashCount();
        // A negative cash count is the not-yet-initialised marker; zero is a valid initialised
        // count.
        if (cashCount < 0 || forceInit) {
            // 初始化现金流量台
            IDataModel model = voucherEditView.getVoucherEditModel();
            DynamicObjectCollection entries = valueGetter.getVoucherEntries();
            ICashflowInfo cashFlowCalculator = null;
            // DataEntityCalculator works from the in-memory entity when the voucher comes from a
            // template, is not loaded from the database, or already holds every row;
            // DataSetRowCalculator is used only when fewer rows are in memory than getEntryCount
            // reports.
            if (voucherEditView.isFromTemplateVoucher()
                    || !model.getDataEntity().getDataEntityState().getFromDatabase()
                    || entries.size() >= valueGetter.getEntryCount()) {
                // 快速复制凭证和新增凭证都没有走sql查询直接在entity数据落下来计算
                cashFlowCalculator = new DataEntityCalculator();
            } else {
                cashFlowCalculator = new DataSetRowCalculator();
            }
            // localSet is passed through so the calculator applies the same sign convention that
            // calculateAndSetCashFlowAmount uses per row.
            Result result = cashFlowCalculator.calCfInfo(model.getDataEntity(true),localSet);
            cashFlowCounter.setCashCount(result.getCashCount());
            cashFlowCounter.setPLCount(result.getPlCount());
            cashFlowCounter.setNonCashNonPLCount(result.getNnCount());

            model.setValue("cashtotal", result.getCashtotalamt());
            // Unused is total minus used, e.g. a cash total of 500 with 320 already allocated to
            // items leaves cashunused 180.
            model.setValue("cashunused", result.getCashtotalamt().subtract(result.getCashtotalused()));
            model.setValue("pltotal", result.getPltotalamt());
            model.setValue("plunused", result.getPltotalamt().subtract(result.getPltotalused()));

            // The current row of the entry picks which currency's original totals are shown in the
            // header fields.
            int index = model.getEntryCurrentRowIndex(this.getEntryKey());

            // 初始化多币现金流量原币额总计、未分配额的缓存

            setCFOriTotalAmtByCache(result, index);

            // With no cash and no profit-and-loss accounts but supplementary items present, the
            // voucher switches to adjustment mode, which calculateAndSetSuppAmount checks through
            // the page cache.
            if (result.getCashCount() == 0 && result.getPlCount() == 0 && result.isHasSupp()) {
                statusManager.setAdjustment(true);
            }
        }
    }

    /**
     * Caches the original-currency totals for every currency that appears in any of the four
     * result maps, and refreshes the displayed totals for the current row's currency.
     */
    private void setCFOriTotalAmtByCache(Result result, int index) {
        VoucherCashFlowOriManager cashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);
        Set<Long> allCurrencyIds = new HashSet<>(8);
        // The union of keys matters: a currency present only in a used map still gets a total of
        // zero and an unused value of minus its used amount.
        allCurrencyIds.addAll(result.getOriCashtotalamtMap().keySet());
        allCurrencyIds.addAll(result.getOriCashtotalusedMap().keySet());
        allCurrencyIds.addAll(result.getOriPltotalamtMap().keySet());
        allCurrencyIds.addAll(result.getOriPltotalusedMap().keySet());
        DynamicObject curCurrencyDyn = (DynamicObject) voucherEditView.getVoucherEditModel().getValue("maincfcurrency", index);
        // With no currency selected the id is 0, so no cached currency matches and the displayed
        // totals are left as they were.
        long curCurrencyId = curCurrencyDyn == null ? 0L : curCurrencyDyn.getLong("id");
        for (Long currencyId : allCurrencyIds) {
            // 现金流量原币额总计=所有分录现金流量金额分币种汇总（借-贷）
            BigDecimal oriCashtotalamt = result.getOriCashtotalamtMap().getOrDefault(currencyId, BigDecimal.ZERO);
            cashFlowOriManager.putAndGetAmtByCache("oricashtotal", oriCashtotalamt, currencyId,false);
            // 现金流量未分配原币额总计=所有分录现金流量金额分币种汇总-对方原币额分币种汇总（by币种），（...by 分录所选币种）
            BigDecimal oriCashtotalused = oriCashtotalamt.subtract(result.getOriCashtotalusedMap().getOrDefault(currencyId, BigDecimal.ZERO));
            cashFlowOriManager.putAndGetAmtByCache("oricashunused", oriCashtotalused, currencyId,false);

            // 损益原币额总计=所有分录损益金额分币种汇总（借-贷）
            BigDecimal oriPltotalamt = result.getOriPltotalamtMap().getOrDefault(currencyId, BigDecimal.ZERO);
            cashFlowOriManager.putAndGetAmtByCache("oripltotal", oriPltotalamt, currencyId,false);
            // 损益未分配原币额总计=所有分录损益流量金额分币种汇总-对方原币额分币种汇总（by币种），（...by 分录所选币种）
            BigDecimal oriPltotalused = oriPltotalamt.subtract(result.getOriPltotalusedMap().getOrDefault(currencyId, BigDecimal.ZERO));
            cashFlowOriManager.putAndGetAmtByCache("oriplunused", oriPltotalused, currencyId,false);

            // Adding zero with the flag off does not change any amount; it only pushes the cached
            // value for this currency into the header field.
            if (curCurrencyId == currencyId.longValue()) {
                // 当前分录所选币种：刷新原币合计字段的显示
                cashFlowOriManager.addAndSetTotalValue("oricashtotal", BigDecimal.ZERO, false);
                cashFlowOriManager.addAndSetTotalValue("oricashunused", BigDecimal.ZERO, false);
                cashFlowOriManager.addAndSetTotalValue("oripltotal", BigDecimal.ZERO, false);
                cashFlowOriManager.addAndSetTotalValue("oriplunused", BigDecimal.ZERO, false);
            }
        }
    }

    /**
     * Derives a row's cash-flow amount as credit minus debit, then flips the sign once for an
     * outflow item and once more when localSet is on. For example, debit 100 and credit 0 give
     * -100; an outflow item makes it 100; with localSet the result is back to -100.
     */
    public void calculateAndSetCashFlowAmount(int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        boolean localSet = voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        VoucherCashFlowOriManager voucherCashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);
        // A main item takes precedence; the supplementary branch runs only when the row has no
        // main item.
        if (null != model.getValue("maincfitem", index)) {
            // 主表-现金流量-项目
            DynamicObject maincf = (DynamicObject) model.getValue("maincfitem", index);
            int sign = 1;
            // 流出项目取反
            if ("o".equals(maincf.getString("direction"))) {
                sign = -1;
            }
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            BigDecimal cfamt = creditlocal.subtract(debitlocal);

            // The original amount comes from the ori manager with a factor of minus one, and it
            // receives the same sign flips as the local amount below.
            BigDecimal cfOriAmt = voucherCashFlowOriManager.getOriDrSubCr(index, BigDecimal.ONE.negate());

            if (sign == -1) {
                cfamt = cfamt.negate();
                cfOriAmt = cfOriAmt.negate();
            }
            if (localSet) {
                cfamt = cfamt.negate();
                cfOriAmt = cfOriAmt.negate();
            }

            // The current row is edited through the header panel fields, and other rows through
            // their entry fields, so the two paths write to different keys.
            if (voucherEditView.isCurrentRowIndex(index)) {
                model.setValue("maincfamt", cfamt);
                voucherCashFlowOriManager.setCFOriValue("maincforiamt", cfOriAmt);
            } else {
                model.setValue("maincfamount", cfamt, index);
                voucherCashFlowOriManager.setEntryCFOriValue("maincforiamount", cfOriAmt, index);
                // Only rows that already carry a supplementary item get their supplementary
                // amounts re-derived from the new main amount, once in local currency and once in
                // original currency.
                if (model.getValue("suppcfitem", index) != null) {
                    updateSuppFromMain(false, cfamt, index);
                    updateSuppFromMain(true, cfOriAmt, index);
                }
            }

        } else if (null != model.getValue("suppcfitem", index)) {
            // 辅助项-现金流量-项目
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            BigDecimal suppamt = creditlocal.subtract(debitlocal);
            BigDecimal suppOriAmt = voucherCashFlowOriManager.getOriDrSubCr(index, BigDecimal.ONE.negate());
            if (localSet) {
                suppamt = suppamt.negate();
                suppOriAmt = suppOriAmt.negate();
            }

            if (voucherEditView.isCurrentRowIndex(index)) {
                model.setValue("suppcfamt", suppamt);
                voucherCashFlowOriManager.setCFOriValue("suppcforiamt", suppOriAmt);
            } else {
                model.setValue("suppcfamount", suppamt, index);
                voucherCashFlowOriManager.setEntryCFOriValue("suppcforiamount", suppOriAmt, index);
            }
        }
    }

    /**
     * Writes a row's supplementary cash-flow amount from its account and main item, in local
     * currency or, when isCFOri is true, in original currency. The original-currency path does
     * nothing unless original-currency cash flow is enabled.
     */
    public void updateSuppFromMain(boolean isCFOri, BigDecimal newValue, int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        VoucherCashFlowOriManager cashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);

        String drFieldKey = "debitlocal";
        String crFieldKey = "creditlocal";
        String suppFieldKey = "suppcfamt";
        String suppEntryFieldKey = "suppcfamount";

        if (isCFOri) {
            if (!cashFlowOriManager.enableCFOriCurrency()) {
                return;
            }
            drFieldKey = "debitori";
            crFieldKey = "creditori";
            suppFieldKey = "suppcforiamt";
            suppEntryFieldKey = "suppcforiamount";
        }

        // The amount stays zero when a non-profit-and-loss row has no main item.
        BigDecimal resultAcmount = BigDecimal.ZERO;
        // 判断主表现金流量项目增加辅助项
        DynamicObject acct = (DynamicObject) model.getValue("account", index);
        if (GLUtil.isPLAcct(acct)) {
            // 判断损益类科目为辅助项： 辅助项现金流量金额=借方金额-贷方金额
            resultAcmount = ((BigDecimal) model.getValue(drFieldKey, index)).subtract((BigDecimal) model.getValue(crFieldKey, index));
        } else {
            // 其它类科目则把主表现金流量金额处理后增加辅助项，主表现金流量项目增加辅助项
            // 现金流项目为流出：辅助项现金流量金额=主表现金流量金额*（-1）
            // 现金流项目为流入或不涉及现金流量：辅助项现金流量金额=主表现金流量金额
            DynamicObject mainCfItem = voucherEditView.isCurrentRowIndex(index) ? (DynamicObject) model.getValue("maincf") : voucherEditView.getValueGetter().getMainCfItem(index);
            if (mainCfItem != null) {
                if ("o".equals(mainCfItem.getString("direction"))) {
                    // 流出
                    resultAcmount = newValue.negate();
                } else {
                    // 流入
                    resultAcmount = newValue;
                }
            }
        }

        // The current row is compared against getEntriesCurrentRowIndex here, and the result
        // decides between the header field and the entry field.
        if (index == voucherEditView.getValueGetter().getEntriesCurrentRowIndex()) {
            if (isCFOri) {
                cashFlowOriManager.setCFOriValue(suppFieldKey, resultAcmount);
            } else {
                model.setValue(suppFieldKey, resultAcmount);
            }
        } else {
            if (isCFOri) {
                cashFlowOriManager.setEntryCFOriValue(suppEntryFieldKey, resultAcmount, index);
            } else {
                model.setValue(suppEntryFieldKey, resultAcmount, index);
            }
        }
    }

    /**
     * Runs only in adjustment mode, which is signalled by the presence of the "adjustment"
     * page-cache key, and sets the row's supplementary amount to credit minus debit.
     */
    public void calculateAndSetSuppAmount(int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        IPageCache cache = voucherEditView.getPageCache();

        if (null != cache.get("adjustment")) {
            // 主表-现金流量-辅助项
            BigDecimal amt = ((BigDecimal) model.getValue("creditlocal", index)).subtract((BigDecimal) model.getValue("debitlocal", index));
            VoucherCashFlowOriManager cashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);

            // Here the original amount is taken with a factor of minus one, as
            // calculateAndSetCashFlowAmount also passes.
            BigDecimal oriAmt = cashFlowOriManager.getOriDrSubCr(index, BigDecimal.ONE.negate());

            int cashAcctCount = voucherEditView.getService(VoucherEditCashFlowCounter.class).getCashCount();
            // A zero or uninitialised cash count, together with a profit-and-loss account on the
            // row, forces both amounts to zero.
            if (cashAcctCount <= 0 && GLUtil.isPLAcct((DynamicObject) model.getValue("account", index))) {
                // 无现金科目 & 损益，金额为0
                amt = BigDecimal.ZERO;
                oriAmt = BigDecimal.ZERO;
            }
            // Both the row field and the header field are written with the same amount, and
            // likewise for the original-currency pair.
            model.setValue("suppcfamount", amt, index);
            model.setValue("suppcfamt", amt);
            cashFlowOriManager.setCFOriValue("suppcforiamt", oriAmt);
            cashFlowOriManager.setEntryCFOriValue("suppcforiamount", oriAmt, index);
        }
    }

    /**
     * Reverses a row's contribution before the row is removed. In some cases it first clears the
     * cash-flow data of every row, then treats the deletion as a change from the row's account to
     * no account.
     */
    public void handleDeleteRow(int index) {
        VoucherEditValueGetter valueGetter = this.voucherEditView.getValueGetter();
        boolean localSet = voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        IDataModel model = this.voucherEditView.getVoucherEditModel();

        DynamicObject accountDyn = valueGetter.getAccount(index);
        // A row without an account never touched the counters or totals, so there is nothing to
        // undo.
        if (accountDyn == null) {
            return;
        }

        // 按被删除科目的类型及各类科目计数，判断是否重置所有非空行现金流量信息
        VoucherEditCashFlowCounter cashFlowCounter = this.voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashCount = cashFlowCounter.getCashCount();
        int plCount = cashFlowCounter.getPLCount();
        int nCAshNPLCount = cashFlowCounter.getNonCashNonPLCount();

        // 如果被删除的科目为预算类型则忽略清除凭证现金流量的操作
        if (!AccountType.isBudgetType(accountDyn.getLong("accounttype_id"))) {
            // Each clause covers the deleted account being the last of its kind, while another
            // kind the cash-flow split depends on is already absent. For example, the only cash
            // account is removed from a voucher with no profit-and-loss rows: cashCount is 1 and
            // plCount is 0, so every row is reset.
            if (((!localSet && GLUtil.isCashAcct(accountDyn) && cashCount == 1)
                    || (nCAshNPLCount == 1 && !GLUtil.isCashAcct(accountDyn) && !GLUtil.isPLAcct(accountDyn) && (plCount == 0 || cashCount == 0))
                    || (cashCount == 1 && GLUtil.isCashAcct(accountDyn) && (plCount == 0 || nCAshNPLCount == 0))
                    || (plCount == 1 && GLUtil.isPLAcct(accountDyn) && (cashCount == 0 || nCAshNPLCount == 0)))) {
                // Hides the panel before the loop, because every row is about to be reset.
                this.voucherEditView.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(true, true, index);
                int curIndex = valueGetter.getEntriesCurrentRowIndex();

                // Each row is made current in turn so that resetRowCashInfo also clears the header
                // fields for that row; rows without an account are skipped.
                for (int j = 0; j < valueGetter.getEntryCount(); ++j) {
                    if (null != model.getValue("account", j)) {
                        model.setEntryCurrentRowIndex(this.getEntryKey(), j);
                        resetRowCashInfo(j);
                    }
                }
                // Restores the selection that was current before the loop moved it.
                model.setEntryCurrentRowIndex(this.getEntryKey(), curIndex);
            }
        }

        // Runs even for budget-type accounts, so the counters and totals are always decremented.
        handleAccountChanged(accountDyn, null, index);
    }

    /**
     * Updates the cash, profit-and-loss and other account counters and the header totals when a
     * row's account changes. A null account on either side means the row gained or lost its
     * account. It then resets either every row or just this one, depending on whether the
     * voucher's cash-flow basis shifts.
     */
    public void handleAccountChanged(DynamicObject oldAccount, DynamicObject newAccount, int index) {
        boolean localSet = this.voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        VoucherEditCashFlowPanelManager cashFlowPanelManager = this.voucherEditView.getService(VoucherEditCashFlowPanelManager.class);
        IDataModel model = this.voucherEditView.getVoucherEditModel();
        boolean oldIsCash = GLUtil.isCashAcct(oldAccount);
        boolean newIsCash = GLUtil.isCashAcct(newAccount);
        boolean oldIsPL = GLUtil.isPLAcct(oldAccount);
        boolean newIsPl = GLUtil.isPLAcct(newAccount);
        boolean oldIsNCashNPl = GLUtil.isNCashNPLAcct(oldAccount);
        boolean newIsNCashNPl = GLUtil.isNCashNPLAcct(newAccount);

        // 获取现金、非现非损计数器
        VoucherEditCashFlowCounter cashFlowCounter = this.voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashCount = cashFlowCounter.getCashCount();
        int nonCashNonPLCount = cashFlowCounter.getNonCashNonPLCount();
        int plCount = cashFlowCounter.getPLCount();

        // 是否引起主属性切换
        boolean voucherSignChange = cashCount < 0 && plCount < 0;

        // The cash branches are skipped while cashCount is negative, leaving the uninitialised
        // marker untouched.
        if (oldIsCash && !newIsCash && cashCount >= 0) {
            if (cashCount == 0) {
                this.voucherEditView.getVchFormView().showErrorNotification(ResManager.loadKDString("现金科目数合计异常。", "VoucherEdit_41", "fi-gl-formplugin"));
                // Returning here leaves the profit-and-loss and other counters unchanged for this
                // edit.
                return;
            }

            --cashCount;
            // Without localSet, losing the last cash account always shifts the basis. With
            // localSet, it shifts only when the new account's kind also leaves no counterpart of
            // the other kind.
            if ((!localSet && cashCount == 0)
                    || (localSet && cashCount == 0 && newIsPl && nonCashNonPLCount == 0)
                    || (localSet && cashCount == 0 && newIsNCashNPl && plCount == 0)) {
                voucherSignChange = true;
            }

            // Removes this row's amounts from the cash totals before the counter is stored.
            acctChange(false, true, false, index);
            if (localSet) {
                cashFlowPanelManager.hideCashFlow(true, true, index);
            }
            cashFlowCounter.setCashCount(cashCount);
        } else if (!oldIsCash && newIsCash && cashCount >= 0) {
            // The first cash account added without localSet shifts the basis, e.g. going from 0 to
            // 1 cash rows.
            if (!localSet && cashCount == 0) {
                voucherSignChange = true;
            }
            acctChange(true, true, false, index);
            if (!localSet) {
                cashFlowPanelManager.hideCashFlow(true, true, index);
            }
            // Pre-increment stores the new count, e.g. 2 becomes 3.
            cashFlowCounter.setCashCount(++cashCount);
        }

        if (oldIsPL && !newIsPl) {
            if (plCount == 0) {
                this.voucherEditView.getVchFormView().showErrorNotification(ResManager.loadKDString("损益科目数合计异常。", "VoucherEdit_42", "fi-gl-formplugin"));
                // By this point the cash counter may already have been stored, so only the later
                // counters and row resets are skipped.
                return;
            }

            --plCount;
            // Without localSet, losing the last profit-and-loss account matters only when no cash
            // accounts remain; isOnlySupp reads the counter already stored above.
            if ((!localSet && this.isOnlySupp() && plCount == 0)
                    || (localSet && newIsCash && plCount == 0 && nonCashNonPLCount == 0)) {
                voucherSignChange = true;
            }

            // With localSet, replacing the last profit-and-loss account by a cash account shifts
            // the basis whatever the other-account count is.
            if (localSet && newIsCash && plCount == 0) {
                voucherSignChange = true;
            }
            acctChange(false, false, true, index);
            if (localSet) {
                cashFlowPanelManager.hideCashFlow(false, true, index);
            }
            cashFlowCounter.setPLCount(plCount);
        } else if (!oldIsPL && newIsPl) {
            // The counter is stored before isOnlySupp is consulted, so the newly added account
            // already counts.
            cashFlowCounter.setPLCount(++plCount);
            acctChange(true, false, true, index);
            if (this.isOnlySupp() && !localSet) {
                cashFlowPanelManager.hideCashFlow(true, true, index);
            }
        }

        // Counts accounts that are neither cash nor profit-and-loss; only the count changes here,
        // no totals are adjusted.
        if (oldIsNCashNPl && !newIsNCashNPl) {
            if (nonCashNonPLCount == 0) {
                this.voucherEditView.getVchFormView().showErrorNotification(ResManager.loadKDString("非现非损科目数合计异常。", "VoucherEdit_45", "fi-gl-formplugin"));
                return;
            }

            --nonCashNonPLCount;
            // Uses cashCount and plCount as decremented or incremented above in this same call.
            if ((localSet && nonCashNonPLCount == 0) && (cashCount == 0 || plCount == 0)) {
                voucherSignChange = true;
            }

            cashFlowCounter.setNonCashNonPLCount(nonCashNonPLCount);
        } else if (!oldIsNCashNPl && newIsNCashNPl) {
            cashFlowCounter.setNonCashNonPLCount(++nonCashNonPLCount);
        }

        // A set "isAgainst" page-cache key suppresses the full reset, so the call falls through to
        // the per-row check instead.
        if (voucherSignChange && this.voucherEditView.getPageCache().get("isAgainst") == null) {
            int count = this.voucherEditView.getValueGetter().getEntryCount();

            for (int i = 0; i < count; ++i) {
                this.resetRowCashInfo(i);
            }

            // The reset loop does not move the selection, so the edited row is made current
            // explicitly.
            model.setEntryCurrentRowIndex(this.getEntryKey(), index);
        } else if (oldAccount == null || newAccount == null
                || !Objects.equals(Long.valueOf(oldAccount.getLong("masterid")), Long.valueOf(newAccount.getLong("masterid")))) {
            // 科目变化，将该行现金流量信息重置
            resetRowCashInfo(index);
        }
    }

    /**
     * Adds or removes one row's net amount in the header totals and unused fields. Adding uses
     * debit minus credit; removing uses credit minus debit. For example, a cash total of 500 with
     * a removed row of debit 200 and credit 0 becomes 300.
     */
    private void acctChange(boolean isAdd, boolean isCash, boolean isPL, int rowIndex) {
        if (isCash) {
            IDataModel model = voucherEditView.getVoucherEditModel();
            BigDecimal cashTotal = (BigDecimal) model.getValue("cashtotal");
            BigDecimal drAmt = (BigDecimal) model.getValue("debitlocal", rowIndex);
            BigDecimal crAmt = (BigDecimal) model.getValue("creditlocal", rowIndex);
            if (isAdd) {
                cashTotal = cashTotal.add(drAmt).subtract(crAmt);
            } else {
                cashTotal = cashTotal.add(crAmt).subtract(drAmt);
            }
            model.setValue("cashtotal", cashTotal);
            // The original-currency totals follow with the same direction flag, which
            // setCFOriTotalChangeValue turns into a factor of one or minus one.
            setCFOriTotalChangeValue("oricashtotal", rowIndex, isAdd);

            BigDecimal cashUnused = (BigDecimal) model.getValue("cashunused");
            if (isAdd) {
                cashUnused = cashUnused.add(drAmt).subtract(crAmt);
            } else {
                cashUnused = cashUnused.add(crAmt).subtract(drAmt);
            }
            model.setValue("cashunused", cashUnused);
            setCFOriTotalChangeValue("oricashunused", rowIndex, isAdd);
        }
        // Not an else: a call may adjust both the cash totals and the profit-and-loss totals.
        if (isPL) {
            IDataModel model = voucherEditView.getVoucherEditModel();
            BigDecimal plTotal = (BigDecimal) model.getValue("pltotal");
            BigDecimal drAmt = (BigDecimal) model.getValue("debitlocal", rowIndex);
            BigDecimal crAmt = (BigDecimal) model.getValue("creditlocal", rowIndex);
            if (isAdd) {
                plTotal = plTotal.add(drAmt).subtract(crAmt);
            } else {
                plTotal = plTotal.add(crAmt).subtract(drAmt);
            }
            model.setValue("pltotal", plTotal);
            setCFOriTotalChangeValue("oripltotal", rowIndex, isAdd);

            BigDecimal plUnused = (BigDecimal) model.getValue("plunused");
            if (isAdd) {
                plUnused = plUnused.add(drAmt).subtract(crAmt);
            } else {
                plUnused = plUnused.add(crAmt).subtract(drAmt);
            }
            model.setValue("plunused", plUnused);
            setCFOriTotalChangeValue("oriplunused", rowIndex, isAdd);
        }
    }

    /**
     * The flag selects the factor passed to getOriDrSubCr, one for adding and minus one for
     * removing, and the result is added to the cached total for the given field.
     */
    private void setCFOriTotalChangeValue(String changeFieldKey, int index, boolean drSubtractCr) {
        VoucherCashFlowOriManager cashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);
        BigDecimal cfOriFSAmt = cashFlowOriManager.getOriDrSubCr(index, drSubtractCr ? BigDecimal.ONE : BigDecimal.valueOf(-1));
        cashFlowOriManager.addAndSetTotalValue(changeFieldKey, cfOriFSAmt, true);
    }

    /**
     * True when there are no cash accounts, or the count is uninitialised, and at least one
     * profit-and-loss account exists.
     */
    private boolean isOnlySupp() {
        VoucherEditCashFlowCounter cashFlowCounter = this.voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashAcctCount = cashFlowCounter.getCashCount();
        int plAcctCount = cashFlowCounter.getPLCount();
        return cashAcctCount <= 0 && plAcctCount > 0;
    }

    /**
     * Clears a row's main and supplementary cash-flow items and amounts, plus its
     * original-currency data; rows that do not exist are ignored.
     */
    private void resetRowCashInfo(int index) {
        IDataModel model = this.voucherEditView.getVoucherEditModel();
        if (model.getEntryRowEntity(this.getEntryKey(), index) == null) {
            return;
        }
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(this.getEntryKey());
        // The header panel fields belong to the current row only, so they are cleared just when
        // that row is being reset.
        if(entryCurrentRowIndex == index){
            model.setValue("maincf", (Object) null);
            model.setValue("suppcf", (Object) null);
        }
        model.setValue("maincfamount", 0, index);
        model.setValue("maincfitem", null, index);
        model.setValue("maincfassgrp", null, index);

        model.setValue("suppcfamount", 0, index);
        model.setValue("suppcfitem", null, index);

        VoucherCashFlowOriManager voucherCashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);
        // Local and original-currency data are reset together, so the two never disagree for a
        // cleared row.
        voucherCashFlowOriManager.resetRowCashOriInfo(index);

    }

    /**
     * Template vouchers keep their rows under a different entry key; the key is chosen on every
     * call.
     */
    private String getEntryKey() {
        return voucherEditView.isFromTemplateVoucher() ? "voucherentity" : "entries";
    }

}
