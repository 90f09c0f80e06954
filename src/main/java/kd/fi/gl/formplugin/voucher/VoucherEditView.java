/*
 * Wraps the voucher or template edit form, its model and its page cache, and is shared by the
 * helper services. It creates those services on demand and holds per-view state: the value getter,
 * flags for copying lines and replacing versions, the account-change marker and the
 * property-change switch. It also runs form-level steps: adding an entry after the last row,
 * filling in default dimensions, replacing out-of-period cash-flow items, toggling buttons and
 * summing amounts.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.formplugin.TemplateVoucherEditValueGetter;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;

/**
 * 凭证（或凭证模板）编辑界面的视图：表单、模型和页面缓存，以及在其上工作的各个服务（每类一个，构造时传入本视图）
 */
public class VoucherEditView {

    private final IFormView vchFormView;

    private final IDataModel voucherEditModel;

    private final IPageCache pageCache;

    /**
     * Holds one instance per service class for the life of this view, filled lazily by getService.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();

    private VoucherEditValueGetter valueGetter;

    public VoucherEditView(IFormView vchFormView, IDataModel voucherEditModel, IPageCache pageCache) {
        this.vchFormView = vchFormView;
        this.voucherEditModel = voucherEditModel;
        this.pageCache = pageCache;
    }

    public IFormView getVchFormView() {
        return vchFormView;
    }

    public IDataModel getVoucherEditModel() {
        return voucherEditModel;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * 服务：第一次取时以本视图构造，之后取同一个
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        // Builds the service on first request through its public constructor that takes a
        // VoucherEditView, and returns the same object afterwards. A class without such a
        // constructor, or one that fails to build, throws IllegalStateException with the
        // reflective cause.
        return (T) services.computeIfAbsent(clazz, type -> {
            try {
                return type.getConstructor(VoucherEditView.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + type.getName(), e);
            }
        });
    }

    /**
     * 取值器：凭证模板的分录在 voucherentity，凭证的在 entries
     */
    public VoucherEditValueGetter getValueGetter() {
        if (valueGetter == null) {
            // Chosen once from the entity type name and cached, so the getter matches the form
            // type for the life of this view.
            valueGetter = isFromTemplateVoucher() ? new TemplateVoucherEditValueGetter(voucherEditModel)
                    : new VoucherEditValueGetter(voucherEditModel);
        }
        return valueGetter;
    }

    /**
     * 是否凭证模板
     */
    public boolean isFromTemplateVoucher() {
        return "gl_templatevoucher".equals(voucherEditModel.getDataEntityType().getName());
    }

    /**
     * 是否当前分录行
     */
    public boolean isCurrentRowIndex(int index) {
        return index == getValueGetter().getEntriesCurrentRowIndex();
    }

    /**
     * 用 try-with-resources 界定的状态（复制分录行、替换科目版本），离开时复原
     */
    public interface SafeAutoCloseable extends AutoCloseable {
        /**
         * Redeclares close without a throws clause, so a try-with-resources block over
         * setCopyingLine or setUpdatingVersion needs no catch.
         */
        @Override
        void close();
    }

    private boolean copyingLine;

    private boolean updatingVersion;

    /**
     * Starts true. triggerPropertyChanged(false) sets a flag that callers read through
     * isTriggerPropertyChanged.
     */
    private boolean triggerPropertyChanged = true;

    /**
     * Three-state: null and FALSE both read as false in isAccountChanged.
     */
    private Boolean accountChanged;

    private UserFormatter userFormatter;

    public VoucherEditCacheManager getCacheManager() {
        // Each call wraps the same page cache in a new manager, so values persist across calls.
        return new VoucherEditCacheManager(pageCache);
    }

    public UserFormatter getUserFormatter() {
        if (userFormatter == null) {
            userFormatter = new UserFormatter();
        }
        return userFormatter;
    }

    /**
     * 凭证选项的值（当前组织、用户）
     */
    public Object getArgValue(ArgKey key) {
        return VoucherArgConfigServiceHelper.getArgValue(getValueGetter().getOrgId(), ContextUtil.getUserId(), key);
    }

    /**
     * 凭证选项：该分录字段是否从上一行携带
     */
    public boolean isCarry(String field) {
        return VoucherCarryConfigServiceHelper.isCarry(getValueGetter().getOrgId(), ContextUtil.getUserId(), field);
    }

    public EntryGrid getVoucherEntryGrid() {
        return vchFormView.getControl("entries");
    }

