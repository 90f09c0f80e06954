/*
 * Handles the voucher edit form's confirmation-dialog answers and keeps each entry row's cash-flow
 * data consistent. When a row's main or supplementary cash-flow item changes, the updateMainCFRef
 * and updateSuppCFRef methods compute the row's cash-flow amounts from its debit and credit, then
 * enable, disable, show or hide the related fields. The two changeCFUnused methods and the two
 * collectTotalAmt methods keep the cash and profit-and-loss total and unused fields in step by
 * adding the difference between an old and a new amount. Page cache flags (firstLoad,
 * showCashFlow, templateId, yes_submit) and services looked up by class make up the state these
 * paths share.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.util.GLUtil;

/**
 * Form plugin that registers for many control events; the methods below cover dialog callbacks and
 * the cash-flow arithmetic for entry rows.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener, FlexControlMetaPreRenderListener {

    /**
     * Read directly by the second changeCFUnused and by collectTotalAmt, so it must be set before
     * either of them runs on a changed amount.
     */
    private VoucherEditView voucherEditView;
    /**
     * One rate manager per plugin instance; it is used only when the user confirms the
     * "changeRateByNewDate" dialog.
     */
    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

    /**
     * Routes each answer by its callback id; except for "submit", every branch acts only on a Yes
     * answer and ignores any other result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base class handles its own callback ids first; the branches below only match the ids
        // this form raised.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("submit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The confirmation flag goes into the page cache before submit is invoked again,
                // so it is already present while that operation runs.
                this.getPageCache().put("yes_submit", "yes");
                this.getView().invokeOperation("submit");
            } else {
                // Any answer other than Yes to the submit question is reported as a failed submit,
                // not ignored silently.
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("提交失败。", "VoucherEdit_40", "fi-gl-formplugin", new Object[0]));
            }
        } else if ("importFromTemplate".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The template id must already be cached as a numeric string; if it is missing,
                // Long.parseLong throws NumberFormatException before any rows are added.
                String templateId = (String) this.getPageCache().get("templateId");
                this.addTemplate(Long.parseLong(templateId));
                // The debit total is recalculated after the template rows are added and before the
                // version update, so the sum covers the imported rows.
                caclSumDebitLocalAmt();
                boolean updateEK = updateAccountAndCashFlowItemVersion(this.getModel(), false);
                // The grid is refreshed only when the version update reports a change; the
                // synthetic click on row 0 followed by selecting it makes the row-dependent panels
                // show the first row.
                if (updateEK) {
                    this.getView().updateView("entries");
                    EntryGrid eg = (EntryGrid) this.getControl("entries");
                    this.entryRowClick(new RowClickEvent(eg, 0));
                    eg.selectRows(0);
                }
                // Description flex fields are initialised whether or not the version update
                // changed anything.
                getService(VoucherEditDescAssgrpService.class).setDescFlexesInit();
            }
        } else if ("changeRateByNewDate".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                rateManager.refreshRate(getVoucherEditView(), this);
            }
        } else if ("generatebudget".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                execGenerateBudget();
            }
        } else if ("syncFieldsByNewDate".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The dialog's custom value carries a JSON object, which is parsed into a Map and
                // handed to the date-change helper.
                VoucherEditDateChangedHelper.handleConfirmCallBack(getVoucherEditView(), this,
                        SerializationUtils.fromJsonString(messageBoxClosedEvent.getCustomVaule(), Map.class));
            }
        } else if ("callBackId_unaudit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption option = OperateOption.create();
                // The unaudit operation is invoked again with this variable so that it can see the
                // user has already confirmed.
                option.setVariableValue("unaudit_confirm", "unaudit_confirm_yes");
                getView().invokeOperation("unaudit", option);
            }
        }
    }

    /**
     * Null-safe: a cleared main cash-flow item counts as not assisted, so the assist group field
     * is then hidden.
     */
    private Boolean checkIsassist(DynamicObject mainCF) {
        return null != mainCF && mainCF.getBoolean("isassist");

    }

    /**
     * 首次加载或正在显示现金流量时忽略
     */
    private boolean isIgnore() {
        // Only the presence of either cache key matters; the stored values are never inspected.
        return this.getPageCache().get("firstLoad") != null || this.getPageCache().get("showCashFlow") != null;
    }

    private void saveCashFlow(String id, Object from, int index) {
        IDataModel m = this.getModel();
        m.setValue(id, from, index);
    }

    /**
     * Reacts to a change of the main cash-flow item on row index, with three cases: the item
     * cleared, the item set where none was before, or one item replaced by another.
     */
    private void updateMainCFRef(ChangeData[] data, int index) {
        // The localSet flag reverses the sign of every amount derived here.
        final boolean localSet = getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        VoucherCashFlowOriManager cashFlowOriManager = getService(VoucherCashFlowOriManager.class);

        IDataModel m = this.getModel();
        DynamicObject newV = (DynamicObject) data[0].getNewValue();
        DynamicObject oldV = (DynamicObject) data[0].getOldValue();
        // 主流量为空，移除相关数据
        if (newV == null) {
            // Clearing the main item also clears the supplementary item, disables its field and
            // disables the currency, so the row has no dependent cash-flow data left.
            m.setValue("maincfamt", null, index);
            cashFlowOriManager.setCFOriValue("maincforiamt", null);
            getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
            m.setValue("suppcf", null, index);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf"});
            cashFlowOriManager.setCFOriValue("mcfcurrency", null);
            cashFlowOriManager.setCFOriEnable(false, "mcfcurrency");
        } else {
            // 设置对应启用
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf", "maincfamt"});
            cashFlowOriManager.setCFOriEnable(true, "maincforiamt", "mcfcurrency");
            DynamicObject suppCF = (DynamicObject) m.getValue("suppcf"); // 之前对应的辅助项
            // suppCFAmt - 辅助本币，suppCFOriAmt - 辅助原币
            BigDecimal suppcfAmt = BigDecimal.ZERO, suppcfOriAmt = BigDecimal.ZERO;
            // 旧值为空，计算主流量金额
            if (oldV == null) {
                // Coefficient: it starts at 1, is negated for an outflow ("o") and negated again
                // when localSet is on. An outflow without localSet gives -1; an outflow with
                // localSet gives 1.
                BigDecimal cof = BigDecimal.ONE;
                // 计算金额，如果是现金流出，则取负数
                if ("o".equals(newV.getString("direction"))) {
                    cof = cof.negate();
                }
                if (localSet) {
                    cof = cof.negate();
                }
                // 获取贷方本币，借方本币，贷方原币，借方原币
                BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", index);
                BigDecimal drLoc = (BigDecimal) m.getValue("debitlocal", index);
                BigDecimal crOri = (BigDecimal) m.getValue("creditori", index);
                BigDecimal drOri = (BigDecimal) m.getValue("debitori", index);
                // 贷方减去借方，再乘以系数，得到主流量金额
                BigDecimal maincfAmt = ((crLoc.subtract(drLoc))).multiply(cof);
                m.setValue("maincfamt", maincfAmt);
                // 获取主流量原币金额
                BigDecimal maincfOriAmt = cashFlowOriManager.getOriDrSubCr(index, cof.negate());
                cashFlowOriManager.setCFOriValue("maincforiamt", maincfOriAmt);
                DynamicObject acct = (DynamicObject) m.getValue("account", index);
                // A supplementary amount is computed only when a supplementary item already
                // exists: a P&L row without deal activity uses debit minus credit, and a non-P&L
                // row (other than a cash row without localSet) with deal activity uses credit plus
                // debit.
                if (GLUtil.isPLAcct(acct)) {
                    // 是损益
                    if (newV.getBoolean("isdealactivity")) {
                        getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else {
                        if (suppCF != null) {
                            suppcfAmt = drLoc.subtract(crLoc);
                            suppcfOriAmt = drOri.subtract(crOri);
                        }
                    }
                } else {
                    // A cash account without localSet needs no supplementary amount and keeps its
                    // panel as it is.
                    if (GLUtil.isCashAcct(acct) && !localSet) {
                        // 是现金
                    } else {
                        if (newV.getBoolean("isdealactivity")) {
                            if (suppCF != null) {
                                suppcfAmt = crLoc.add(drLoc);
                                suppcfOriAmt = crOri.add(drOri);
                            }
                        } else {
                            getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                        }
                    }
                }
                // Zero results are not written, so an existing supplementary amount stays
                // untouched when nothing was computed.
                if (suppcfAmt.signum() != 0) {
                    m.setValue("suppcfamt", suppcfAmt);
                }
                if (suppcfOriAmt.signum() != 0) {
                    cashFlowOriManager.setCFOriValue("suppcforiamt", suppcfOriAmt);
                }
            } else {
                // 流向改变
                if (!(oldV.getString("direction").equals(newV.getString("direction")))) {
                    // 获取旧的本币主流量金额
                    BigDecimal oldMainCFAmt = (BigDecimal) m.getValue("maincfamt");
                    // 获取旧的原币主流量金额
                    BigDecimal oldMainCFOriAmt = (BigDecimal) m.getValue("maincforiamt");
                    // 如果是现金流入，则取负数
                    if ("i".equals(newV.getString("direction"))) {
                        // Example: main amount 50, old direction "o", new direction "i": the
                        // amount becomes -50, cashunused changes by -100, and maincfamt is then
                        // set to -50.
                        oldMainCFAmt = oldMainCFAmt.negate();
                        oldMainCFOriAmt = oldMainCFOriAmt.negate();
                    }
                    // 获取旧的本币未使用金额
                    BigDecimal oldUsed = (BigDecimal) m.getValue("cashunused");
                    // 将旧的本币主流量金额乘以2，与旧的本币未使用金额相加
                    oldUsed = oldUsed.add(BigDecimal.valueOf(2L).multiply(oldMainCFAmt));
                    // 设置新的本币未使用金额
                    m.setValue("cashunused", oldUsed);
                    // 将旧的原币主流量金额乘以2，与旧的原币未使用金额相加，并设置到实体属性中
                    cashFlowOriManager.addAndSetTotalValue("oricashunused",
                            BigDecimal.valueOf(2L).multiply(oldMainCFOriAmt), false);
                    // 本币、原币主流量金额取反
                    BigDecimal maincfAmt = (BigDecimal) m.getValue("maincfamt");
                    // Both amounts are read again from the model here, because the values above
                    // may have been negated for the unused calculation.
                    BigDecimal oriMaincfAmt = (BigDecimal) m.getValue("maincforiamt");
                    m.setValue("maincfamt", maincfAmt.negate());
                    cashFlowOriManager.setCFOriValue("maincforiamt", oriMaincfAmt.negate());
                }
                // 分录科目
                DynamicObject acct = (DynamicObject) m.getValue("account", index);
                // Whether the supplementary panel is shown now depends on the account type and on
                // deal activity; each hiding branch also clears the supplementary item so no stale
                // item stays on the row.
                if (GLUtil.isPLAcct(acct)) {
                    if (newV.getBoolean("isdealactivity")) {
                        m.setValue("suppcf", null, index);
                        getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else {
                        getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
                    }
                } else if (GLUtil.isCashAcct(acct) && !localSet) {
                } else {
                    if (newV.getBoolean("isdealactivity")) {
                        getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
                    } else {
                        m.setValue("suppcf", null, index);
                        getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    }
                }
            }
        }
        // This runs in every case: the assist group field is visible only for an assisted item,
        // and its value is always reset because it belongs to the previous item.
        Boolean isassist = this.checkIsassist(newV);
        this.getView().setVisible(isassist, new String[]{"mcfassgrp"});
        this.getModel().setValue("mcfassgrp", null);
    }

    /**
     * True when no row has a cash account and at least one row has a P&L account. Example: cash
     * count 0 and P&L count 2 gives true; cash count 1 gives false.
     */
    private boolean isOnlySupp() {
        VoucherEditCashFlowCounter cashFlowCounter = getService(VoucherEditCashFlowCounter.class);
        // 现金科目行数
        int cashAcctCount = cashFlowCounter.getCashCount();
        // 损益科目行数
        int plAcctCount = cashFlowCounter.getPLCount();
        return (cashAcctCount <= 0 && plAcctCount > 0);
    }

    /**
     * Reacts to a change of the supplementary item on row index. A cleared item zeroes its
     * amounts; a set item takes its amounts from the main flow when one exists, and otherwise from
     * the row's credit or debit.
     */
    private void updateSuppCFRef(ChangeData[] data, int index) {
        IDataModel m = this.getModel();
        boolean localSet = getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        VoucherCashFlowOriManager voucherCashFlowOriManager = getService(VoucherCashFlowOriManager.class);
        if (data[0].getNewValue() == null) {
            // 清空附表项金额
            m.setValue("suppcfamt", Integer.valueOf(0), index);
            voucherCashFlowOriManager.setCFOriValue("suppcforiamt", 0);
            // The currency is cleared and disabled only when neither the main nor the
            // supplementary item is set.
            if (m.getValue("maincf") == null) {
                voucherCashFlowOriManager.setCFOriValue("mcfcurrency", null);
                voucherCashFlowOriManager.setCFOriEnable(false, "mcfcurrency");
            }
        } else {
            voucherCashFlowOriManager.setCFOriEnable(true, "mcfcurrency");
            // 旧值为空 新值有
            if (data[0].getOldValue() == null) {
                // 不是仅有损益科目，并且主流量不为空
                if (!isOnlySupp() && m.getValue("maincf") != null) {
                    // 更新本币
                    BigDecimal resultAmt = (BigDecimal) m.getValue("maincfamt");
                    // The calculator is called twice, first for the local amount (false) and then
                    // for the original amount (true), each with its own main amount.
                    getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(false, resultAmt, index);
                    // 更新原币
                    getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(true,
                            (BigDecimal) m.getValue("maincforiamt"), index);
                } else {
                    // 贷方金额
                    BigDecimal resultAmt = (BigDecimal) m.getValue("creditlocal", index);
                    BigDecimal resultOriAmt = (BigDecimal) m.getValue("creditori", index);
                    // 本币贷方金额为0，则用借方
                    if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
                        resultAmt = ((BigDecimal) m.getValue("debitlocal", index)).negate();
                        resultOriAmt = ((BigDecimal) m.getValue("debitori", index)).negate();
                    }
                    if (localSet) {
                        resultAmt = resultAmt.negate();
                        resultOriAmt = resultOriAmt.negate();
                    }
                    getModel().setValue("suppcfamt", resultAmt);
                    voucherCashFlowOriManager.setCFOriValue("suppcforiamt", resultOriAmt);
                }
                // 旧值有
            } else {
                // Replacing an existing supplementary item skips the only-P&L check, so a main
                // amount always takes precedence here.
                if (m.getValue("maincf") != null) {
                    // 更新本币
                    BigDecimal resultAmt = (BigDecimal) m.getValue("maincfamt");
                    getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(false, resultAmt, index);
                    // 更新原币
                    getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(true,
                            (BigDecimal) m.getValue("maincforiamt"), index);
                }
                // 主流量为空
                else {
                    // 贷方金额
                    BigDecimal resultAmt = (BigDecimal) m.getValue("creditlocal", index);
                    BigDecimal resultOriAmt = (BigDecimal) m.getValue("creditori", index);
                    // 本币贷方金额为0，则用借方
                    if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
                        resultAmt = ((BigDecimal) m.getValue("debitlocal", index)).negate();
                        resultOriAmt = ((BigDecimal) m.getValue("debitori", index)).negate();
                    }
                    if (localSet) {
                        resultAmt = resultAmt.negate();
                        resultOriAmt = resultOriAmt.negate();
                    }
                    getModel().setValue("suppcfamt", resultAmt);
                    voucherCashFlowOriManager.setCFOriValue("suppcforiamt", resultOriAmt);
                }
            }
        }
    }

    /**
     * Applies the change in one row's amount to the voucher-level field key. A zero difference
     * returns early without writing anything.
     */
    private void changeCFUnused(ChangeData[] data, String key, int index) {

        IDataModel m = this.getModel();
        // A missing total counts as zero, so the first change starts from zero instead of failing.
        BigDecimal total = (BigDecimal) m.getValue(key);
        if (total == null) {
            total = BigDecimal.ZERO;
        }
        BigDecimal dif = changeCFUnused((BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue(), key,
                index);

        // 如果差异为0，不需要更新
        if (dif.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // 原币独立处理
        if (VoucherCashFlowOriManager.ORI_TOTAL_FIELDS.contains(key)) {
            VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
            cashFlowOriManager.addAndSetTotalValue(key, dif, false);
        } else {
            total = total.add(dif);
            m.setValue(key, total);
        }
    }

    /**
     * Returns the amount to add to the unused field. Example: old 0, new 30 under an inflow gives
     * dif 30 and returns -30, so 30 more is used; under an outflow it returns 30.
     */
    private BigDecimal changeCFUnused(BigDecimal oldV, BigDecimal newV, String key, int index) {
        // A null old value counts as zero, which covers the first entry of an amount.
        if (oldV == null) {
            oldV = BigDecimal.ZERO;
        }
        BigDecimal dif = newV.subtract(oldV);
        if (dif.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        IDataModel m = this.getModel();
        if ("cashunused".equals(key) || "oricashunused".equals(key)) {

            // For the current row the header-level maincf field is read; other rows are looked up
            // by index, and the row's maincfitem field is the fallback.
            DynamicObject mainCF = voucherEditView.isCurrentRowIndex(index)
                    ? (DynamicObject) m.getValue("maincf") : getValueGetter().getMainCfItem(index);
            if (mainCF == null) {
                mainCF = (DynamicObject) m.getValue("maincfitem", index);
            }
            // Only the unused fields depend on direction; other keys return just the negated
            // difference.
            if (mainCF != null && "o".equals(mainCF.getString("direction"))) {
                dif = dif.negate();
            }
        }
        return dif.negate();
    }

    /**
     * Takes the row index from the change event and passes currency id 0, which selects the
     * manager's aggregate total path rather than the per-currency cache.
     */
    private void collectTotalAmt(boolean isCFOri, ChangeData[] data, BigDecimal cof) {

        collectTotalAmt(isCFOri, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue(), cof,
                data[0].getRowIndex(), 0L);
    }

    /**
     * Adds (newAmount - oldAmount) × cof to both the total and the unused field for the row's
     * account type; rows whose account is neither cash nor P&L change nothing.
     */
    private void collectTotalAmt(boolean isCFOri, BigDecimal oldAmount, BigDecimal newAmount, BigDecimal cof,
                                 int rowIndex, long accountCurrencyId) {

        // 如果首次加载，则不计算总和
        if (this.getPageCache().get("firstLoad") != null) {
            return;
        }
        IDataModel m = this.getModel();
        DynamicObject acct = (DynamicObject) m.getValue("account", rowIndex);
        if (acct == null) {
            return;
        }
        String cashTotalKey = isCFOri ? "oricashtotal" : "cashtotal";
        String cashUnusedKey = isCFOri ? "oricashunused" : "cashunused";

        String plTotalKey = isCFOri ? "oripltotal" : "pltotal";
        String plUnusedKey = isCFOri ? "oriplunused" : "plunused";

        // Null amounts count as zero, so setting or clearing a value counts its full size.
        oldAmount = oldAmount == null ? BigDecimal.ZERO : oldAmount;
        newAmount = newAmount == null ? BigDecimal.ZERO : newAmount;

        // Example: old 100, new 150, cof -1 gives dif -50, so both cashtotal and cashunused fall
        // by 50.
        BigDecimal dif = newAmount.subtract(oldAmount).multiply(cof);
        if (dif.signum() == 0) {
            return;
        }

        VoucherCashFlowOriManager cashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);
        // A currency id of 0 means no account currency: the original-currency totals are then
        // updated directly, and otherwise they are accumulated per currency through the cache.
        boolean isEmptyCurrency = accountCurrencyId == 0;
        if (GLUtil.isCashAcct(acct)) {
            if (isCFOri) {
                if (isEmptyCurrency) {
                    cashFlowOriManager.addAndSetTotalValue(cashTotalKey, dif, true);
                    cashFlowOriManager.addAndSetTotalValue(cashUnusedKey, dif, true);
                } else {
                    cashFlowOriManager.putAndGetAmtByCache(cashTotalKey, dif, accountCurrencyId, true);
                    cashFlowOriManager.putAndGetAmtByCache(cashUnusedKey, dif, accountCurrencyId, true);
                }
            } else {
                // The local totals are read from the model and added to without a null check, so
                // these fields must already hold a value.
                BigDecimal cashTotal = (BigDecimal) m.getValue(cashTotalKey);
                cashTotal = cashTotal.add(dif);
                BigDecimal cashUn = (BigDecimal) m.getValue(cashUnusedKey);
                cashUn = cashUn.add(dif);
                m.setValue(cashTotalKey, cashTotal);
                m.setValue(cashUnusedKey, cashUn);
            }

        } else {
            // P&L rows follow the same pattern as cash rows, but use the P&L total and unused
            // keys.
            if (GLUtil.isPLAcct(acct)) {
                if (isCFOri) {
                    if (isEmptyCurrency) {
                        cashFlowOriManager.addAndSetTotalValue(plTotalKey, dif, true);
                        cashFlowOriManager.addAndSetTotalValue(plUnusedKey, dif, true);
                    } else {
                        cashFlowOriManager.putAndGetAmtByCache(plTotalKey, dif, accountCurrencyId, true);
                        cashFlowOriManager.putAndGetAmtByCache(plUnusedKey, dif, accountCurrencyId, true);
                    }
                } else {
                    BigDecimal plTotal = (BigDecimal) m.getValue(plTotalKey);
                    plTotal = plTotal.add(dif);
                    BigDecimal plUn = (BigDecimal) m.getValue(plUnusedKey);
                    plUn = plUn.add(dif);
                    m.setValue(plTotalKey, plTotal);
                    m.setValue(plUnusedKey, plUn);
                }
            }
        }
    }
}
