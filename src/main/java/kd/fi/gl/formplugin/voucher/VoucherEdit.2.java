/*
 * Drives the general-ledger voucher edit form, setting field visibility, enablement, locks and
 * cached markers as the voucher is loaded, copied and bound to its entry grid. afterLoadData runs
 * first: it clears the page cache, checks that the book and period exist, then sets up period,
 * rates, amounts, check bars and reciprocal locks. afterBindData follows and applies form-wide
 * state. entryGridBindData repeats the row-level rules for each batch of bound rows. Voucher
 * status letters drive most rules: A is saved, B is submitted, C is audited and D is cancelled. A
 * firstLoad marker in the page cache links loading to binding.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.ReverseRelationUtil;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.service.MechanismVFormControlService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditBizDateService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditJournalService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditShowBalanceService;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin
        implements ClickListener, RowClickEventListener, HyperLinkClickListener,
        TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener, FlexControlMetaPreRenderListener {

    /**
     * Shared by the copy, load and row-binding paths to refresh entry rate types, either for every
     * entry or for just the rows being bound.
     */
    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

    /**
     * Runs period setup without the load flag, then the two amount initialisations in the same
     * order the copy path uses.
     */
    private void initPeriodAndCurRef() {
        initPeriod(false);
        initOriAMO();
        initOriAmt();
    }

    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = getView();
        IDataModel model = getModel();
        // Control states go back to defaults before the copy-specific enable and visibility calls
        // below, so those later calls decide the final state.
        getService(VoucherEditControlStatusManager.class).resetToDefault();
        this.updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));

        view.setEnable(true, "booktype");

        view.setVisible(false, "reqtab");
        this.clearPageCache();//复制后清除缓存
        // The iscopy marker is written only after the cache release on the line above, so the
        // release does not drop it.
        getCacheManager().set("iscopy", Boolean.TRUE.toString());
        // 隐藏辅助项
        FormShowParameter form = getView().getFormShowParameter();
        // Removing this custom parameter keeps the copy from carrying over the reversal context of
        // the shown voucher.
        form.getCustomParams().remove("voucheragainst");
        this.visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity",
                "businessnum", "expiredate", "ratetype");

        // 填充默认值
        fillDefaultValue(model);

        DynamicObject nowPeriod = (DynamicObject) model.getValue("period");
        // Without a period nothing below runs: attachments, submitter, rate types and expire dates
        // all stay as copied.
        if (nowPeriod == null) {
            // 期间字段加载不到数据
            this.getView().showTipNotification(ResManager.loadKDString("凭证复制，期间数据已丢失，请检查数据是否异常。", "VoucherEdit_18", "fi-gl-formplugin"));
            return;
        }
        model.setValue("attachment", 0);
        this.initPeriod(false);
        // The |= operator does not short-circuit, so clearDisableData always runs. The entries
        // grid is refreshed once if either step changed data.
        boolean updateEK = updateAccountAndCashFlowItemVersion(this.getModel(), true);
        initOriAmt();
        updateEK |= clearDisableData();
        if (updateEK) {
            this.getView().updateView("entries");
        }
        this.rateManager.updateEntryRateType(getVoucherEditView());
        // The copy is attributed to the current user as submitter.
        model.setValue("submitter", ContextUtil.getUserId());
        this.suppAjusted();

        // 刷新为空或早于业务日期的到期日
        VoucherEditExpireDateHelper.refreshExpireDate(getVoucherEditView(),
                date -> date == null || date.before(getValueGetter().getBizDate()));
        cleanSourceTenant();
    }

    /**
     * Reapplies amount, dimension and price/quantity rules after entry accounts change in bulk.
     */
    private void afterBatchUpdateEntryAccount() {
        initOriAMO();
        setAssgrpEnable();
        this.setVisiblePQM();
    }

    /**
     * Returns true when any entry was changed. It clears the isdap flag and drops a currency or
     * measure unit whose enable flag is false. An empty entry list returns false.
     */
    private boolean clearDisableData() {
        boolean result = false;
        DynamicObjectCollection voucherEntries = getValueGetter().getVoucherEntries();
        for (DynamicObject voucherEntry : voucherEntries) {
            if (voucherEntry.getBoolean("isdap")) {
                voucherEntry.set("isdap", false);
                result = true;
            }
            DynamicObject currencyDynObj = voucherEntry.getDynamicObject("currency");
            if (null != currencyDynObj && !currencyDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)) {
                voucherEntry.set("currency", null);
                result = true;
            }
            DynamicObject unitDynObj = voucherEntry.getDynamicObject("measureunit");
            if (null != unitDynObj && !unitDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)) {
                voucherEntry.set("measureunit", null);
                result = true;
            }
        }
        return result;
    }

    /**
     * Called for each batch of bound rows, such as a page, so every row rule here uses e.getRows()
     * and row indexes rather than the whole collection.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        rebuildCommonAssistFields();
        getAspectPluginProxy().fireOnInit(new InitRowsEventArgs(this.getVoucherEditView(), e.getRows()));
        this.rateManager.updateEntryRateType(this.getVoucherEditView(), e.getRows());
        initOriAMO(e.getRows());
        setAssgrpEnable(e.getRows());
        setQtyVisible(e.getRows().stream().map(RowDataEntity::getDataEntity).collect(Collectors.toList()));
        VoucherEditNoticeUtils.afterEntryGridBindData(getView(), this.getValueGetter().getStatus(), e.getRows(), getCacheManager());
        this.getService(VoucherEditJournalService.class).lockOnEntryGridBindData(e);
        getReciprocalManager().lockEntry(this.getView(), this.getValueGetter(), this.getCacheManager(), e.getRows());
        String sourceType = this.getView().getModel().getValue("sourcetype").toString();
        // Vouchers produced by an ending-process source type get extra handling on the bound rows.
        if (VoucherSourceType.fromEndingProcess(sourceType)) {
            this.afterBindEndingProcessVch(sourceType, this.getView(), e.getRows().stream()
                    .map(RowDataEntity::getDataEntity).iterator());
        }
        disableViewForCarryOver();
        this.getVoucherEditView().setEntryAddAndDeleteIconVisible();

        // Cash-flow totals are not rebuilt while a line is being copied or the grid is changing
        // page. That avoids recomputing them for rows that were already counted.
        if (!this.getVoucherEditView().isCopyingLine()
                && !this.getVoucherEditView().isFlippingPage()) {
            // 初始化分录现金流汇总
            this.getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal(true);
        }
        // The cash-flow panel is hidden again after every row binding.
        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(true, true, 0);

        // 核算顺序控件回显和禁用
        this.getService(VoucherEditDescAssgrpService.class).setDescAssgrpEnable(e.getRows());
        //dap 加载
        this.getService(MechanismVFormControlService.class).setEnableOnEntryBindData(e);
        setAmountEnable();

        // Asks the grid to reload the bound rows so the changes made above reach it.
        e.setReloadRows(true);
    }

    /**
     * Runs before afterBindData. It sets load-time state, and returns early if the book or period
     * is missing.
     */
    @Override
    public void afterLoadData(EventObject e) {
        IFormView view = getView();

        // 隐藏请求控制页签
        view.setVisible(false, "reqtab");
        this.clearPageCache();
        // 隐藏辅助项
        FormShowParameter form = getView().getFormShowParameter();
        form.getCustomParams().remove("voucheragainst");
        this.visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity",
                "businessnum", "expiredate", "ratetype");
        IDataModel m = this.getModel();
        String billstatus = m.getDataEntity().getString("billstatus");
        // Audited vouchers cannot be submitted again, so the submit button is hidden.
        if ("C".equals(billstatus)) {
            view.setVisible(false, "submit");
        }
        // 标记首次加载，绑定数据后据此重置数据变更状态
        IPageCache pageCache = this.getPageCache();
        // afterBindData consumes this marker and clears the data-changed flag, so load-time
        // setValue calls do not mark the form dirty.
        pageCache.put("firstLoad", "");
        DynamicObject book = (DynamicObject) m.getValue("book");
        // The book check is placed after the firstLoad marker, so the marker is set even when
        // loading stops here.
        if (book == null) {
            // 账簿丢失
            this.getView().showTipNotification(ResManager.loadKDString("账簿丢失，凭证加载异常。", "VoucherEdit_19", "fi-gl-formplugin"));
            return;
        }
        DynamicObject curperiod = (DynamicObject) m.getValue("period");
        if (curperiod == null) {
            // 期间字段加载不到数据
            this.getView().showTipNotification(ResManager.loadKDString("凭证加载，期间数据已丢失，请检查数据是否异常。", "VoucherEdit_20", "fi-gl-formplugin"));
            return;
        }
        // Period setup with the load flag comes before rate types and amounts, which this order
        // suggests rely on it.
        this.initPeriod(true);
        this.rateManager.updateEntryRateType(this.getVoucherEditView());
        this.initOriAmt();
        this.updateCheckBars((String) m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
        this.isReciprocal();
        this.selectCurrenTab();
        this.afterLoadDataManage();
        this.suppAjusted();
    }

    /**
     * A voucher that is supplementary-adjusted gets a notice and has advconap disabled.
     */
    private void suppAjusted() {
        if (VoucherUtil.isSuppAdjusted(this.getModel())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("凭证已进行“补充资料调整”，不允许编辑凭证。",
                            "VoucherEdit_72", GLApp.instance.formpluginModule()));
            this.getView().setEnable(false, "advconap");
        }
    }

    /**
     * Source type "c" only hides the right split panel and skips the rest. Any status other than A
     * shows the notice tab and applies notice and journal locks. Status C also shows the right
     * split panel.
     */
    private void afterLoadDataManage() {
        setBasicPanelCollapsible();
        if ("c".equals(this.getModel().getValue("sourcetype"))) {
            getVoucherEditRightTabManager().setRightSplitPanelVisiable(false);
            return;
        }
        getVoucherEditRightTabManager().setRelationTabVisiable();
        Object status = this.getModel().getValue("billstatus");
        if (!"A".equals(status)) {
            getVoucherEditRightTabManager().setNoticeTabVisiable();
            VoucherEditNoticeUtils.lockEntryByNoticeCheckStatus(this.getView(), (String) status, getCacheManager());
            this.getService(VoucherEditJournalService.class).lockOnBindData();
            if ("C".equals(status)) {
                getVoucherEditRightTabManager().setRightSplitPanelVisiable();
            }
        }
    }

    /**
     * Gives the number of leading rows the first page holds. Without split paging it returns the
     * collection size. With split paging it returns the page size capped at the row count: 50 per
     * page and 30 rows gives 30, and 50 per page and 120 rows gives 50.
     */
    private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {
        String split = System.getProperty("billmodel.splitpage");
        // The null check comes before the cast so that an absent context variable means no split
        // paging instead of an unboxing failure.
        boolean billSplit = getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE") != null && (boolean) getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE");
        int size;
        if (!grid.isSplitPage() && !Boolean.parseBoolean(split) && !billSplit) {
            size = col.size();
        } else {
            size = grid.getPageRow();
            if (size > col.size()) {
                size = col.size();
            }
        }
        return size;
    }

    /**
     * Applies the mechanism-voucher enable rules for the whole form.
     */
    private void dapDeal() {
        this.getService(MechanismVFormControlService.class).setEnableOnBindData();
    }

    private void clearPageCache() {
        this.getCacheManager().releaseCache();
    }

    /**
     * Applies only to submitted (B) vouchers. It collects entries whose account has accheck and
     * asks ReciprocalUtils which of them are written off. If any are, it caches their ids as JSON
     * under isReciprocal_cache, locks key fields on those rows, and locks the header dates and
     * period.
     */
    private void isReciprocal() {
        IPageCache pageCache = this.getPageCache();
        String status = (String) this.getModel().getValue("billstatus");
        if ("B".equals(status)) {
            Long vchId = this.getModel().getDataEntity().getLong("id");
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entries");
            List<Long> ids = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                if (entry.getDynamicObject("account").getBoolean("accheck")) {
                    ids.add(entry.getLong("id"));
                }
            }

            if (Objects.nonNull(vchId) && !ids.isEmpty()) {
                Set<Long> idset = ReciprocalUtils.writeOffEndtryIds(vchId, ids);
                if (!idset.isEmpty()) {
                    String jsonIdset = SerializationUtils.toJsonString(idset);
                    pageCache.put("isReciprocal_cache", jsonIdset);
                    // i advances for every entry, not only for matches, so it stays equal to the
                    // entry's row position in the grid.
                    int i = 0;
                    IFormView view = this.getView();
                    for (DynamicObject entry : entries) {
                        if (idset.contains(entry.getLong("id"))) {
                            view.setEnable(false, i, "account", "assgrp", "oriamount", "businessnum", "currency",
                                    "creditlocal", "debitlocal", "measureunit", "quantity", "price", "comassist1",
                                    "comassist2", "ebizdate");
                        }
                        i++;
                    }
                    this.getView().setEnable(false, "bizdate", "bookeddate", "period");
                }
            }
        }
    }

    // 暂存或提交状态下，科目无核算项目时禁用核算维度
    private void setAssgrpEnable() {
        // Only the first getPageSize rows are checked. Rows bound later are handled by the
        // row-list overload called from entryGridBindData.
        String status = (String) this.getModel().getValue("billstatus");
        if ("B".equals(status) || "A".equals(status)) {
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entries");
            EntryGrid grid = (EntryGrid) this.getView().getControl("entries");
            int size = this.getPageSize(entries, grid);
            for (int i = 0; i < size; i++) {
                DynamicObject account = entries.get(i).getDynamicObject("account");
                if (null != account) {
                    if (account.getDynamicObjectCollection("checkitementry").isEmpty()) {
                        this.getView().setEnable(false, i, "entries", "assgrp");
                    }
                }
            }
        }
    }

    /**
     * Same rule as the overload above, but each row carries its own index, so it works for any
     * page of bound rows.
     */
    private void setAssgrpEnable(List<RowDataEntity> rowData) {
        String status = (String) this.getModel().getValue("billstatus");
        if ("B".equals(status) || "A".equals(status)) {
            for (RowDataEntity row : rowData) {
                DynamicObject entry = row.getDataEntity();
                int index = row.getRowIndex();
                DynamicObject account = entry.getDynamicObject("account");
                if (null != account) {
                    if (account.getDynamicObjectCollection("checkitementry").isEmpty()) {
                        this.getView().setEnable(false, index, "entries", "assgrp");
                    }
                }
            }
        }
    }

    /**
     * booktype stays visible unless the org has exactly one book type and its account type is "1".
     * Two book types, or one with any other type, keep it visible.
     */
    private void setBookTypeVisable(IDataModel m) {
        DynamicObject org = (DynamicObject) m.getValue("org");
        Map<Long, DynamicObject> map = getBookType(org);
        IFormView view = this.getView();
        view.setVisible(map.size() != 1 || !map.values().iterator().next().getString("bookstype.accounttype").equals("1"), "booktype");
    }

    /**
     * The assgrp column is always made visible first. For audited vouchers it is then hidden again
     * when no entry has an assgrp value.
     */
    private void hideFlex() {
        String status = (String) this.getModel().getValue("billstatus");
        this.getView().setVisible(true, "assgrp");
        if ("C".equals(status)) {
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entries");
            boolean isShowFlex = false;
            for (DynamicObject entry : entries) {
                if (entry.get("assgrp") != null) {
                    isShowFlex = true;
                    break;
                }
            }
            if (!isShowFlex) {
                this.getView().setVisible(false, "assgrp");
            }
        }
    }

    /**
     * The basic panel can collapse once the voucher is audited or cancelled, its check status is
     * "c", or it is posted.
     */
    private void setBasicPanelCollapsible() {
        String status = this.getValueGetter().getStatus();
        boolean collapsible = "C".equals(status) || "D".equals(status) || "c".equals(this.getValueGetter().getCheckStatus()) || this.getValueGetter().isPost();
        this.setCollapsible("basicpanelap", collapsible);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        this.initOriAMO();
        this.setAssgrpEnable();
        this.setQtyVisible();
        // The progress bar is set only for saved (A) vouchers.
        if (model.getValue("billstatus").equals("A")) {
            this.setProgressBar();
        }

        // The value "submit" matches no case in imageReviewIsEnable, so it takes the default
        // branch: enabled from status B onward.
        String enableParam = BillParamUtil.getStringValue(
                "83bfebc8000017ac",
                "fi.gl.ImageReviewDemarcationPoint",
                "submit");
        getView().setEnable(imageReviewIsEnable(enableParam, getValueGetter()), "bar_view1");

        IPageCache pageCache = this.getPageCache();
        // Either marker causes both to be removed and the data-changed flag to be reset once, so
        // setup done during loading or book initialisation does not count as a user edit.
        if (pageCache.get("firstLoad") != null || pageCache.get("initbook") != null) {
            pageCache.remove("firstLoad");
            pageCache.remove("initbook");
            model.setDataChanged(false);
        }
        this.setBookTypeVisable(model);
        EntryGrid eg = (EntryGrid) this.getControl("entries");
        // Row 0 gets a simulated click and is selected, so row-dependent panels reflect the first
        // entry.
        this.entryRowClick(new RowClickEvent(eg, 0));
        eg.selectRows(0);

        Image image = (Image) this.getControl("againstdisableimg");
        Boolean hasreverse = (Boolean) model.getValue("hasreverse");
        String status = (String) model.getValue("billstatus");
        // An overlay image shows only for the zh_CN language, with reversed taking priority over
        // cancelled, and only then is zIndex 1. Otherwise the image is hidden and zIndex is set to
        // 0.
        Map<String, Object> props = new HashMap<>(1);
        props.put("zIndex", 1);
        if (Lang.get() == Lang.zh_CN && Boolean.TRUE.equals(hasreverse)) {
            image.setUrl("/images/pc/other/cwy_ycx_110_110.png");
            this.getView().updateControlMetadata("againstdisableimg", props);
        } else if (Lang.get() == Lang.zh_CN && "D".equals(status)) {
            image.setUrl("/images/pc/other/cwy_zf_110_110.png");
            this.getView().updateControlMetadata("againstdisableimg", props);
        } else {
            props.put("zIndex", 0);
            VoucherEdit.this.getView().setVisible(false, "againstdisableimg");
            this.getView().updateControlMetadata("againstdisableimg", props);
        }
        // 冲销凭证的控制
        Boolean isreveses = (Boolean) model.getValue("isreverse");
        // A reversal voucher created from dap has its whole content panel disabled. Any other
        // reversal voucher only loses the entry grid's row operation icons.
        if (Boolean.TRUE.equals(isreveses)) {
            if (ReverseRelationUtil.isCreateFromDap((Long) this.getModel().getValue("id"))) {
                this.getView().setEnable(false, "contentpanelflex");
            } else {
                Map<String, Object> operateIconMap = new HashMap<>(1);
                operateIconMap.put("hasOperateIcon", false);
                this.getView().updateControlMetadata("entries", operateIconMap);
            }
        }
        List<QFilter> qFilters = new ArrayList<>(3);
        // The id is turned into a string and parsed, which turns whatever numeric type the model
        // holds into a Long.
        Long id = Long.parseLong(this.getModel().getValue("id") + "");
        qFilters.add(new QFilter("billid", "=", id));
        qFilters.add(new QFilter("billtype.number", "=", "gl_voucher"));
        qFilters.add(new QFilter("type", "=", "1"));
        // traceimageview is enabled only when aef_acelre holds a row for this voucher id with bill
        // type gl_voucher and type "1".
        boolean exsitImage = QueryServiceHelper.exists("aef_acelre", qFilters.toArray(new QFilter[0]));
        this.getView().setEnable(exsitImage, "traceimageview");

        this.getVoucherEditView().setEpmShowBalanceBtnVisiable();
        this.caclSumDebitLocalAmt();

        String sourceType = this.getView().getModel().getValue("sourcetype").toString();
        if (VoucherSourceType.fromEndingProcess(sourceType)) {
            this.afterBindEndingProcessVch(sourceType, this.getView(), this.getValueGetter().getVoucherEntries().iterator());
        }

        // Without an imr relation, the compare button is hidden and the right split panel is
        // collapsed.
        boolean existsImr = ImrVoucherUtil.existsRelation(this.getValueGetter().getId());
        this.getView().setVisible(existsImr, "comparevch");
        setBasicPanelCollapsible();
        SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap1");
        splitContainer.hidePanel(SplitDirection.right, !existsImr);
        this.getVoucherEditView().setEntryAddAndDeleteIconVisible();

        // 核算顺序控件回显和禁用
        if (this.getService(VoucherEditDescAssgrpService.class).setDescAssgrpVisible()) {
            this.getService(VoucherEditDescAssgrpService.class).setDescFlexesInit();
            this.getModel().setDataChanged(false);
        }

        this.getService(MechanismVFormControlService.class).setEnableOnBindData();
        // The amount enable rules run after the mechanism-voucher rules for the whole form.
        setAmountEnable();
        this.getService(VoucherEditBizDateService.class).setVisibleOnBindData();

        setMulTenantVisitableAndEnable();
        this.getService(VoucherEditShowBalanceService.class).setButtonVisible();
    }

    /**
     * 影像复核是否有效
     *
     * @param param        影像复核页面控制参数
     * @param valueGetter  取值器
     * @return 是否可用
     */
    boolean imageReviewIsEnable(String param, VoucherEditValueGetter valueGetter) {
        // Status letters are compared as strings, so "X".compareTo(status) <= 0 means the status
        // is X or later in the order A < B < C < D. For example, with save every status from A
        // onward passes, while "B".compareTo("A") is 1, so the default branch rejects status A.
        final String status = valueGetter.getStatus();
        switch (param) {
            // 注销（已注销）
            case "cancellation":
                return "D".equals(status);

            // 保存（暂存）
            case "save":
                return "A".compareTo(status) <= 0;

            // 审核（已审核）
            case "audit":
                return "C".equals(status);

            case "re-check":
                // Passes from status B onward, unless the check status is "b".
                return "B".compareTo(status) <= 0 && !Objects.equals(valueGetter.getCheckStatus(), "b");

            case "post":
                // Requires an audited, posted voucher whose check status is not "b".
                return "C".equals(status) && !Objects.equals(valueGetter.getCheckStatus(), "b")
                        && valueGetter.isPost();

            default:
                return "B".compareTo(status) <= 0;
        }
    }
}