    /**
     * 控件可用状态记录器（凭证界面记在页面缓存中的字段可用状态）
     */
    public VoucherEditControlStateRecoder getControlStateRecoder() {
        return new VoucherEditControlStateRecoder(pageCache);
    }

    /**
     * 当前分录页上的行数（凭证分录表格一页显示全部分录）
     */
    public int getEntryCurrentPageSize() {
        // Counts only the entries loaded into the model.
        return voucherEditModel.getEntryEntity("entries").size();
    }

    /**
     * 界面上已加载的第一行分录的行号
     */
    public int getHeadRowIndex() {
        return voucherEditModel.getEntryEntity("entries").getStartRowIndex();
    }

    public boolean isCopyingLine() {
        return copyingLine;
    }

    public SafeAutoCloseable setCopyingLine() {
        copyingLine = true;
        // The returned closer sets the flag back to false. For example, try (SafeAutoCloseable c =
        // view.setCopyingLine()) { ... } holds isCopyingLine() true only inside the block.
        return () -> copyingLine = false;
    }

    public boolean isUpdatingVersion() {
        return updatingVersion;
    }

    public SafeAutoCloseable setUpdatingVersion() {
        updatingVersion = true;
        return () -> updatingVersion = false;
    }

    /**
     * 分录表格是否在翻页（凭证分录表格一页显示全部分录，不翻页）
     */
    public boolean isFlippingPage() {
        // Always false here, so checks for page flips never take their paging branch on this view.
        return false;
    }

    public boolean isTriggerPropertyChanged() {
        return triggerPropertyChanged;
    }

    public void triggerPropertyChanged(boolean trigger) {
        this.triggerPropertyChanged = trigger;
    }

    /**
     * 正在处理的值改变是否由科目改变引起
     */
    public boolean isAccountChanged() {
        return Boolean.TRUE.equals(accountChanged);
    }

    public void setAccountChanged(Boolean accountChanged) {
        this.accountChanged = accountChanged;
    }

    /**
     * 在最后一行录入后再加一行分录
     */
    public void addRowIfEndOfEntry(int rowIndex) {
        if (rowIndex == voucherEditModel.getEntryRowCount("entries") - 1) {
            voucherEditModel.createNewEntryRow("entries");
            // After a new row is created, the current row is set back to rowIndex. For example,
            // with 5 rows and rowIndex 4, a sixth row is added and row 4 stays current.
            voucherEditModel.setEntryCurrentRowIndex("entries", rowIndex);
        }
    }

    /**
     * 分录没有核算维度时，取当前用户为该科目设的核算维度默认值（gl_assgrpdefval）
     */
    public void autoSetAssistValue(int rowIndex) {
        DynamicObject account = getValueGetter().getAccount(rowIndex);
        // Skips rows without an account, accounts not marked isassist, and rows that already have
        // a dimension group, so existing input is never overwritten.
        if (account == null || !account.getBoolean("isassist") || voucherEditModel.getValue("assgrp", rowIndex) != null) {
            return;
        }
        // Matches by the account's masterid, so a default saved against any version of the account
        // applies.
        QFilter filter = new QFilter("user", "=", ContextUtil.getUserId()).and(new QFilter("account", "=", account.getLong("masterid")));
        DynamicObject defaultValue = QueryServiceHelper.queryOne("gl_assgrpdefval", "assgrp", filter.toArray());
        if (defaultValue != null && defaultValue.getLong("assgrp") != 0L) {
            voucherEditModel.setValue("assgrp", defaultValue.getLong("assgrp"), rowIndex);
        }
    }

    /**
     * 分录上凭证期间不可用的现金流量项目替换为期间内有效的版本（同一主数据），没有时清空
     *
     * @return 是否有替换
     */
    public boolean doVersionReplacementForCashFlowItem() {
        DynamicObject period = getValueGetter().getPeriodDynObj();
        if (period == null) {
            return false;
        }
        if (period.getDate("enddate") == null) {
            // The period object may lack its dates, so when enddate is empty the full bd_period
            // record is loaded from cache.
            period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
        }
        Date begin = period.getDate("begindate");
        Date end = period.getDate("enddate");
        boolean replaced = false;
        for (int row = 0; row < voucherEditModel.getEntryRowCount("entries"); row++) {
            for (String field : new String[]{"maincfitem", "suppcfitem"}) {
                DynamicObject item = (DynamicObject) voucherEditModel.getValue(field, row);
                // Empty fields and items valid for the whole period are skipped. Both the main and
                // the supplementary cash-flow field are checked on each row.
                if (item == null || inForce(item, begin, end)) {
                    continue;
                }
                // Looks up the version of the same item that is valid for this org and period. If
                // none is found, the field is set to null, which clears it.
                Long current = CashFlowItemHelper.loadSingleForVersion(item.getLong("id"), getValueGetter().getOrgId(), period.getLong("id"))
                        .map(CashFlowItemVO::getId).orElse(null);
                voucherEditModel.setValue(field, current, row);
                // This is set even when the field was cleared, so true means at least one field
                // changed.
                replaced = true;
            }
        }
        return replaced;
    }

