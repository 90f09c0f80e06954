/*
 * Backs the general-ledger voucher edit form by reacting to framework events on its controls and
 * data model. registerListener attaches this plugin and a set of lambdas to the grid, attachment
 * panel, tab, progress bar and F7 pickers, narrowing each picker's list by the voucher's org,
 * account, period or cached ids. afterCreateNewData fills defaults, resolves a permitted
 * accounting org and initialises the book, and it skips all of this for imported rows. Attachment
 * uploads and removals keep the "attachment" count in step, and import phases are handed to
 * VoucherImportHandler. View-bound helpers are created lazily through VoucherEditView, while
 * bookMap caches account books per org for the plugin's lifetime.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.form.flex.event.FlexControlMetaPreRenderEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.filter.VoucherEditFilterService;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportHandler;
import kd.fi.gl.formplugin.voucher.service.VoucherEditUserRequestLogger;
import kd.fi.gl.formplugin.voucher.valuechange.AspectPluginProxy;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.voucher.UnSupportAntiPostUtil;
import kd.fi.gl.voucher.antipost.AntiPostInfo;

/**
 * Implements the listener interfaces itself so that registerListener and initialize can pass this
 * one instance to the progress bar, entry grid, attachment panel, tab and flex field.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener, FlexControlMetaPreRenderListener {

    private static final Log log = LogFactory.getLog(VoucherEdit.class);
    private VoucherEditView voucherEditView;
    /**
     * Only declared here; nothing in this class assigns or reads it.
     */
    private VoucherEditControlStateRecoder controlStateRecoder;
    private AspectPluginProxy aspectPluginProxy;
    private static final String HIDE = "hide";
    private static final String IGNORE = "ignore";
    private static final String NOTIFYFLEXPANEL = "notifyflexpanel";
    /**
     * The balance, reciprocal and rate managers are built eagerly when the plugin is constructed,
     * because unlike the view-based helpers they need no view or model to exist first.
     */
    private final VoucherEditAccountBalanceManager accountBalanceManager = new VoucherEditAccountBalanceManager();
    private final VoucherEditReciprocalManager reciprocalManager = new VoucherEditReciprocalManager();
    VoucherEditRightTabManager voucherEditRightTabManager;
    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();
    /**
     * Permitted accounting org ids for creating vouchers; it is loaded on the first
     * afterCreateNewData and reused by later new-data events on the same plugin instance.
     */
    private Set<Long> orgPkSet = null;
    private boolean accVerUpdateView = false;
    /**
     * Maps org id to a map of book type id to account book; filled lazily by getBookType, so each
     * org's books are queried at most once per plugin instance.
     */
    private final Map<Long, Map<Long, DynamicObject>> bookMap = new HashMap<>();

    private static final String IS_COPY = "iscopy";

    private static final String COMPAREVCH = "comparevch";

    private static final String BALLAB = "ballab";
    private static final String CURLAB = "curlab";
    private static final String ENDBAL = "endbal";
    private static final String CURBAL = "curbal";

    private static final String ISRECIPROCAL = "isReciprocal_cache";
    private static final String MODEL_INIT_LOADSPLITPAGE = "MODEL_INIT_LOADSPLITPAGE";
    private static final String[] ENTRYFIELD = new String[]{"edescription", "account",
            "assgrp", "expiredate", "maincfitem", "maincfassgrp",
            "suppcfitem", "quantity", "measureunit", "price", "currency",
            "localrate", "oriamount", "debitori", "creditori",
            "debitlocal", "creditlocal"};

    private static final String BALKEY = "local-bal-key";

    /**
     * Created on first use because it needs getView, getModel and getPageCache, so it must not be
     * called before the plugin is bound to its view; the value getter, cache manager and formatter
     * are all reached through this single instance.
     */
    private VoucherEditView getVoucherEditView() {
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
        }
        return voucherEditView;
    }

    private AspectPluginProxy getAspectPluginProxy() {
        if (null == aspectPluginProxy) {
            aspectPluginProxy = new AspectPluginProxy();
        }
        return aspectPluginProxy;
    }

    VoucherEditValueGetter getValueGetter() {
        return getVoucherEditView().getValueGetter();
    }

    private VoucherEditCacheManager getCacheManager() {
        return getVoucherEditView().getCacheManager();
    }

    private VoucherEditAccountBalanceManager getAccountBalanceManager() {
        return accountBalanceManager;
    }

    private UserFormatter getUserFormatter() {
        return getVoucherEditView().getUserFormatter();
    }

    private VoucherEditReciprocalManager getReciprocalManager() {
        return reciprocalManager;
    }

    /**
     * Lazily built around the shared VoucherEditView, so the right tab works on the same view,
     * model and page cache as the other helpers.
     */
    private VoucherEditRightTabManager getVoucherEditRightTabManager() {
        if (voucherEditRightTabManager == null) {
            voucherEditRightTabManager = new VoucherEditRightTabManager(getVoucherEditView());
        }
        return voucherEditRightTabManager;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(Boolean.TRUE);
    }

    /**
     * Blocks removal only when the voucher is posted and its period id is lower than the book's
     * current period id, e.g. period 101 while the book is at 103; an unposted voucher in any
     * period is always allowed through.
     */
    @Override
    public void remove(UploadEvent evt) {
        IDataModel model = getModel();
        boolean isPost = (Boolean) model.getValue("ispost");
        long orgId = (Long) ((DynamicObject) model.getValue("org")).get("id");
        long bookTypeId = (Long) ((DynamicObject) model.getValue("booktype")).get("id");
        AccountBookInfo curperiod = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        long curPer = curperiod.getCurPeriodId();
        DynamicObject period = (DynamicObject) model.getValue("period");
        long per = period.getLong("id");
        if (isPost) {
            if (per < curPer) {
                // Cancelling alone would leave the panel showing the file as gone, so the panel is
                // refreshed before the tip is shown.
                evt.setCancel(true);
                getView().updateView("attachmentpanel");
                getView().showTipNotification(ResManager.loadKDString("该凭证已结账，不允许删除附件。", "VoucherEdit_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
        }
        // Subtracts the number of removed files from the model count, e.g. 3 attachments minus 1
        // removed url gives 2.
        int length = evt.getUrls().length;
        int atts = (Integer) model.getValue("attachment");
        int newAtts = atts - length;
        model.setValue("attachment", newAtts);
        // Only the first url is checked for a temp-file path; the count is written straight to
        // t_gl_voucher so the saved voucher matches the panel without a save, and this happens
        // only when the voucher already has an id.
        long pkValue = (Long) model.getValue("id");
        String url = (String) ((Map) evt.getUrls()[0]).get("url");
        if(pkValue!=0L&&!url.contains("tempfile")){
            DB.execute(DBRoute.of("gl"), "update t_gl_voucher set fattachments = ?, fmodifytime = now() where fid = ? ", new Object[]{newAtts, pkValue});
        }
    }

    /**
     * Adds the uploaded file count to the model, e.g. 2 plus 3 urls gives 5; unlike remove, this
     * does not write to the table.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        int length = evt.getUrls().length;
        int atts = (Integer) getModel().getValue("attachment");
        getModel().setValue("attachment", atts + length);
    }

    /**
     * Binds this plugin as the data-bind listener of the entries grid and sets up the anti-post
     * button; per-request logging runs only when the bill parameter enables it.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
        entryGrid.addDataBindListener(this);
        UnSupportAntiPostUtil.initializeAntiPost(this.getPageCache(),this.getView(),"bar_antipost", AntiPostInfo.getAntiPostInfo(),false);
        if (GLBillParamEnum.VOUCHER_EDIT_REQUEST_LOG_ENABLE.getBooleanValue()) {
            getService(VoucherEditUserRequestLogger.class).logRequest();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getControl("progressbarap");
        bar.addProgressListener(this);
        addItemClickListeners(new String[]{"tbsave", "linkedquery", "entriestoolbar", COMPAREVCH});
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entries");
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);
        entryGrid.addHyperClickListener(this);
        addClickListeners(new String[]{"creatorheart", "edescription", "auditorheart", "cashierheart", "posterheart", "attachmentpanel",
                "businessnum", "dealattach", "debitlocal", "creditlocal", ENDBAL, CURBAL, IGNORE, HIDE});
        AttachmentPanel panel = getControl("attachmentpanel");
        panel.addUploadListener(this);
        Tab tab = this.getView().getControl("itemtabap");
        tab.addTabSelectListener(this);
        BasedataEdit orgEdit = (BasedataEdit) this.getView().getControl("org");
        // Appends the accounting-org permission filter for new vouchers, creating the filter list
        // first when the picker has none, so the list is never replaced.
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            if (filters == null) {
                filters = new ArrayList<>(1);
                param.getListFilterParameter().setQFilters(filters);
            }
            filters.add(AccSysUtil.getAccountingOrgFilter("gl_voucher", false, PermissonType.NEW));

        });
        BasedataEdit curEdit = getControl("currency");
        // Narrows currencies only for accounts whose acctcurrency is "descurrency": the allowed
        // set is the account's currency entries plus the voucher's local currency; other accounts,
        // or rows with no account, leave the list unfiltered.
        curEdit.addBeforeF7SelectListener(evt -> {
            IDataModel m = getModel();
            DynamicObject accoutDyn = (DynamicObject) m.getValue("account", evt.getRow());
            if (accoutDyn != null) {
                List<Long> ids = new ArrayList<>();
                if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                    long locCur = ((DynamicObject) m.getValue("localcur")).getLong("id");
                    DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                    for (DynamicObject dyn : coll) {
                        Long acctCur = dyn.getLong("currency_id");
                        ids.add(acctCur);
                    }
                    ids.add(locCur);
                    QFilter filter = new QFilter("id", "in", ids);
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            }
        });

        BasedataEdit unitEdit = getControl("measureunit");
        // Restricts units to the account's measure unit group; a group id of 0 sets a null filter,
        // which clears any filter set by an earlier selection.
        unitEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject accoutDyn = (DynamicObject) this.getModel().getValue("account", evt.getRow());
            if (accoutDyn != null) {
                long groupId = accoutDyn.getLong("measureunitgroup_id");
                QFilter filter = null;
                if (groupId != 0) {
                    filter = new QFilter("group.id", "=", groupId);
                }
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        });


        BasedataEdit periodEdit = getControl("period");
        // Reads a comma-separated id list from the page cache key "ids", e.g. "101,102" becomes id
        // in [101, 102]; when the key is absent the period list is not narrowed.
        periodEdit.addBeforeF7SelectListener(evt -> {
            String ids = (String) getPageCache().get("ids");
            if (ids != null) {
                QFilter fid = new QFilter("id", "in", Arrays.stream(ids.split(",")).map(Long::valueOf).collect(Collectors.toList()));
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
            }
        });

        BasedataEdit booktype = getControl("booktype");
        // Offers only book types that have an enabled, business-unit account book for the chosen
        // org; the book rows supply the bookstype ids for the in-filter, and no filter is set when
        // org is empty.
        booktype.addBeforeF7SelectListener(evt -> {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null) {
                QFilter f2 = new QFilter("org", "=", org.get("id")).and(new QFilter("enable", "=", "1")).and(new QFilter("isbizunit", "=", "1"));
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype", new QFilter[]{f2});
                List<Long> list = new ArrayList<>();
                for (DynamicObject book : books) {
                    list.add(book.getLong("bookstype"));
                }
                QFilter fid = new QFilter("id", "in", list);
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
            }

        });

        BasedataEdit maincf = (BasedataEdit) this.getView().getControl("maincf");
        // Adds the main cash-flow item filters for the item version that applies to the voucher's
        // current period.
        maincf.addBeforeF7SelectListener(evt -> {
            QFilterBuilder qFilterBuilder = CashFlowItemHelper.buildSpeceficVersionFilter(CashFlowItemType.MAIN, getValueGetter().getPeriodId());
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.getListFilterParameter().getQFilters().addAll(qFilterBuilder.getFilters());
        });

        BasedataEdit suppcf = (BasedataEdit) this.getView().getControl("suppcf");
        // Limits supplementary cash-flow items to leaf items whose isprefit flag is false.
        suppcf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false));
            filters.add(filter);
        });

        // Account picker filtering and per-row grid data handling are delegated to
        // VoucherEditFilterService, which works on the shared VoucherEditView.
        VoucherEditFilterService.registerBeforeF7Listener(getVoucherEditView(), "account");
        VoucherEditFilterService.registerEntryGridSetRowDataListener(getVoucherEditView());
        FlexEdit flexEdit = (FlexEdit) this.getView().getControl("assgrp");
        flexEdit.addFlexControlMetaPreRenderListener(this);
    }

    /**
     * For a reversal voucher, disables every assgrp flex item that has a value on the current
     * entry row; each value key k becomes the item key "$$assgrp__k", e.g. "customer" gives
     * "$$assgrp__customer".
     */
    @Override
    public void flexControlMetaPreRender(FlexControlMetaPreRenderEvent e) {
        String fieldKey = ((FlexEdit) e.getSource()).getFieldKey();
        if ("assgrp".equalsIgnoreCase(fieldKey) && getValueGetter().isReverse()) {
            Map<String, Object> flexValueMap = getValueGetter().getAssgrpValue(getValueGetter().getEntriesCurrentRowIndex());
            List<String> flexItemKeys = flexValueMap.keySet().stream().map(x -> String.format("$$assgrp__%1$s", x)).collect(Collectors.toList());
            e.setEnable(false, flexItemKeys);
        }
    }

    /**
     * Resets the progress bar to zero and starts it; its progress events come back to this plugin
     * through the listener added in registerListener.
     */
    private void setProgressBar() {
        ProgressBar bar = getControl("progressbarap");
        bar.setPercent(0);
        bar.start();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel m = getModel();
        // Imported vouchers get their values from the import handlers, so none of the defaults
        // below are applied to them.
        if (((BillModel) m).isFromImport()) { //导入数据时直接跳过
            return;
        }
        // Control state is reset and the page cache cleared before anything new is cached, so
        // state left from a previous voucher cannot leak into this one.
        getService(VoucherEditControlStatusManager.class).resetToDefault();
        getView().setVisible(false, new String[]{"reqtab"});
        getView().setEnable(Boolean.TRUE, new String[]{"copyline"});
        clearPageCache();
        this.updateCheckBars((String) m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
        // Set after clearPageCache so that the flag is not wiped by the clear.
        getPageCache().put("initbook", "true");
        // The org id is read before defaults are filled and before any permission check, so it
        // reflects the org the model started with.
        long orgId = (Long) m.getValue("org_id");
        getView().setEnable(Boolean.TRUE, new String[]{"booktype"});
        fillDefaultValue(m);
        // Loaded once per plugin instance; the org field is corrected below only if the starting
        // org is not in this set.
        if (this.orgPkSet == null) {
            this.orgPkSet = AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(), false, PermissonType.NEW);
        }
        IFormView view = this.getView();
        // With no permitted org the whole voucher panel is disabled, and creator, submitter and
        // book initialisation are skipped.
        if (this.orgPkSet.isEmpty()) {
            view.setEnable(Boolean.FALSE, new String[]{"vpanel"});
            view.showTipNotification(ResManager.loadKDString("不存在已建立账簿的核算组织，请先建立账簿信息。", "VoucherEdit_1", "fi-gl-formplugin", new Object[0]));
        } else {
            // The configured default org is preferred; otherwise the first id the set yields is
            // used, which depends on the set's iteration order.
            if (!this.orgPkSet.contains(orgId)) {
                long defaultOrgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), false, PermissonType.NEW);
                if (this.orgPkSet.contains(defaultOrgId)) {
                    m.setValue("org", defaultOrgId);
                } else {
                    m.setValue("org", this.orgPkSet.iterator().next());
                }
            }
            this.visibleAndWidth(false, 2, "oriamount", "localrate", "currency",
                    "measureunit", "price", "quantity", "expiredate", "businessnum", "ratetype");
            DynamicObject org = (DynamicObject) m.getValue("org");
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算组织为空。", "VoucherEdit_2", "fi-gl-formplugin", new Object[0]));
            } else {
                // The book type comes from the form's custom parameters and may be null when the
                // caller passed none.
                Long bookTypeId = (Long) map.get("booktype");
                this.initBook(org, bookTypeId);
            }
            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                getView().setVisible(false, "relationtab");

            }
            getView().setVisible(false, "viewinvoice");
            getView().setEnable(Boolean.TRUE, "advconap");
            // Creator and submitter are both set to the current user, and only on the path where a
            // permitted org exists.
            this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
            this.getModel().setValue("submitter", RequestContext.get().getCurrUserId());
        }
    }


    /**
     * Returns an empty map for a null org. Otherwise it loads the org's account books for every
     * book type of that org, sorted by bookstype.accounttype, and keys them by bookstype_id in a
     * LinkedHashMap that keeps this sort order. The result is cached in bookMap, so later calls
     * for the same org return the same map without querying again.
     */
    private Map<Long, DynamicObject> getBookType(DynamicObject org) {
        if (null == org) {
            return Collections.emptyMap();
        }
        long orgId = org.getLong("id");
        Map<Long, DynamicObject> bookTypeMap = bookMap.get(orgId);
        if (bookTypeMap == null) {
            List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
            QFilter f2 = new QFilter("org", "=", orgId);
            QFilter bookType = new QFilter("bookstype", "in", bookTypeIds);
            DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook", "id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype", new QFilter[]{f2, bookType},"bookstype.accounttype");
            bookTypeMap = new LinkedHashMap<>(books.length);
            for (DynamicObject dyn : books) {
                bookTypeMap.put(dyn.getLong("bookstype_id"), dyn);
            }
            bookMap.put(orgId, bookTypeMap);
        }
        return bookTypeMap;
    }

    /**
     * Each import phase builds its own VoucherImportHandler, so this plugin keeps no import state
     * from one phase to the next.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
        voucherImportHandler.initImportData(e.getSourceDataList());
    }

    /**
     * The framework's importable check is turned off and the handler's own checks are used
     * instead; any errors are joined with newlines and thrown as one KDBizException, which rejects
     * the data.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        e.setCheckImportable(Boolean.FALSE);
        VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
        List<String> errorMsgList = voucherImportHandler.beforeImportData(e);
        if(!errorMsgList.isEmpty()){
            throw new KDBizException(String.join("\n",errorMsgList.toArray(new String[0])));
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
        voucherImportHandler.afterImportData(e, getModel());
    }

    /**
     * Fills only blank source fields, so values already present, such as those carried in by the
     * caller, are kept; the defaults mark the voucher as sourced from gl_voucher with type "0" and
     * a fixed source-system id.
     */
    private void fillDefaultValue(IDataModel m) {
        if (StringUtils.isBlank((Object) m.getValue("sourcetype"))) {
            m.setValue("sourcetype", "0");
        }

        if (StringUtils.isBlank((Object) m.getValue("sourcebilltype"))) {
            m.setValue("sourcebilltype", "gl_voucher");
        }

        if (StringUtils.isBlank((Object) m.getValue("sourcesys"))) {
            m.setValue("sourcesys", "83bfebc8000017ac");
        }

    }

}
