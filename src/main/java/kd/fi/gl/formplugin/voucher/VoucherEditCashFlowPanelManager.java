/*
 * Decides, for one voucher entry row, which cash-flow panels the edit form shows (main,
 * supplementary, both or none) and which of their amount fields can be edited. It copies the row's
 * stored cash-flow values into the panel fields, or clears them. updatePanelIfCurrentRow picks a
 * case from the row's account, the account counts kept by VoucherEditCashFlowCounter and the local
 * setting from VoucherEditCashFlowStatusManager, then calls showCashFlow and hideCashFlow. Those
 * two methods only change data when the voucher comes from a template, or when a book is set and
 * cash-flow design is permitted; otherwise they just hide every panel control. The page cache keys
 * isShowMain and isShowSupp record which panels are shown, and the original-currency controls are
 * kept in step through VoucherCashFlowOriManager.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

public class VoucherEditCashFlowPanelManager {

    /**
     * Supplies the model, form view, page cache and the other managers through getService. Each
     * method looks these up again on every call, so nothing is cached in this class.
     */
    private final VoucherEditView voucherEditView;

    public VoucherEditCashFlowPanelManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    /**
     * 当前行现金流量的主/辅面板显示
     */
    public void updatePanelForCurrentRow() {
        // Reads the current row and passes it on, so the current-row check in the callee always
        // passes for this entry point.
        updatePanelIfCurrentRow(voucherEditView.getValueGetter().getEntriesCurrentRowIndex());
    }

    /**
     * 只有指定行是当前行时才处理
     * @param index 指定行号
     */
    public void updatePanelIfCurrentRow(int index) {
        int currentRowIndex = voucherEditView.getValueGetter().getEntriesCurrentRowIndex();
        VoucherCashFlowOriManager voucherCashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);
        // The panel shows only one row at a time, so a change to any other row must leave it
        // untouched.
        if (currentRowIndex != index) {
            return;
        }
        // Every call first re-enables the main panel fields, and later branches disable only what
        // their case needs. This keeps state left over from the previous row from carrying into
        // the new one.
        voucherEditView.getVchFormView().setEnable(true,
                "maincf", "mcfassgrp", "maincfamt");
        voucherCashFlowOriManager.setCFOriEnable(true, "maincfcurrency", "maincforiamount");//设置CF本币和原币金额可录

        boolean localSet = voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        IDataModel model = voucherEditView.getVoucherEditModel();

        DynamicObject acct = (DynamicObject) model.getValue("account", index);
        // A row with no account, or a voucher of source type "1" that is not from a template, gets
        // both panels hidden. In the design-permitted path, hideCashFlow sets maincf to null, so
        // the following checkIsassist returns false and the assist group is hidden too.
        if (acct == null || (!voucherEditView.isFromTemplateVoucher()
                && "1".equals(voucherEditView.getValueGetter().getSourceType()))) {//生成的凭证不维护现金流量
            hideCashFlow(true, true, index);
            //主现金流量 辅助部面板
            DynamicObject mainCF = (DynamicObject) model.getValue("maincf", index);
            voucherEditView.getVchFormView().setVisible(checkIsassist(mainCF), "mcfassgrp");
            return;
        }

        // Budget account types return before the assist-group step at the end, so mcfassgrp keeps
        // whatever visibility it had.
        if(AccountType.isBudgetType(acct.getLong(GLField.id_("accounttype")))){//预算科目不管现金流量
            hideCashFlow(true, true, index);
            return;
        }

        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashAcctCount = cashFlowCounter.getCashCount();
        int nnAcctCount = cashFlowCounter.getNonCashNonPLCount();
        int plAcctCount = cashFlowCounter.getPLCount();

        // With no cash accounts on the voucher, only the supplementary panel can ever appear.
        if (cashAcctCount <= 0) {//不存在现金科目
            if (plAcctCount <= 0) {//不存在损益科目

                IPageCache pageCache = voucherEditView.getPageCache();
                // When the page cache holds an "adjustment" entry, the supplementary panel is
                // shown but read-only: suppcf, its amount and its original amount are all
                // disabled.
                if(pageCache.get("adjustment")!=null){
                    hideCashFlow(true,true, index);//主 隐
                    this.showCashFlow(false,true, index);//辅显示

                    voucherEditView.getVchFormView().setEnable(false, "suppcf",
                            "suppcfamt");
                    voucherCashFlowOriManager.setCFOriEnable(false, "suppcforiamt");//设置辅原币金额 禁用

                }else{
                    hideCashFlow(true, true, index);
                }
            } else {
                // Without the local setting, rows with profit-and-loss accounts get no panel. With
                // it, only such rows get one, and only when non-cash, non-P&L accounts also exist.
                // Example: localSet false, a non-P&L row and plAcctCount 2 fall to the else branch
                // and show only the supplementary panel.
                if ((GLUtil.isPLAcct(acct) && !localSet)
                        || (localSet && (!GLUtil.isPLAcct(acct) || nnAcctCount <= 0))) {
                    hideCashFlow(true, true, index);
                } else {
                    voucherEditView.getVchFormView().setEnable(true, "suppcf");
                    showCashFlow(false, true, index);
                    // The show call comes first; the following hide of the main panel then clears
                    // maincf, mcfassgrp and the main amounts.
                    hideCashFlow(true, false, index);
                }
            }
        } else {
            // Once cash accounts exist: without the local setting, cash rows get no panel. With
            // it, only cash rows or P&L rows go on.
            if ((!localSet && GLUtil.isCashAcct(acct))
                    || localSet && (!GLUtil.isCashAcct(acct) && !GLUtil.isPLAcct(acct))) {
                hideCashFlow(true, true, index);
            } else {
                // In the cases that follow, cash accounts exist, so isOnlySupp is false and
                // showCashFlow never re-enables the supplementary amount. It stays disabled.
                voucherEditView.getVchFormView().setEnable(false, "suppcfamt");
                voucherCashFlowOriManager.setCFOriEnable(false,"suppcforiamt");//设置辅原币金额 禁用
                if (!localSet) {
                    if (GLUtil.isPLAcct(acct)) {
                        DynamicObject mainCF =(DynamicObject)model.getValue("maincfitem",index) ;
                        // For a P&L row, a main item flagged isdealactivity shows only the main
                        // panel. Otherwise both panels show, and suppcf is editable only once a
                        // main item is chosen. The item is read from the row's maincfitem, not
                        // from the panel field.
                        if (mainCF != null &&mainCF.getBoolean("isdealactivity")) {
                            showCashFlow(true, false, index);
                            hideCashFlow(false, true, index);
                        } else {
                            showCashFlow(true, true, index);
                            voucherEditView.getVchFormView().setEnable(mainCF != null, "suppcf");
                        }
                    } else {
                        DynamicObject mainCF = (DynamicObject) model.getValue("maincfitem",index);
                        // For a non-P&L row the test is reversed: a missing or isdealactivity main
                        // item shows both panels, and any other main item shows the main panel
                        // alone.
                        if (mainCF == null ||mainCF.getBoolean("isdealactivity")) {
                            showCashFlow(true, true, index);
                            voucherEditView.getVchFormView().setEnable(mainCF != null, "suppcf");
                        } else {
                            showCashFlow(true, false, index);
                            hideCashFlow(false, true, index);
                        }
                    }
                } else {
                    // With the local setting, a P&L row carries only the supplementary panel.
                    if (GLUtil.isPLAcct(acct)) {
                        voucherEditView.getVchFormView().setEnable(true, "suppcf");
                        showCashFlow(false, true, index);
                        hideCashFlow(true, false, index);
                    } else {
                        // A cash row gets panels only if P&L accounts or non-cash, non-P&L
                        // accounts exist to balance against. Otherwise both panels are hidden.
                        if (plAcctCount > 0 || nnAcctCount > 0) {
                            DynamicObject mainCF = (DynamicObject) model.getValue("maincfitem", index);
                            if (mainCF == null || mainCF.getBoolean("isdealactivity")) {
                                showCashFlow(true, true, index);
                                voucherEditView.getVchFormView().setEnable(mainCF != null, "suppcf");
                            } else {
                                showCashFlow(true, false, index);
                                hideCashFlow(false, true, index);
                            }
                        } else {
                            hideCashFlow(true, true, index);
                        }
                    }
                }
            }
        }
        //主现金流量 辅助部面板
        DynamicObject mainCF = (DynamicObject) model.getValue("maincf", index);
        // Reads the panel field maincf, which showCashFlow has just filled from maincfitem, so the
        // assist group appears only when the chosen main item is flagged isassist.
        Boolean isassist = checkIsassist(mainCF);
        voucherEditView.getVchFormView().setVisible(isassist, "mcfassgrp");

    }

    /**
     * Each hidden panel has its controls hidden, its values cleared (items to null, amounts to 0)
     * and its cache key removed.
     */
    public void hideCashFlow(boolean hideMain, boolean hideSupp, int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        IFormView vchFormView = voucherEditView.getVchFormView();
        VoucherCashFlowOriManager cashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);

        // The same condition guards showCashFlow. When it fails, values and cache keys are left as
        // they are and only visibility changes.
        if (voucherEditView.isFromTemplateVoucher() || (model.getValue("book") != null && CashFlowItemHelper.permitDesignCashflow(model))) {
            // The panel fields are written in init mode, and the affected controls are refreshed
            // explicitly with updateView afterwards.
            model.beginInit();
            if (hideMain) {
                // Removes the key that showCashFlow puts, so the cache reflects that the main
                // panel is no longer shown.
                voucherEditView.getPageCache().remove("isShowMain");//缓存设置
                vchFormView.setVisible(false, "maincf","maincfamt","mcfassgrp", "cashtotal", "cashunused");
                cashFlowOriManager.setCFOriVisible(false, cashFlowOriManager.MAIN_CF_ORI_PANEL_FIELDS); //隐藏主原币金额相关控件
                model.setValue("maincf", null);
                model.setValue("mcfassgrp", null);
                model.setValue("maincfamt", 0);
                cashFlowOriManager.setCFOriZeroValue("maincforiamt");//主原币金额清零
            }
            if (hideSupp) {
                voucherEditView.getPageCache().remove("isShowSupp");//缓存设置
                vchFormView.setVisible(false, "suppcf", "suppcfamt", "pltotal", "plunused");
                cashFlowOriManager.setCFOriVisible(false, cashFlowOriManager.SUPP_CF_ORI_PANEL_FIELDS);//隐藏辅原币金额相关控件
                model.setValue("suppcf", null);
                model.setValue("suppcfamt", 0);
                cashFlowOriManager.setCFOriZeroValue("suppcforiamt");//辅原币金额清零
            }
            // The currency is shared by both panels, so it is cleared only when neither remains
            // visible.
            if(hideMain&&hideSupp){
                cashFlowOriManager.setCFOriValue("mcfcurrency", null);
            }
            //主/辅面板有一个显示时才显示现金流量币别
            cashFlowOriManager.setCFOriVisible(!(hideMain && hideSupp), "mcfcurrency");

            model.endInit();
            vchFormView.updateView("maincf");
            vchFormView.updateView("mcfassgrp");
            vchFormView.updateView("maincfamt");
            vchFormView.updateView("suppcf");
            vchFormView.updateView("suppcfamt");

            cashFlowOriManager.setUpdateView(cashFlowOriManager.ALL_CF_ORI_PANEL_FIELDS);//更新本身界面

            // Recomputed last, after the currency value and visibility have changed.
            cashFlowOriManager.setCFCurrencyEnable();
        } else {
            // This path hides every panel control at once, whichever flags were passed.
            vchFormView.setVisible(false, "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused", "suppcf",
                    "suppcfamt", "pltotal", "plunused");
            cashFlowOriManager.setCFOriVisible(false, cashFlowOriManager.ALL_CF_ORI_PANEL_FIELDS); //隐藏控件
        }
    }

    /**
     * Visibility, editability and field values are set from the entry row at index, under the same
     * guard as hideCashFlow.
     */
    public void showCashFlow(boolean showMain, boolean showSupp, int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        IFormView vchFormView = voucherEditView.getVchFormView();
        VoucherCashFlowOriManager cashFlowOriManager = voucherEditView.getService(VoucherCashFlowOriManager.class);

        if (voucherEditView.isFromTemplateVoucher() || (model.getValue("book") != null && CashFlowItemHelper.permitDesignCashflow(model))) {
            IPageCache cache = voucherEditView.getPageCache();
            //缓存设置，是否显示现金流量
            cache.put("showCashFlow", "true");
            if (showMain) {
                cache.put("isShowMain", "true");
            }
            if (showSupp) {
                cache.put("isShowSupp", "true");
            }
            IDataModel m = model;
            //显示主面板
            if (showMain) {
                vchFormView.setVisible(true, "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused");
                cashFlowOriManager.setCFOriVisible(true, cashFlowOriManager.MAIN_CF_ORI_PANEL_FIELDS); //显示主原币金额相关控件

                Object mainCfItem = m.getValue("maincfitem", index);
                // The main amount can be entered only after the row has a main cash-flow item; a
                // null item disables both local and original amounts.
                if (null == mainCfItem) {
                    vchFormView.setEnable(Boolean.FALSE, "maincfamt");
                    cashFlowOriManager.setCFOriEnable(Boolean.FALSE, "maincforiamt");//设置主原币 禁用
                } else {
                    vchFormView.setEnable(Boolean.TRUE, "maincfamt");
                    cashFlowOriManager.setCFOriEnable(Boolean.TRUE, "maincforiamt");//设置主原币 可编辑
                }

                m.beginInit();
                // Copies the row's maincfitem, maincfassgrp and maincfamount into the panel fields
                // maincf, mcfassgrp and maincfamt.
                m.setValue("maincf", mainCfItem);
                m.setValue("mcfassgrp", m.getValue(GLField.id_("maincfassgrp"), index));
                m.setValue("maincfamt", m.getValue("maincfamount", index));

                m.endInit();
                vchFormView.updateView("maincf");
                vchFormView.updateView("mcfassgrp");
                vchFormView.updateView("maincfamt");
                cashFlowOriManager.loadMainPanelFieldByEntry(index);//显示和编辑主原金额的控件取值
                cashFlowOriManager.setUpdateView("mcfcurrency");//更新本身界面
                cashFlowOriManager.setUpdateView(cashFlowOriManager.MAIN_CF_ORI_PANEL_FIELDS);//更新本身界面
                cashFlowOriManager.setUpdateView("maincforiamt","oricashtotal","oricashunused");

                cashFlowOriManager.setCFOriValue("mcfcurrency", m.getValue("mcfcurrency"));//显示原本币

            } else if (null == m.getValue("maincf")) {
                // 不显示时，金额为空也按不可录，且不记忆不可录的状态
                vchFormView.setEnable(Boolean.FALSE, "maincfamt");
                // This is reached only when the main panel is not being shown. The disabled state
                // is not stored in the cache, unlike the isShow keys.
                cashFlowOriManager.setCFOriEnable(Boolean.FALSE, "maincforiamt");//设置主原币 禁用
            }

            if (showSupp) {
                // When no cash account exists but P&L accounts do, the supplementary panel stands
                // alone. It then shows its totals pltotal and plunused and its amounts are
                // enabled. Otherwise the totals are hidden and the amount keeps the enable state
                // the caller set.
                boolean isOnlySupp = isOnlySupp();
                if (isOnlySupp) {
                    //显示现金流量原币控件
                    vchFormView.setVisible(true, "suppcf", "suppcfamt", "pltotal", "plunused");
                    cashFlowOriManager.setCFOriVisible(true, cashFlowOriManager.SUPP_CF_ORI_PANEL_FIELDS);
                } else {
                    //主/辅都显示时，不显示损益总计和未分配
                    vchFormView.setVisible(true, "suppcf", "suppcfamt");

                    cashFlowOriManager.setCFOriVisible(true, "suppcforiamt");
                    vchFormView.setVisible(false, "pltotal", "plunused");
                    cashFlowOriManager.setCFOriVisible(false, "oripltotal", "oriplunused");
                }

                if (isOnlySupp) {
                    vchFormView.setEnable(true, "suppcfamt");//设置辅助部原币和金额 可录
                    cashFlowOriManager.setCFOriEnable(true, "suppcforiamt");//设置辅原币 可编辑
                }

                m.beginInit();
                // Copies the row's suppcfitem and suppcfamount into the panel fields suppcf and
                // suppcfamt, as is done for the main panel above.
                m.setValue("suppcf", m.getValue("suppcfitem", index));
                m.setValue("suppcfamt", m.getValue("suppcfamount", index));
                m.endInit();
                vchFormView.updateView("suppcf");
                vchFormView.updateView("suppcfamt");
                cashFlowOriManager.loadSuppPanelFieldByEntry(index);//显示和编辑辅助金额的控件取值
                cashFlowOriManager.setUpdateView(cashFlowOriManager.SUPP_CF_ORI_PANEL_FIELDS);//更新本身界面
                cashFlowOriManager.setUpdateView("mcfcurrency");
                cashFlowOriManager.setCFOriValue("mcfcurrency", m.getValue("mcfcurrency"));//显示原本币
            }

            //主/辅面板有一个显示时才显示现金流量币别
            cashFlowOriManager.setCFOriVisible((showMain || showSupp), "mcfcurrency"); //主面板分录部分 展示设置

            // Recomputed after both panels and the currency value are settled.
            cashFlowOriManager.setCFCurrencyEnable();

            cache.remove("showCashFlow");
        } else {
            // Without a template or design permission nothing can be shown, so showing falls back
            // to hiding every control.
            vchFormView.setVisible(false, "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused", "suppcf",
                    "suppcfamt", "pltotal", "plunused");
            cashFlowOriManager.setCFOriVisible(false, cashFlowOriManager.ALL_CF_ORI_PANEL_FIELDS);//隐藏
        }
    }

    protected Boolean checkIsassist(DynamicObject mainCF) {
        // A null item yields false, so an empty main selection never shows the assist group.
        return null != mainCF && mainCF.getBoolean("isassist");
    }

    /**
     * True only with no cash accounts and at least one P&L account. Example: cash 0 and P&L 3
     * gives true; cash 1 and P&L 3 gives false.
     */
    protected boolean isOnlySupp() {
        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashAcctCount = cashFlowCounter.getCashCount();
        int plAcctCount = cashFlowCounter.getPLCount();
        return cashAcctCount <= 0 && plAcctCount > 0;
    }
}