    private static boolean inForce(DynamicObject item, Date begin, Date end) {
        Date startDate = item.getDate("startdate");
        Date endDate = item.getDate("enddate");
        // An item is in force only if it starts no later than the period begins and ends no
        // earlier than the period ends. Null dates count as open-ended, so an item that starts
        // partway through the period is replaced.
        return (startDate == null || !startDate.after(begin)) && (endDate == null || !endDate.before(end));
    }

    /**
     * 预算账簿显示“生成预算会计分录”
     */
    public void setBudgetVisiable() {
        vchFormView.setVisible(getValueGetter().isBudget(), "generatebudget");
    }

    /**
     * 分录行的增删图标：暂存、提交且未出纳复核的凭证可增删分录行
     */
    public void setEntryAddAndDeleteIconVisible() {
        String status = getValueGetter().getStatus();
        // Both statuses A and B allow editing unless the check status is "c". Any other status
        // hides both icons.
        boolean editable = ("A".equals(status) || "B".equals(status)) && !"c".equals(getValueGetter().getCheckStatus());
        vchFormView.setVisible(editable, "entryadd", "entrydel");
    }

    /**
     * 合并报表（EPM）的“查看余额”按钮：单据参数 fi.gl.voucher.epmshowbalance 启用时显示
     */
    public void setEpmShowBalanceBtnVisiable() {
        vchFormView.setVisible(BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.voucher.epmshowbalance", false), "epmshowbalance");
    }

    /**
     * 刷新分录表格并重新点击当前行
     */
    public void updateEntriesViewAndRestoreIndex(VoucherEdit plugin) {
        // The current row is read before the refresh so that it can be restored and clicked again
        // afterwards.
        int index = voucherEditModel.getEntryCurrentRowIndex("entries");
        vchFormView.updateView("entries");
        if (index >= 0) {
            voucherEditModel.setEntryCurrentRowIndex("entries", index);
            // Calling the plugin's row-click handler reruns the logic for that row after the
            // refresh. When the index is negative, there is no current row and nothing is clicked.
            plugin.entryRowClick(new RowClickEvent(getVoucherEntryGrid(), index));
        }
    }

    public VoucherEditSummry getVoucherEditSummry() {
        return new VoucherEditSummry();
    }

    /**
     * 凭证金额汇总
     */
    public class VoucherEditSummry {

        /**
         * 各科目的借贷方本位币合计：“科目编码:debit/credit” 到合计
         */
        public Map<String, String> getAccountSum() {
            // A LinkedHashMap keeps keys in the order accounts first appear. Entries without an
            // account add nothing.
            Map<String, BigDecimal> sums = new LinkedHashMap<>();
            for (DynamicObject entry : voucherEditModel.getEntryEntity("entries")) {
                DynamicObject account = entry.getDynamicObject("account");
                if (account != null) {
                    // Amounts are merged per account number. For example, two debit rows on
                    // account 1001 with 100 and 50 give "1001:debit" = 150.
                    sums.merge(account.getString("number") + ":debit", entry.getBigDecimal("debitlocal"), BigDecimal::add);
                    sums.merge(account.getString("number") + ":credit", entry.getBigDecimal("creditlocal"), BigDecimal::add);
                }
            }
            Map<String, String> result = new LinkedHashMap<>();
            // toPlainString writes each sum without exponent notation.
            sums.forEach((key, sum) -> result.put(key, sum.toPlainString()));
            return result;
        }

        /**
         * 借方本位币合计
         */
        public BigDecimal getLocalDebitSum() {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject entry : voucherEditModel.getEntryEntity("entries")) {
                // Sums debitlocal over every entry, including entries that have no account.
                sum = sum.add(entry.getBigDecimal("debitlocal"));
            }
            return sum;
        }
    }
}
