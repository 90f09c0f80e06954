/*
 * Drives the cash-flow item columns of a voucher's entry grid: it fills dependent amounts when a
 * main or supplementary cash-flow item or amount changes, and sets which cells can be edited.
 * afterBindData classifies every entry account as cash, profit-loss or neither, packs the
 * voucher-wide flags into an EntryContext, and stores that context as JSON in the page cache along
 * with a localSet flag. propertyChanged and entryGridBindData read both cache entries back, so
 * they depend on afterBindData having run first. Original-currency fields are always handled
 * through VoucherCashFlowOriManager, fetched from one lazily created VoucherEditView.
 */
package kd.fi.gl.formplugin;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.VoucherCashFlowOriManager;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 * Also listens to the entries grid, so entryGridBindData reapplies column visibility and row
 * editability from the cached context whenever the grid rebinds.
 */
public class CashFlowItemEditPlugin extends AbstractComAssistBillPlugin implements EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(CashFlowItemEditPlugin.class);
    /**
     * Passing this row count only produces a log warning; the entries are still fully processed.
     */
    private static final int COLLECTION_THRESHOLD = 800;
    /**
     * Page-cache key for the JSON EntryContext; written once in afterBindData and read again on
     * each property change and grid rebind.
     */
    private static final String CACHE_KEY = "entryContext";
    /**
     * Holds the string "true" or "false"; every reader uses Boolean.parseBoolean, so a missing
     * entry is read as false.
     */
    private static final String LOCAL_SET = "localSet";
    /**
     * Created on first access by getVoucherEditView and then reused for every service lookup in
     * this plugin.
     */
    private VoucherEditView voucherEditView;

    /**
     *
     * @description 获取凭证编辑视图实例（延迟创建）
     *
     * @return kd.fi.gl.formplugin.voucher.VoucherEditView
     */
    private VoucherEditView getVoucherEditView() {
        // Built on the first call from the current view, model and page cache; later calls return
        // the same instance, so all services share one view.
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(this.getView(), this.getModel(), getPageCache());
        }
        return voucherEditView;
    }

    /**
     * 插件初始化
     */
    @Override
    public void initialize() {
        // 注册分录数据绑定监听器
        EntryGrid entryGrid = this.getControl("entries");
        // Without this registration entryGridBindData would never be called, and a rebound grid
        // would lose the per-row enable states.
        entryGrid.addDataBindListener(this);
        // 隐藏 notifyflexpanel 面板
        this.getView().setVisible(false, "notifyflexpanel");
    }

    /**
     * 数据绑定完成后初始化分录字段的可见性和可编辑性
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entries");
        // Returning here means nothing is cached; a later propertyChanged then shows the refresh
        // tip, and entryGridBindData does nothing.
        if (CollectionUtils.isEmpty(entryCollection)) {
            return;
        }
        // 分录行数超过阈值时记录警告日志
        if (entryCollection.size() > COLLECTION_THRESHOLD) {
            logger.warn(String.format("设置现金流量分录行数超过限制行数!actualSize=%s,collectionThreshold=%s",
                    entryCollection.size(), COLLECTION_THRESHOLD));
        }
        // 缓存该凭证的 localSet 标识
        DynamicObject voucher = this.getModel().getDataEntity();
        // The flag depends on the voucher's org and booked date; it reverses the sign of computed
        // amounts and swaps which rows may take a main item.
        Boolean localSet = CashflowLocalSetUtil.isLocalSet(voucher.getLong("org_id"), voucher.getDate("bookeddate"));
        if (localSet) {
            getPageCache().put(LOCAL_SET, "true");
        } else {
            getPageCache().put(LOCAL_SET, "false");
        }
        // 构造分录信息
        EntryContext entryContext = buildEntryContext(voucher, entryCollection);
        // The context is cached before the visibility and editability passes so later events can
        // rebuild it without rescanning all entries.
        getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(entryContext));
        // 控制字段可见性 -- 单据内可见性
        setFieldsVisible(entryContext);
        // 控制字段可编辑性 -- 单据内可编辑性
        setFieldsEditable(entryContext);

        // 已进行补充资料调整的凭证：提示并禁用保存
        if ("c".equals(getModel().getValue("suppstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("凭证已进行“补充资料调整”，不允许编辑凭证。",
                    "VoucherEdit_72", GLApp.instance.formpluginModule()));
            getView().setEnable(Boolean.FALSE, "save");
        }

        // 设置调整描述是否可见
        this.getService(VoucherEditDescAssgrpService.class).setDescAssgrpVisible();

        // 初始化分录原币字段可见性
    	this.getService(VoucherCashFlowOriManager.class).initEntryCFOriVisible();


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 现金流量主表项目
        BasedataEdit maincf = (BasedataEdit)this.getView().getControl("maincfitem");
        if (maincf != null) {
            // The main-item picker shows only leaf items with isprefit false and a direction other
            // than "b", whose validity range covers the period end date: startdate on or before it
            // and enddate on or after it.
            maincf.addBeforeF7SelectListener(evt -> {
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                QFilter filter = new QFilter("isleaf", "=", "1")
                        .and(new QFilter("isprefit", "=", Boolean.FALSE))
                        .and(new QFilter("direction", "!=", "b"));

                // Requires the voucher's period to be set whenever the picker opens, because its
                // end date feeds both date filters.
                DynamicObject period = (DynamicObject)this.getModel().getValue("period");

                filters.add(new QFilter("enddate", ">=", period.getDate("enddate")));
                filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
                filters.add(filter);
            });
        }
        // 补充现金流量表项目
        BasedataEdit suppcf = (BasedataEdit)this.getView().getControl("suppcfitem");
        if (suppcf != null) {
            // The supplementary-item picker adds only the leaf and isprefit filters, with no
            // direction or date limit.
            suppcf.addBeforeF7SelectListener(evt -> {
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                QFilter filter = new QFilter("isleaf", "=", "1")
                        .and(new QFilter("isprefit", "=", Boolean.FALSE));
                filters.add(filter);
            });
        }
    }

    /**
     * Only changes to these fields are handled here; any other property leaves amounts and enable
     * states untouched.
     */
    private static final Set<String> PROPERTY_CHANGED_LISTENER = Sets
            .newHashSet("maincfitem", "maincfcurrency", "suppcfitem", "maincfamount", "maincforiamount");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A non-null maincfcurrency matches no edit branch, yet the row's editability is still
        // recomputed below.
        if (!PROPERTY_CHANGED_LISTENER.contains(e.getProperty().getName())) {
            return;
        }
        String cacheContext = getPageCache().get(CACHE_KEY);
        if (StringUtils.isBlank(cacheContext)) {
            getView().showTipNotification(ResManager.loadKDString("页面参数有误，请刷新后重试或联系管理员查看日志。",
                    "CashFlowItemEditPlugin_0", "fi-gl-formplugin"));
            logger.warn("load entryContext from page cache return null！");
            return;
        }
        // Each event deserializes its own copy; the propertyEdit flag set next is never written
        // back, so the cached context keeps propertyEdit false for grid rebinds.
        EntryContext entryContext = (EntryContext)SerializationUtils.fromJsonString(cacheContext, EntryContext.class);
        // With propertyEdit true, doSetFieldsEditable leaves the maincfitem enable state alone,
        // and isProfitLossAccount queries the database instead of the cached account list.
        entryContext.setPropertyEdit(true);
        boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));
        String changePropertyName = e.getProperty().getName();
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            // A null new value means the field was cleared, which goes through the clear actions
            // rather than the fill-in logic.
            if (newValue == null) {
                invokeClearAction(changePropertyName, changeData);
            } else {
                invokeEditAction(changePropertyName, changeData, entryContext);
            }
            // The row is read again after the action because the action may have changed its item
            // and amounts; editability is then worked out from the current values.
            DynamicObject rowData = getModel().getEntryRowEntity("entries", rowIndex);
            DynamicObject account = rowData.getDynamicObject("account");
            DynamicObject mainCF = rowData.getDynamicObject("maincfitem");

            doSetFieldsEditable(rowIndex, account, mainCF, entryContext, localSet);
        }
    }

    /**
     * Sends an edit to the matching handler: item edits recompute the amounts, and main amount
     * edits are copied into the supplementary amount when suppcfitem has a value.
     */
    private void invokeEditAction(String changePropertyName, ChangeData changeData, EntryContext entryContext) {
        VoucherCashFlowOriManager voucherCashFlowOriManager = getVoucherEditView()
                .getService(VoucherCashFlowOriManager.class);
        if ("maincfitem".equals(changePropertyName)) {
            // 主表现金流量项目变更
            doEditMainCF(changeData);
        } else if ("suppcfitem".equals(changePropertyName)) {
            // 补充现金流量项目变更
            doEditSuppCF(changeData, entryContext);
        } else if ("maincfamount".equals(changePropertyName) || "maincforiamount".equals(changePropertyName)) {
            // 主表现金流量金额变更
            boolean isOriCf = "maincforiamount".equals(changePropertyName);
            IDataModel model = this.getModel();
            if (model.getValue("suppcfitem", changeData.getRowIndex()) != null) {
                int rowIndex = changeData.getRowIndex();
                BigDecimal newValue = (BigDecimal)changeData.getNewValue();
                DynamicObject acct = (DynamicObject)model.getValue("account", rowIndex);
                // For a profit-loss account the supplementary amount comes from the entry, not the
                // typed value: debitlocal 200 and creditlocal 50 give 150. Editing the original
                // amount with equal entry and main currencies takes the original
                // debit-minus-credit instead.
                if (GLUtil.isPLAcct(acct)) {
                	if(isOriCf && voucherCashFlowOriManager.isEqAccountAndOriCFByCurrency((Long)model.getValue("currency_id", rowIndex), (Long)model.getValue("maincfcurrency_id", rowIndex))){
                		BigDecimal orgAmt = voucherCashFlowOriManager.getOriDrSubCr(rowIndex, BigDecimal.ONE);
                		voucherCashFlowOriManager.setEntryCFOriValue("suppcforiamount", orgAmt, rowIndex);
                	}else{
                		BigDecimal amt = ((BigDecimal)model.getValue("debitlocal", rowIndex))
                                .subtract(((BigDecimal)model.getValue("creditlocal", rowIndex)));
                		model.setValue("suppcfamount", amt, rowIndex);
                	}
                } else {
                    // Otherwise the new main amount is copied, negated when the main item's
                    // direction is "o": typing 80 gives -80 in suppcfamount, or in suppcforiamount
                    // when the original amount was edited.
                    DynamicObject obj = (DynamicObject)model.getValue("maincfitem", rowIndex);
                    if (obj != null) {
                        BigDecimal amt;
                        if ("o".equals(obj.getString("direction"))) {
                            amt = newValue.negate();
                        } else {
                            amt = newValue;
                        }
                        if (isOriCf) {
                        	voucherCashFlowOriManager.setEntryCFOriValue("suppcforiamount", amt, rowIndex);
                        } else {
                            model.setValue("suppcfamount", amt, rowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears only dependents of the cleared field; clearing main amounts or suppcfitem's amounts
     * has no branch here.
     */
    private void invokeClearAction(String changePropertyName, ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        if ("maincfitem".equals(changePropertyName)) {
            // 清空主表现金流量
            doClearMainCF(rowIndex);
        } else if ("suppcfitem".equals(changePropertyName)) {
            // 清空补充现金流量
            doClearSuppCF(rowIndex);
        } else if ("maincfcurrency".equals(changePropertyName)) {
        	// Clearing the main cash-flow currency wipes the row's original-currency values
        	// through the manager.
        	VoucherCashFlowOriManager cashFlowOriManager = getVoucherEditView().getService(VoucherCashFlowOriManager.class);
        	 cashFlowOriManager.clearEntryCFOriValue(rowIndex);
        }
    }

    /**
     * Sets the main amount to credit minus debit with sign rules, resets the supplementary item
     * first because it depends on the main item, then fills or clears the main-item assgrp.
     */
    private void doEditMainCF(ChangeData changeData) {

    	VoucherCashFlowOriManager voucherCashFlowOriManager = getVoucherEditView().getService(VoucherCashFlowOriManager.class);

        // Read from the cache on every call so the sign rule matches the one used during binding.
        boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));
        int rowIndex = changeData.getRowIndex();
        DynamicObject mainCF = (DynamicObject)changeData.getNewValue();
        IDataModel model = this.getModel();
        // 置空补充现金流量项目、补充现金流量金额、补充现金流量原币金额
        model.setValue("suppcfitem", null, rowIndex);
        model.setValue("suppcfamount", 0, rowIndex);
        voucherCashFlowOriManager.setEntryCFOriValue("suppcforiamount", 0, rowIndex);

        // 自动填充主表现金流量辅助核算
        if (!mainCF.getBoolean("isassist")) { // 不启用辅助核算
            model.setValue("maincfassgrp", null, rowIndex);
        } else {
            autoSetAssgrp(mainCF, rowIndex);
        }
        DynamicObject rowData = model.getEntryRowEntity("entries", rowIndex);
        // Worked trace: creditlocal 100, debitlocal 0 gives 100; direction "o" makes it -100;
        // localSet flips it back to 100. The original amount uses factor -1 and follows the same
        // two flips.
        BigDecimal value = rowData.getBigDecimal("creditlocal").subtract(rowData.getBigDecimal("debitlocal"));
        BigDecimal oriValue = voucherCashFlowOriManager.getOriDrSubCr(rowIndex, BigDecimal.ONE.negate());
        // 方向为 o 的项目取反
        value = "o".equals(mainCF.getString("direction")) ? value.negate() : value;
        oriValue = "o".equals(mainCF.getString("direction")) ? oriValue.negate() : oriValue;
        if (localSet) {
            value = value.negate();
            oriValue = oriValue.negate();
        }

        // When the main currency is empty it is filled from currency, so the currency comparison
        // below has a value to compare.
        if(model.getValue("maincfcurrency", rowIndex) == null){
        	voucherCashFlowOriManager.setEntryCFOriValue("maincfcurrency", model.getValue("currency", rowIndex),rowIndex);
        }

        // 分录币别与主表现金流量币别相符时回填主表现金流量原币金额
		if (voucherCashFlowOriManager.isEqAccountAndOriCFByCurrency(
                rowData.getLong(GLField.id_("currency")), rowData.getLong(GLField.id_("maincfcurrency")))) {
	    	// The original main amount is written only when entry and main currencies match;
	    	// otherwise only the local maincfamount is set, right after this.
	    	voucherCashFlowOriManager.setEntryCFOriValue("maincforiamount", oriValue, rowIndex);
		}

        // 更新分录表“主表现金流量金额”为“本位币差额”
        model.setValue("maincfamount", value, rowIndex);
    }

    /**
     * Picks the supplementary amount from four cases keyed on whether a main item exists, whether
     * the account is profit-loss, and the item's isdealactivity flag; unknown combinations change
     * nothing.
     */
    private void doEditSuppCF(ChangeData changeData, EntryContext entryContext) {
        boolean localSet = Boolean.parseBoolean(this.getPageCache().get(LOCAL_SET));
        int rowIndex = changeData.getRowIndex();
        DynamicObject rowData = this.getModel().getEntryRowEntity("entries", rowIndex);
        DynamicObject account = rowData.getDynamicObject("account");
        DynamicObject mainCF = rowData.getDynamicObject("maincfitem");

        VoucherCashFlowOriManager voucherCashFlowOriManager = getVoucherEditView().getService(VoucherCashFlowOriManager.class);

        // 损益类科目
        boolean isProfitLossAccount = isProfitLossAccount(entryContext, account);
        // 主表项目 isdealactivity 为真
        boolean isDealActivity = isDealActivity(mainCF);
        // 主表项目 isdealactivity 为假
        boolean isNonDealActivity = isNonDealActivity(mainCF);
        // 现金流量金额
        BigDecimal value;
        // 现金流量金额（原币）
        BigDecimal oriValue;
        // With no main item it uses credit minus debit, negated for localSet: debit 30, credit 0
        // gives -30, or 30 under localSet.
        if (mainCF == null) { // 未录入主表现金流量项目

            value = rowData.getBigDecimal("creditlocal").subtract(rowData.getBigDecimal("debitlocal"));
            oriValue = voucherCashFlowOriManager.getOriDrSubCr(rowIndex, BigDecimal.ONE.negate());
            if (localSet) {
                value = value.negate();
                oriValue = oriValue.negate();

            }

        } else if (isProfitLossAccount && isNonDealActivity) {
            // 现金流量金额=借方本位币-贷方本位币
            value = rowData.getBigDecimal("debitlocal").subtract(rowData.getBigDecimal("creditlocal"));
            // Profit-loss account with a non-deal-activity item: debit minus credit, with no
            // localSet flip; debit 50, credit 20 gives 30.
            oriValue = voucherCashFlowOriManager.getOriDrSubCr(rowIndex, BigDecimal.ONE);
        } else if (!isProfitLossAccount && isDealActivity) {
            // 非损益类科目且主表项目 isdealactivity 为真
            BigDecimal mainCFAmount = rowData.getBigDecimal("maincfamount");
            // Non-profit-loss account with a deal-activity item: the row's main amounts are
            // copied, negated for direction "o".
            BigDecimal mainCFAmountOri = rowData.getBigDecimal("maincforiamount");
            // 方向为 o 的项目取反
            value = "o".equals(mainCF.getString("direction")) ? mainCFAmount.negate() : mainCFAmount;
            oriValue = "o".equals(mainCF.getString("direction")) ? mainCFAmountOri.negate() : mainCFAmountOri;

        } else { // 科目与主表项目处于未知状态
            // The remaining combinations, such as a profit-loss account with a deal-activity item,
            // only log and return, leaving the supplementary amounts unchanged.
            logger.warn(String.format("科目与主表项目处于未知状态:isProfitLossAccount=%s,isDealActivity=%s,isNonDealActivity=%s",
                    isProfitLossAccount, isDealActivity, isNonDealActivity));
            return;
        }

        // Defaults the main currency to the entry currency, just as doEditMainCF does.
        if(rowData.getDynamicObject("maincfcurrency") == null){
        	voucherCashFlowOriManager.setEntryCFOriValue("maincfcurrency", rowData.getDynamicObject("currency"),rowIndex);
        }

        // Equal currencies write the computed original amount. Otherwise only the deal-activity
        // case still copies the signed main original amount, and the other cases leave
        // suppcforiamount alone.
        if (voucherCashFlowOriManager.isEqAccountAndOriCFByCurrency(
                rowData.getLong(GLField.id_("currency")), rowData.getLong(GLField.id_("maincfcurrency")))) {
        	voucherCashFlowOriManager.setEntryCFOriValue("suppcforiamount", oriValue, rowIndex);
        } else if(!isProfitLossAccount && isDealActivity){
        	BigDecimal mainCFAmountOri = rowData.getBigDecimal("maincforiamount");
            mainCFAmountOri = "o".equals(mainCF.getString("direction")) ? mainCFAmountOri.negate() : mainCFAmountOri;
        	voucherCashFlowOriManager.setEntryCFOriValue("suppcforiamount", mainCFAmountOri, rowIndex);
        }
        // The local supplementary amount is written in every case that reaches this point.
        this.getModel().setValue("suppcfamount", value, rowIndex);
    }

    /**
     *
     * @description 当清空主现金流量项目时，将主表辅助核算、补充现金流量项目置空，主现金流量金额、补充现金流量金额置0，并清空原币字段
     *
     * @param rowIndex 行号
     */
    private void doClearMainCF(int rowIndex) {
        // The supplementary item is cleared along with the main one because its amount rules all
        // depend on the main item.
        this.getModel().setValue("maincfassgrp", null, rowIndex);
        this.getModel().setValue("suppcfitem", null, rowIndex);
        this.getModel().setValue("maincfamount", 0, rowIndex);
        this.getModel().setValue("suppcfamount", 0, rowIndex);
        VoucherCashFlowOriManager cashFlowOriManager = getVoucherEditView().getService(VoucherCashFlowOriManager.class);
        cashFlowOriManager.clearEntryCFOriValue(rowIndex);
    }

    /**
     *
     * @description 当清空补充现金流量项目时，将补充现金流量金额及其原币金额置为0
     *
     * @param rowIndex 行号
     */
    private void doClearSuppCF(int rowIndex) {
        this.getModel().setValue("suppcfamount", 0, rowIndex);
        VoucherCashFlowOriManager cashFlowOriManager = getVoucherEditView().getService(VoucherCashFlowOriManager.class);
        cashFlowOriManager.setEntryCFOriValue("suppcforiamount", 0, rowIndex);
        // When the row's main item is empty, the row's other original-currency values are
        // cleared too.
        if(this.getModel().getValue("maincfitem", rowIndex) == null){
        	cashFlowOriManager.clearEntryCFOriValue(rowIndex);
        }
    }

    /**
     * 构造凭证分录及分录字段信息，用于序列化后缓存传递
     *
     * @param voucher 凭证
     * @param entryCollection 凭证分录
     *
     * @return 分录信息
     */
    private EntryContext buildEntryContext(DynamicObject voucher, DynamicObjectCollection entryCollection) {
        // The two "all" flags start true, so a voucher whose rows all lack an account or carry
        // budget accounts ends with both true, and setFieldsVisible hides the main columns.
        boolean isAllCashAccount = true; // 全部分录科目为现金类科目
        boolean isAllNonCashAccount = true; // 全部分录科目为非现金类科目
        boolean isExistCashAccount = false; // 是否存在现金类科目
        boolean isExistProfitLossAccount = false; // 是否存在损益类科目
        boolean isExistNotCashNotPLAccount = false; // 是否存在非现金/非损益科目
        // A set, so an account used on several rows is listed once.
        Set<Long> plAccounts = new HashSet<>(8); // 损益性质科目集合

        // 遍历分录，判断科目类型
        boolean isCashAccount;
        boolean isPLAccount;
        boolean isNotCashNotPLAccount;
        EntryContext context = new EntryContext();
        for (DynamicObject rowData : entryCollection) {
            DynamicObject account = rowData.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            // 过滤预算科目
            if (AccountType.isBudgetType(account.getLong("accounttype_id"))) {
                // Budget-type accounts are skipped, so they affect none of the voucher-wide flags.
                continue;
            }
            // 现金类科目判断（现金/银行/现金等价物）
            isCashAccount = isCashAccount(account);
            // 损益性质科目判断
            isPLAccount = GLUtil.isPLAcct(account);
            // 非现金类科目非损益性质科目判断
            isNotCashNotPLAccount = !isCashAccount && !isPLAccount;
            // 汇总各标识
            isAllCashAccount = isAllCashAccount && isCashAccount;
            // Example: one bank row and one expense row give allCash false, allNonCash false and
            // existCash true; if the expense account counts as profit-loss, existProfitLoss is
            // true as well.
            isAllNonCashAccount = isAllNonCashAccount && !isCashAccount;
            isExistCashAccount = isExistCashAccount || isCashAccount;
            isExistProfitLossAccount = isExistProfitLossAccount || isPLAccount;
            isExistNotCashNotPLAccount = isExistNotCashNotPLAccount || isNotCashNotPLAccount;

            if (isPLAccount) { // 收集损益类科目
                plAccounts.add(account.getLong("id"));
            }
        }
        context.setExistCashAccount(isExistCashAccount);

        context.setAllCashAccount(isAllCashAccount);
        context.setAllNonCashAccount(isAllNonCashAccount);

        context.setExistProfitLossAccount(isExistProfitLossAccount);
        context.setExistNotCashNotPLAccount(isExistNotCashNotPLAccount);

        // The set is copied into a list because the context stores a List.
        context.setProfitLossAccountList(new ArrayList<>(plAccounts));

        return context;
    }

    /**
     * 初始化分录字段可见性（整单范围） 规则：整单全部科目为现金类科目或全部科目为非现金类科目时，隐藏主表现金流量项目、辅助核算、金额及原币字段
     */
    private void setFieldsVisible(EntryContext entryContext) {
        // 整单全部现金/非现金科目
        if (entryContext.isAllCashAccount() || entryContext.isAllNonCashAccount()) {
            // Hiding happens only when every counted account is cash or every one is non-cash,
            // since there is then no opposite side to link to; nothing is shown again here.
            this.getView().setVisible(Boolean.FALSE, "maincfitem");
            this.getView().setVisible(Boolean.FALSE, "maincfassgrp"); // 隐藏主表现金流量辅助核算
            this.getView().setVisible(Boolean.FALSE, "maincfamount");
            VoucherCashFlowOriManager voucherCashFlowOriManager = getVoucherEditView().getService(VoucherCashFlowOriManager.class);
            voucherCashFlowOriManager.setCFOriVisible(Boolean.FALSE, "maincfcurrency", "maincforiamount");

        }
    }

    /**
     * 初始化分录可编辑性：逐行设置可编辑性
     */
    private void setFieldsEditable(EntryContext entryContext) {
        // Walks every row, including rows buildEntryContext skipped; budget rows are disabled
        // inside doSetFieldsEditable.
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entries");
        boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));
        int size = entryCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject rowData = (DynamicObject)entryCollection.get(i);
            DynamicObject account = rowData.getDynamicObject("account");
            DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
            doSetFieldsEditable(i, account, mainCF, entryContext, localSet);
        }
    }

    /**
     *
     * @description 设置一行分录中现金流量相关字段的可编辑性，字段之间相互关联，需要一起设置
     *
     * @param rowIndex 行号
     * @param account 凭证行科目
     * @param mainCF 主表现金流量
     * @param entryContext 凭证分录及分录字段信息
     * @param localSet localSet 标识
     */
    private void doSetFieldsEditable(int rowIndex, DynamicObject account, DynamicObject mainCF, EntryContext entryContext,
            boolean localSet) {

        // The context is required; callers build it or rebuild it from the cache before this
        // point.
        Objects.requireNonNull(entryContext, "entryContext is null!");

        VoucherCashFlowOriManager voucherCashFlowOriManager = getVoucherEditView().getService(VoucherCashFlowOriManager.class);

        // 预算科目
        if (account != null && AccountType.isBudgetType(account.getLong("accounttype_id"))) {
            // Budget rows have every cash-flow field disabled and return early, so none of the
            // rules below apply to them.
            this.getView().setEnable(false, rowIndex,
                    new String[] {"maincfitem", "maincfassgrp", "maincfamount", "suppcfitem", "suppcfamount"});
            voucherCashFlowOriManager.setCFOriEnable(false, "maincfcurrency", "maincforiamount", "suppcforiamount");
            return;
        }
        // 现金类科目
        boolean isCashAccount = isCashAccount(account);
        // 损益表科目
        boolean isProfitLossAccount = isProfitLossAccount(entryContext, account);
        // 主表项目 isdealactivity 为真
        boolean isDealActivity = isDealActivity(mainCF);
        // 主表项目 isdealactivity 为假
        boolean isNonDealActivity = isNonDealActivity(mainCF);

        // ==================================现金流量主表字段可编辑性逻辑--START===========================================

        // 非 localSet：凭证存在现金类科目时，非现金类科目行可编辑
        // localSet：凭证存在非现金/非损益类科目或损益类科目时，现金类科目行可编辑
        boolean mainCFEditable =
                (!localSet && !isCashAccount && entryContext.isExistCashAccount())
                        || (localSet && isCashAccount && (entryContext.isExistNotCashNotPLAccount() || entryContext.isExistProfitLossAccount()));
        // 主表现金流量项目已录入且主表现金流量项目启用辅助核算
        boolean mainAssgrpEditable = mainCF != null && mainCF.getBoolean("isassist");

        // ==================================现金流量主表字段可编辑性逻辑--END===========================================

        // ==================================补充现金流量字段可编辑性逻辑--START=========================================

        boolean suppCFEditable;
        // mainCFEditable: without localSet a non-cash row can take a main item when the voucher
        // has a cash account; with localSet a cash row can, when the voucher has profit-loss or
        // other accounts. Without localSet a row can take a supplementary item if the voucher has
        // cash and the row is non-cash with a matching item, or if the voucher has no cash account
        // but has profit-loss accounts and the row is not profit-loss.
        if (!localSet) {
            // Example: no localSet, the voucher has cash, and a non-cash, non-profit-loss row has
            // a deal-activity item, so it is editable. The same row with a non-deal-activity item
            // is not.
            suppCFEditable = (!isCashAccount && ((!isProfitLossAccount && isDealActivity) || (isProfitLossAccount && isNonDealActivity)))
                    && entryContext.isExistCashAccount()
                    || (!isProfitLossAccount && (!entryContext.isExistCashAccount()) && entryContext.isExistProfitLossAccount());
        } else {
            // With localSet: a cash row with a deal-activity item, when profit-loss or other
            // accounts exist; or any profit-loss row when cash or other accounts exist.
            suppCFEditable = ((entryContext.isExistNotCashNotPLAccount() || entryContext.isExistProfitLossAccount()) && isCashAccount && isDealActivity)
                    || ((entryContext.isExistCashAccount()  || entryContext.isExistNotCashNotPLAccount())
                            && isProfitLossAccount);
        }

        // ==================================补充现金流量字段可编辑性逻辑--END===========================================

        // ==================================设置主表现金流量和补充现金流量可编辑性--START===============================
        // 属性值变更触发时不重设主表现金流量项目的可编辑性
        if (!entryContext.isPropertyEdit()) {
            // During a property change the maincfitem enable state is left as set at binding, so
            // editing a row never locks its own main item.
            this.getView().setEnable(mainCFEditable, rowIndex, "maincfitem");
        }
        // The main amounts unlock only once a main item is chosen, even when mainCFEditable is
        // true.
        this.getView().setEnable(mainCFEditable && (mainCF != null), rowIndex, "maincfamount");
        voucherCashFlowOriManager.setEntryCFOriEnable(mainCFEditable && (mainCF != null), rowIndex, "maincforiamount");
        this.getView().setEnable(mainAssgrpEditable, rowIndex, "maincfassgrp");
        this.getView().setEnable(suppCFEditable, rowIndex, "suppcfitem");
        // 仅当凭证不存在现金类科目且存在损益类科目时，补充现金流量金额才可能可编辑
        if(!entryContext.isExistCashAccount() && entryContext.isExistProfitLossAccount()){
        // Supplementary amounts can be typed only on vouchers without cash accounts that have
        // profit-loss accounts; otherwise they stay computed and locked.
        this.getView().setEnable(suppCFEditable, rowIndex, "suppcfamount");
        voucherCashFlowOriManager.setEntryCFOriEnable(suppCFEditable, rowIndex, "suppcforiamount");
        }else{
            this.getView().setEnable(false, rowIndex, "suppcfamount");
            voucherCashFlowOriManager.setEntryCFOriEnable(false, rowIndex, "suppcforiamount");
        }

        // With no main item, the main currency locks when the voucher has cash, has no profit-loss
        // account, or the row's supplementary item is locked; in every other case it is unlocked.
        if((mainCF== null && (entryContext.isExistCashAccount() || !entryContext.isExistProfitLossAccount() || !suppCFEditable))){
        	voucherCashFlowOriManager.setEntryCFOriEnable(false, rowIndex, "maincfcurrency");
        }else{
        	voucherCashFlowOriManager.setEntryCFOriEnable(true, rowIndex, "maincfcurrency");
        }

        // ==================================设置主表现金流量和补充现金流量可编辑性--END===============================
    }

    /*
     * 是否为现金类科目：“现金” || “银行” || “现金等价物”
     */
    private boolean isCashAccount(DynamicObject account) {
        // Any of the three flags counts as cash; a null account counts as non-cash.
        return account != null && (account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent"));
    }

    /*
     * 主表项目 isdealactivity 为真
     */
    private boolean isDealActivity(DynamicObject mainCF) {
        // A null item is neither deal nor non-deal, so both helpers return false and branches that
        // need either one stay closed.
        return mainCF != null && mainCF.getBoolean("isdealactivity");
    }

    /*
     * 主表项目 isdealactivity 为假
     */
    private boolean isNonDealActivity(DynamicObject mainCF) {
        return mainCF != null && !mainCF.getBoolean("isdealactivity");
    }

    /**
     * 损益表科目<br>
     * 初始化时使用缓存的损益科目集合判断，属性值变更时查询数据库判断
     *
     * @param entryContext 凭证分录及分录字段信息
     * @param account 凭证分录科目
     *
     * @return 是否为损益表科目
     */
    private boolean isProfitLossAccount(EntryContext entryContext, DynamicObject account) {
        if (account == null) { // 科目为空
            return false;
        }
        // 属性值变更触发时，查询数据库判断当前科目是否为损益科目
        if (entryContext.isPropertyEdit() && entryContext.isExistProfitLossAccount()) {
            // Used only on property edits of vouchers that had a profit-loss account at binding;
            // it checks bd_accountview for this id with accounttype code "4".
            QFilter accountTypeFilter = new QFilter("accounttype.accounttype", "=", "4");
            QFilter accountIdFilter = new QFilter("id", "=", account.getPkValue());
            return QueryServiceHelper.exists("bd_accountview", new QFilter[] {accountTypeFilter, accountIdFilter});
        }
        // At binding, membership in the collected profit-loss ids decides the result; a voucher
        // with none returns false before the list is read.
        return entryContext.isExistProfitLossAccount() && entryContext.getProfitLossAccountList().contains(account.getLong("id"));
    }

    /**
     * 根据分录科目的辅助核算自动填充主表现金流量辅助核算
     *
     * @param newMainCfItem 新的主表现金流量
     * @param index 索引
     */
    private void autoSetAssgrp(DynamicObject newMainCfItem, int index) {
        // Returns without changing maincfassgrp when the item has no isassist or the entry has no
        // assgrp.
        if (newMainCfItem == null || !newMainCfItem.getBoolean("isassist")) {
            return;
        }
        DynamicObject accountAssgrpDyn = (DynamicObject)getModel().getValue("assgrp", index);
        if (accountAssgrpDyn == null) {
            return;
        }
        String accountAssgrpValue = accountAssgrpDyn.getString("value");
        CashFLowItemFlexValueGetter flexValueGetter = new CashFLowItemFlexValueGetter();
        // The entry assgrp's flex value is mapped to an assgrp id for the new main item within the
        // current org, and that id is written to maincfassgrp.
        long mappingAssgrpId =
                flexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue), newMainCfItem.getLong("id"), getOrgId());
        getModel().setValue("maincfassgrp", mappingAssgrpId, index);
    }

    /**
     * 分录现金流量项目信息<br>
     * 序列化后缓存传递
     */
    private static class EntryContext implements Serializable {

        /**
         * Voucher-wide flags set once by buildEntryContext and reused by every later editability
         * check.
         */
        private boolean existProfitLossAccount; // 是否存在损益类科目
        private boolean existCashAccount; // 是否存在现金类科目
        private boolean allCashAccount; // 是否全部现金类科目
        private boolean allNonCashAccount; // 是否全部非现金类科目
        private transient List<Long> profitLossAccountList; // 损益表科目集合
        /**
         * Set only on the deserialized copy in propertyChanged and never cached, so a freshly read
         * context always has it false.
         */
        private transient boolean propertyEdit; // 是否由属性值变更触发
        private boolean existNotCashNotPLAccount; // 是否存在非现金/非损益科目

        public EntryContext() {}

        public boolean isExistProfitLossAccount() {
            return existProfitLossAccount;
        }

        public void setExistProfitLossAccount(boolean existProfitLossAccount) {
            this.existProfitLossAccount = existProfitLossAccount;
        }

        public boolean isExistCashAccount() {
            return existCashAccount;
        }

        public void setExistCashAccount(boolean existCashAccount) {
            this.existCashAccount = existCashAccount;
        }

        public boolean isAllCashAccount() {
            return allCashAccount;
        }

        public void setAllCashAccount(boolean allCashAccount) {
            this.allCashAccount = allCashAccount;
        }

        public boolean isAllNonCashAccount() {
            return allNonCashAccount;
        }

        public void setAllNonCashAccount(boolean allNonCashAccount) {
            this.allNonCashAccount = allNonCashAccount;
        }

        public List<Long> getProfitLossAccountList() {
            return profitLossAccountList;
        }

        public void setProfitLossAccountList(List<Long> profitLossAccountList) {
            this.profitLossAccountList = profitLossAccountList;
        }

        public boolean isPropertyEdit() {
            return propertyEdit;
        }

        public void setPropertyEdit(boolean propertyEdit) {
            this.propertyEdit = propertyEdit;
        }

        public boolean isExistNotCashNotPLAccount() {
            return existNotCashNotPLAccount;
        }

        public void setExistNotCashNotPLAccount(boolean existNotCashNotPLAccount) {
            this.existNotCashNotPLAccount = existNotCashNotPLAccount;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Releases the "modify" mutex on this voucher's id when the form closes.
        MutexHelper.release("gl_voucher", "modify", String.valueOf(this.getModel().getValue("id")));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful save sends TRUE to the parent view; failed saves and other operations
        // return nothing.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(Boolean.TRUE);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // A blank cache, for example after an empty voucher, skips the reapply; otherwise the
        // cached flags restore column visibility and row enable states after a rebind.
        String cacheContext = getPageCache().get(CACHE_KEY);
        if (!StringUtils.isBlank(cacheContext)) {
            EntryContext entryContext = (EntryContext)SerializationUtils.fromJsonString(cacheContext, EntryContext.class);
            setFieldsVisible(entryContext);
            setFieldsEditable(entryContext);
        }
    }

    /**
     * 从凭证编辑视图获取服务实例
     * @param clazz 服务类型
     * @param <T> 服务类型
     * @return 服务实例
     */
    public <T> T getService(Class<T> clazz){
        // Delegates to the shared VoucherEditView, so callers such as afterBindData receive the
        // same service instances as the handlers here.
        return getVoucherEditView().getService(clazz);
    }
}
