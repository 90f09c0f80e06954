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

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.ImmutableList;
import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.FillPredictor;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.form.flex.event.FlexControlMetaPreRenderEvent;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.printop.PrintPreview;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.helper.VoucherCashFlowPresetFilterHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.ReverseRelationUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.BatchReplacerFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.voucher.mc.IMulLocalEntryService;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherCarryConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.business.vo.voucher.mc.MCVoucherModel;
import kd.fi.gl.business.vo.voucher.wrap.DataModelEntryWrap;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.business.vo.voucher.wrap.DynamicVoucherWrap;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.TemplateVoucherExtFieldMapper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.constant.voucher.RecordType;
import kd.fi.gl.enums.AccountingType;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateIgnoreService;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateService;
import kd.fi.gl.formplugin.voucher.filter.VoucherEditFilterService;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportHandler;
import kd.fi.gl.formplugin.voucher.service.MechanismVFormControlService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditBizDateService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditJournalService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditNavigationEntryService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditShowBalanceService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditUserRequestLogger;
import kd.fi.gl.formplugin.voucher.template.EntriesBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;
import kd.fi.gl.formplugin.voucher.valuechange.AspectPluginProxy;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.QuantityAmountCalculator;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;
import kd.fi.gl.util.voucher.UnSupportAntiPostUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.voucher.antipost.AntiPostInfo;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.operate.VoucherElecreceiptView;
import kd.fi.gl.voucher.operate.VoucherImageView;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * Implements the listener interfaces itself so that registerListener and initialize can pass this
 * one instance to the progress bar, entry grid, attachment panel, tab and flex field.
 */
@SuppressWarnings("unchecked")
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

/*
 * Drives the general-ledger voucher edit form, setting field visibility, enablement, locks and
 * cached markers as the voucher is loaded, copied and bound to its entry grid. afterLoadData runs
 * first: it clears the page cache, checks that the book and period exist, then sets up period,
 * rates, amounts, check bars and reciprocal locks. afterBindData follows and applies form-wide
 * state. entryGridBindData repeats the row-level rules for each batch of bound rows. Voucher
 * status letters drive most rules: A is saved, B is submitted, C is audited and D is cancelled. A
 * firstLoad marker in the page cache links loading to binding.
 */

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

/*
 * Edit-form plugin for a general-ledger voucher. When the form opens it picks a default book for
 * the organization, then fills the fields that follow from that book: period, local currency and
 * voucher type. It also works out the booked date, business date and period, and sets a minimum
 * booked date. On the entry grid, a single click refreshes the cash-flow panel and the
 * account-total labels, and a double click swaps a row's debit and credit amounts. State is shared
 * through the page cache under "local-bal-key", "book_curperiod" and "isShow". The setup order is
 * initBook, then setBook, then setBookRef, then initPeriodAndCurRef.
 */
/**
 * 凭证卡片单据插件
 * 账簿：当账簿为空时，默认取当前组织下第一个可用账簿
 * 币别：账簿选择后，按账簿带出币别默认为本位币
 *
 */

    /**
     * Locks the entries of profit-and-loss accounts, including the common assist fields,
     * when the source type is "1".
     */
    void afterBindEndingProcessVch(String sourceType, IFormView v, Iterator<DynamicObject> entryItr) {
        // The filter matches account types whose accounttype is "4". Only the ids (the key set) of
        // the loaded types are kept, and each entry's account.accounttype.id is checked against
        // them.
        QFilter typeF = new QFilter("accounttype", "=", "4");
        Set<Object> profitLossSet = BusinessDataServiceHelper.loadFromCache("bd_accounttype", new QFilter[]{typeF})
                .keySet();
        // These are the common assist field keys for the current org and book type. They are
        // locked together with the standard entry props, so the assist columns of a matching row
        // become read-only too.
        List<String> comAssistKeys = ComAssistTable.load(getValueGetter().getOrgId(), getValueGetter().getBookTypeId())
                .getAllCommonAssistKeys();
        // Only source type "1" locks any rows. The account-type query and assist-key load above
        // still run for every other value, and the iterator is then left unread.
        if ("1".equals(sourceType)) {
            while (entryItr.hasNext()) {
                DynamicObject entryDyo = entryItr.next();
                if (profitLossSet.contains(entryDyo.get("account.accounttype.id"))) {
                    int seq = entryDyo.getInt("seq");
                    // The entry seq starts at 1 while view row indexes start at 0, so an entry
                    // with seq 3 is disabled at row 2.
                    v.setEnable(false, seq - 1, Voucher.ENTRY_PROPS.toArray(new String[0]));
                    v.setEnable(false, seq - 1, comAssistKeys.toArray(new String[0]));
                }
            }
        }
    }

    // 设置默认账簿
    private boolean setBook(DynamicObject org, Long bookstypeId) {
        IDataModel m = getModel();
        Map<Long, DynamicObject> bookTypeMap = this.getBookType(org);
        IFormView view = getView();

        // With no books, the org name is shown (an empty name when org is null), the voucher panel
        // is disabled and booktype is hidden. Returning false makes initBook stop before any
        // book-dependent default is set.
        if (bookTypeMap.size() == 0) {//查询不到账簿.
            String name = org == null ? "" : org.getString("name");
            view.showTipNotification(String.format(
                    ResManager.loadKDString("%s没有可用的账簿数据，请先建账簿。", "VoucherEdit_21", "fi-gl-formplugin", new Object[0]),
                    name));
            view.setEnable(false, new String[]{"vpanel"});
            // 没有可用账簿时隐藏账簿类型字段
            view.setVisible(false, new String[]{"booktype"});
            return false;

        }

        //冲销凭证不重设账簿
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // A reversing voucher keeps the book it came with. The method still returns true, so
        // setBookRef runs and may move its period forward.
        Object reverse = map.get("voucheragainst");
        if (reverse != null) {
            return true;
        }


        // The requested book type wins only if the org actually has a book of that type. Otherwise
        // the first value in the map's iteration order is used.
        if (null != bookstypeId && bookTypeMap.get(bookstypeId) != null) {
            m.setValue("book", bookTypeMap.get(bookstypeId).getPkValue());
            m.setValue("booktype", bookstypeId);

        } else {
            DynamicObject book = bookTypeMap.values().iterator().next();
            m.setValue("book", book.getPkValue());
            // The booktype is taken from the chosen book's bookstype_id, so book and booktype
            // always agree.
            m.setValue("booktype", book.getLong("bookstype_id"));
        }

        return true;
    }

    /**
     * 设置默认账簿，并带出账簿相关信息
     */
    private void initBook(DynamicObject org, Long bookstypeId) {
        // setBook returning false means there is no usable book, so nothing further is
        // initialized.
        if (!this.setBook(org, bookstypeId)) {
            return;
        }
        setBookRef();

        initPeriodAndCurRef();
    }


    private void setBookRef() {
        IDataModel m = getModel();
        DynamicObject book = (DynamicObject) m.getValue("book");
        // Without a current period, a tip naming the book type is shown and the panel is disabled.
        // Period, local currency and voucher type are then all left unset.
        DynamicObject curperiod = book.getDynamicObject("curperiod");// 当前期
        if (curperiod == null) {
            DynamicObject bt = (DynamicObject) m.getValue("booktype");
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s未设置当前期间。", "VoucherEdit_22", "fi-gl-formplugin", new Object[0]),
                    bt.getString("name")));
            getView().setEnable(false, new String[]{"vpanel"});
            return;
        }

        //冲销凭证的期间早于当前期间时，设置为当前期间
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object reverse = map.get("voucheragainst");
        if (reverse != null) {
            // Periods are compared by id, not by date. A reversing voucher whose period id is
            // lower than the current period id is moved to the current period. Its local currency
            // and voucher type are not touched in this branch.
            long voucherPeriod = ((DynamicObject) getModel().getValue("period")).getLong("id");
            if (voucherPeriod < curperiod.getLong("id"))
                m.setValue("period", curperiod.getLong("id"));

        } else {
            //设置默认期间
            m.setValue("period", curperiod.getLong("id"));
            // 默认币别
            Long locCurId = book.getLong("basecurrency.id");// 本位币
            m.setValue("localcur", locCurId);

            // 默认凭证字，
            DynamicObject vt = book.getDynamicObject("defaultvouchertype");

            if (vt != null) {
                // The default voucher type is reloaded from cache to read its current enable flag.
                // A disabled type leaves vouchertype unchanged.
                boolean isEnable = BusinessDataServiceHelper
                        .loadSingleFromCache(vt.getPkValue(), vt.getDataEntityType().getName(),
                                "enable")
                        .getBoolean("enable");
                if (isEnable) {
                    m.setValue("vouchertype", vt.getLong("id"));
                }
            }
        }
    }

    // 设置记账日期、业务日期和期间，并缓存期间信息
    private void initPeriod(boolean isLoad) {
        DynamicObject book = getValueGetter().getBook();
        DynamicObject curPeriodDynObj = book.getDynamicObject("curperiod");
        // The book may carry the current period without its begin and end dates. In that case the
        // period is reloaded from cache with just those two fields.
        DataEntityPropertyCollection properties = curPeriodDynObj.getDataEntityType().getProperties();
        // 当前期间未带出起止日期时重新加载
        if (!properties.containsKey("begindate") || !properties.containsKey("enddate")) {
            curPeriodDynObj = BusinessDataServiceHelper.loadSingleFromCache(curPeriodDynObj.get("id"), "bd_period",
                    String.join(",", "begindate", "enddate"));
        }
        DynamicObject periodTypeDynObj = book.getDynamicObject("periodtype");
        long periodTypeId = periodTypeDynObj.getLong("id");
        Date curPeriodBegin = curPeriodDynObj.getDate("begindate");
        Date curPeriodEnd = curPeriodDynObj.getDate("enddate");
        Date bookDateFromEdit = getValueGetter().getBookDate();
        Date bookDate = null;
        // With isLoad true, the date and period calculation is skipped and bookDate stays null.
        // Only the minimum date, the view refresh and the period caching below run.
        if (!isLoad) {
            boolean isUseSysTime = (Boolean) getVoucherEditView().getArgValue(ArgKey.isusesystime);
            // 复制凭证时按原记账日期与当前期间的关系确定记账日期
            if (isCopy()) {
                // Example with a current period from 1 to 31 Jan. A copied date of 15 Dec becomes
                // the start of today when system time is used, otherwise 31 Jan. A date of 10 Feb
                // is kept. A date of 20 Jan becomes the start of today or stays 20 Jan.
                if (bookDateFromEdit.before(curPeriodBegin)) {
                    bookDate = isUseSysTime ? DateUtil.makeDateOnDayStrart(new Date()) : curPeriodEnd;
                } else if (bookDateFromEdit.after(curPeriodEnd)) {
                    bookDate = bookDateFromEdit;
                } else if (isDateInRange(bookDateFromEdit, curPeriodBegin, curPeriodEnd)) {
                    bookDate = isUseSysTime ? DateUtil.makeDateOnDayStrart(new Date()) : bookDateFromEdit;
                }
            }
            // This covers a new voucher, or a copy that matched no branch. The system time is used
            // if the option is on and the date is accountable, or if it falls in the current
            // period. Otherwise the end of the current period is used.
            if (bookDate == null) {
                Date systemTime = getSystemTime();
                if (isUseSysTime && checkDateAccountable(systemTime)) {
                    bookDate = systemTime;
                } else if (isDateInRange(systemTime, curPeriodBegin, curPeriodEnd)) {
                    bookDate = systemTime;
                } else {
                    bookDate = curPeriodEnd;
                }
            }
            // 优先使用界面上的期间，其次当前期间，最后按记账日期查找期间
            long periodId = 0L;
            DynamicObject periodDynObjOnEdit = getValueGetter().getPeriodDynObj();
            if (null != periodDynObjOnEdit) {
                Date begin = periodDynObjOnEdit.getDate("begindate");
                Date end = periodDynObjOnEdit.getDate("enddate");
                if (isDateInRange(bookDate, begin, end)) {
                    periodId = periodDynObjOnEdit.getLong("id");
                }
            }
            if (periodId == 0L) {
                if (isDateInRange(bookDate, curPeriodBegin, curPeriodEnd)) {
                    periodId = curPeriodDynObj.getLong("id");
                } else {
                    DynamicObject period = GLUtil.getPeriodByDate(bookDate, periodTypeId);
                    if (period == null) {
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("期间类型“%s”不存在记账日期所对应的会计期间，请先维护期间基础资料。",
                                        "VoucherEdit_44", "fi-gl-formplugin", new Object[0]),
                                periodTypeDynObj.getString("name")));
                        getView().setEnable(false, new String[]{"vpanel"});
                        return;
                    }
                    periodId = period.getLong("id");
                }
            }
            VoucherEditCashFlowStatusManager statusManager = getService(VoucherEditCashFlowStatusManager.class);
            // For a copy, cash flow is cleared only when the original and the new booked dates
            // differ in cash-flow local-set status.
            if (isCopy() && statusManager.isLocalSet(bookDateFromEdit) != statusManager.isLocalSet(bookDate)) {
                clearCashflow(false);
            }
            // The three values are written while property-change triggering is switched off, and
            // triggering is switched back on straight after.
            getVoucherEditView().triggerPropertyChanged(false);
            getModel().setValue("bizdate", bookDate);
            getModel().setValue("bookeddate", bookDate);
            getModel().setValue("period", periodId);
            getVoucherEditView().triggerPropertyChanged(true);
            clearCFOriIfUnEnable();
        }
        // 记账日期不能早于账簿启用期间
        DynamicObject startPeriod = book.getDynamicObject("startperiod");
        // The start period is reloaded when it lacks begindate. Its begin date becomes the
        // earliest date the booked-date control accepts.
        if (!startPeriod.getDataEntityType().getProperties().containsKey("begindate")) {
            startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPeriod.get("id"), "bd_period", "begindate");
        }
        Date startDate = startPeriod.getDate("begindate");
        DateEdit dateControl = (DateEdit) getView().getControl("bookeddate");
        dateControl.setMinDate(startDate);
        getView().updateView("bizdate");
        getView().updateView("bookeddate");
        getView().updateView("period");
        // Exchange rates are refreshed only for copies, and only after a new bookDate has been
        // computed. The true flag is for a differing business date and the false flag for a
        // differing booked date.
        if (isCopy() && bookDate != null) {
            Date bizDateFromEdit = getValueGetter().getBizDate();
            if (bookDate.compareTo(bizDateFromEdit) != 0) {
                dateChangedUpdateRate(true);
            }
            if (bookDate.compareTo(bookDateFromEdit) != 0) {
                dateChangedUpdateRate(false);
            }
        }
        // This fetches the periods of the book's period type that contain the booked date. The
        // flag passed with them is true only when the period on the form is the current period and
        // is an adjustment period.
        DynamicObjectCollection periodCollection = GLUtil.getPeriodByDate(getValueGetter().getBookDate(),
                String.join(",", "id", "name"), periodTypeId);
        DynamicObject periodOnEdit = getValueGetter().getPeriodDynObj();
        cachePeriodId(periodCollection,
                curPeriodDynObj.getLong("id") == periodOnEdit.getLong("id") && periodOnEdit.getBoolean("isadjustperiod"),
                periodOnEdit.getLong("id"));
        String curPeriodIdStr = curPeriodDynObj.getString("id");
        // An empty current period id is reported as a tip, and "book_curperiod" is then not
        // written.
        if (curPeriodIdStr.isEmpty()) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s账簿对应当前期间异常，获取为空！", "VoucherEdit_24", "fi-gl-formplugin",
                            new Object[0]),
                    book.getString("name")));
            return;
        }
        getPageCache().put("book_curperiod", curPeriodIdStr);
    }


    private void visibleAndWidth(boolean value, int configIndex, String... keys) {
        VoucherEditVisibleHelper.setVisibleAndWidth(getView(), configIndex, value, keys);
    }


    @Override
    public void beforeBindData(EventObject e) {
        // The base plugin prepares first. The "isShow" cache flag is reset to "false" on every
        // bind, before the flex area is hidden.
        super.beforeBindData(e);
        initUserInfo();
        // 设置凭证字号标题
        BasedataEdit vouType = (BasedataEdit) getView().getControl("vouchertype");
        vouType.setCaption(new LocaleString(ResManager.loadKDString("凭证字号", "VoucherEdit_25",
                "fi-gl-formplugin", new Object[0])));
        this.getPageCache().put("isShow", "false");
        hideFlex();

    }

    /*
     * 分录行是否不在当前分录页面上
     */
    private boolean isOutOfPage(int rowIndex) {
        EntryInfo entryPageInfo = getModel().getEntryPageInfo("entries");
        // A row counts as off-page when the grid's current page does not contain it or its index
        // is at or past the entry count. entryRowClick ignores such clicks.
        return !entryPageInfo.inCurrentPage(rowIndex) || (rowIndex >= getValueGetter().getEntryCount());
    }

    /**
     * 分录行点击事件，单击分录行，更新界面信息
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        Control ce = (Control) evt.getSource();
        String entryname = ce.getKey();// 获取当前分录实体

        if ("entries".endsWith(entryname)) {
            if (isOutOfPage(evt.getRow())) {
                return;
            }
            // The cash-flow initialization and panel update can change the model. If the voucher
            // was not dirty before the click, the dirty flag is reset so that a plain click does
            // not mark it changed.
            boolean old = model.getDataChanged();
            getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal();
            getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(evt.getRow());
            if (!old) {
                model.setDataChanged(false);
            }


            String status = (String) model.getValue("billstatus");
            // Field auto-fill runs only while billstatus is "A" or "B".
            if ("A".equals(status) || "B".equals(status)) {
                fieldAutoFill(evt.getRow());
            }


            VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(evt, getView(), (Long) model.getValue(GLField.id_("org")), status);

            if (evt.getRow() != -1) {
                // The side is "credit" when creditlocal is nonzero. For example, a row with
                // creditlocal 0 and debitlocal 50 uses "debit".
                String baldc = ((BigDecimal) model.getValue("creditlocal", evt.getRow())).compareTo(BigDecimal.ZERO) == 0 ? "debit" : "credit";// 正常余额方向
                setBalance(evt.getRow(), baldc);
            }
            // The balance and ending-balance labels are cleared on every row click; only the
            // current-account total is filled here.
            setLabelText("ballab", "");
            setLabelText("endbal", "");
            getService(MechanismVFormControlService.class).setEnableOnEntryRowClick(evt);

            getService(VoucherEditShowBalanceService.class).tryShowBalance();
        }

    }

    // 当前科目合计标签文本
    private String getCurTabText(String baldc) {
        return baldc.equals("credit") ? ResManager.loadKDString("当前科目贷方合计：", "VoucherEdit_26",
                "fi-gl-formplugin",
                new Object[0])
                : ResManager.loadKDString("当前科目借方合计：", "VoucherEdit_27",
                "fi-gl-formplugin",
                new Object[0]);
    }

    private void setBalance(int index, String baldc) {
        IPageCache pc = getPageCache();
        IDataModel model = getModel();
        // "local-bal-key" holds a JSON map of account totals with keys like "number:debit" and
        // "number:credit". In this class it is written only when it is absent, so later clicks
        // reuse the first snapshot.
        String balcache = pc.get("local-bal-key");
        // 当前记录的科目：
        DynamicObject acct = (DynamicObject) model.getValue("account", index);
        // A row without an account clears both current-total labels.
        if (null == acct) {
            setLabelText("curlab", "");
            setLabelText("curbal", "");
            return;
        }
        String tab = getCurTabText(baldc);
        setLabelText("curlab", tab);
        String accNum = acct.getString("number");

        // 获取本位币对象及精度
        DynamicObject loccur = (DynamicObject) model.getValue("localcur");
        // The total is formatted with the local currency's amount precision.
        int amtprecision = loccur.getInt("amtprecision");
        // 如果pagecache没有合计缓存，先缓存合计，再将当前科目的合计显示出来；
        // 如果有缓存，就直接将当前科目的合计显示在余额区域；

        if (null == balcache) {
            Map<String, String> map = getVoucherEditView().getVoucherEditSummry().getAccountSum();
            pc.put("local-bal-key", SerializationUtils.toJsonString(map));
            // A missing key for the account and side shows as zero.
            BigDecimal bal = map.get(accNum + ":" + baldc) == null ? BigDecimal.ZERO
                    : new BigDecimal((map.get(accNum + ":" + baldc)));
            setLabelText("curbal", getUserFormatter().formatAmount(bal, amtprecision));
        } else {
            // After the JSON round trip the values come back as Object, so each one is turned into
            // a BigDecimal through toString.
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(balcache, Map.class);
            BigDecimal bal = map.get(accNum + ":" + baldc) == null ? BigDecimal.ZERO
                    : new BigDecimal((map.get(accNum + ":" + baldc)).toString());
            setLabelText("curbal", getUserFormatter().formatAmount(bal, amtprecision));
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        String status = (String) getModel().getValue("billstatus");


        // A disabled debit or credit amount on this row blocks the swap, whatever the bill status.
        boolean amountFieldDisable = !controlStateRecoder.getEntryState("debitlocal", e.getRow()) || !controlStateRecoder.getEntryState("creditlocal", e.getRow());
        if (amountFieldDisable) {
            return;
        }
        // 只有单据状态为A或B时双击生效
        if (status.equals("A") || status.equals("B")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
            String nameField = entryGrid.getEntryState().getFocusField();
            // The focused column decides the direction of the swap. A double click on any other
            // column does nothing.
            switch (nameField) {
                case "debitlocal":
                    exchangeAmt("debitlocal", "creditlocal", e.getRow());
                    break;
                case "creditlocal":
                    exchangeAmt("creditlocal", "debitlocal", e.getRow());
                    break;
            }

        }
    }

    private void exchangeAmt(String source, String tar, int row) {
        // Rows flagged by the right-tab notice check, or rows that already have a reciprocal
        // write-off record, are never swapped.
        if (getVoucherEditRightTabManager().getEntryRowNoticeCheckStatus(row)) {

            return;
        }

        if (ReciprocalUtils.existsWriteOffRecord(getModel(), row)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
        BigDecimal s = (BigDecimal) entryGrid.getModel().getValue(source, row);
        BigDecimal t = (BigDecimal) entryGrid.getModel().getValue(tar, row);
        // The swap happens only when the clicked side is empty or zero and the other side is
        // nonzero. For example, debit 0 and credit 100, double-clicked on debit, become debit 100
        // and credit 0. If both sides are zero or both are nonzero, nothing changes.
        if ((s == null || s.signum() == 0) && !(t == null || t.signum() == 0)) {
            // The two local amounts and oriamount of this row are marked as ignored in
            // BackCalculateIgnoreService before the two values are written.
            BackCalculateIgnoreService.setIgnore(row, "debitlocal");
            BackCalculateIgnoreService.setIgnore(row, "creditlocal");
            BackCalculateIgnoreService.setIgnore(row, "oriamount");
            entryGrid.getModel().setValue(tar, s, row);
            entryGrid.getModel().setValue(source, t, row);
        }
    }

/*
 * Keeps voucher entry rows valid for the current period and handles a few edit-form events. The
 * version update reads the organisation, book type and period from the value getter. It swaps each
 * entry's account that is not usable in the current period for its current version and carries the
 * assist group across. It also queues assist group replacements for every row, applies them in one
 * batch, and stores the replacement maps in the local cache. The form also offers to refresh
 * exchange rates after a date change, and adds a row predicate before entries are batch-filled.
 */

	/**
	 * 将分录中当前期间不可用的科目替换为当前版本，并同步替换辅助核算
	 * 
	 * @param isEdit 是否来自凭证编辑
	 * @return 现金流量项目或科目是否有更新
	 */
	private boolean updateAccountAndCashFlowItemVersion(IDataModel model, boolean isEdit) {

		// The try-with-resources holds the view's updating-version marker for the whole pass and
		// releases it on every exit, including when an exception escapes.
		try (VoucherEditView.SafeAutoCloseable ignored = getVoucherEditView().setUpdatingVersion()) {
			// Cash flow items are replaced first, and their result is OR-ed into the return value
			// at the end.
			boolean updateCashFlowItemVersion = getVoucherEditView().doVersionReplacementForCashFlowItem();

			long orgId = getValueGetter().getOrgId();
			long bookTypeId = getValueGetter().getBookTypeId();
			long periodId = getValueGetter().getPeriodId();
			DynamicObject periodDyn = getValueGetter().getPeriodDynObj();
			// This is the account table in use for the current period. A row's account whose table
			// differs from it is treated as a cross-table replacement below.
			long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);

			DynamicObjectCollection vchEntryColl = model.getEntryEntity("entries");
			Set<Long> accountIdSet = vchEntryColl.stream().map(x -> x.getLong("account.id"))
					.collect(Collectors.toSet());
			QFilter idFilter = new QFilter("id", "in", accountIdSet);

			// 当前周期科目存在的集合
			Set<Long> accountAvailableIdSet = AccountUtils.getAccountIdSet(orgId, accountTableId, periodId, Boolean.TRUE,
					idFilter);
			// 是否更新过科目
			boolean isUpdateAccount = false;
			// The cached map may be null; it is then created at the first unavailable account.
			Map<String, DynamicObject> accountReplaceMap = LocalCacheHelper.get(CacheKey
					.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE_VOUCHER_EDIT, isEdit), Map.class);
			Map<String, Long> assgrpReplaceMap = LocalCacheHelper
					.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE), Map.class);
			// The replacer only collects row replacements in the loop; nothing is applied until
			// finish() after the loop.
			AssgrpBatchReplacer<IVoucherEntry> assgrpBatchReplacer = BatchReplacerFactory.createAssgrpBatchReplacer(false,
					"assgrp", orgId, bookTypeId);
			for (DynamicObject vchEntryDyn : vchEntryColl) {
				// seq is 1-based while model rows are 0-based, so seq 3 maps to row 2; rows with
				// seq 0 or less are skipped.
				int rowIndex = vchEntryDyn.getInt("seq") - 1;
				if (rowIndex < 0) {
					continue;
				}

				DynamicObject curAccDyn = vchEntryDyn.getDynamicObject("account");
				// Rows without an account are skipped entirely and never reach the batch replacer.
				if (curAccDyn == null) {
					continue;
				}

				// 判断当前录了的科目，在当前期间是否使用中
				boolean isAccAvailable = accountAvailableIdSet.contains(curAccDyn.getLong("id"));
				if (!isAccAvailable) {
					// 当前录入科目在当前期间不可用，需要替换科目
					long curAccTableId = curAccDyn.getLong("accounttable.id");
					long accMasterId = curAccDyn.getLong("masterid");
					AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, accMasterId, curAccTableId,
							accountTableId, null, periodDyn, bookTypeId, curAccDyn, 0L);
					// Candidate replacement accounts are restricted to those with ismanual set to
					// true.
					param.getCustomAccountFilterList().add(new QFilter("ismanual", "=", Boolean.TRUE));
					// The key combines org, account master id and period id, so every row holding
					// the same master account in this period shares one cached result.
					String accountKey = AccountRefUtils.getVersonKey(orgId, accMasterId,
							periodDyn.getLong("id"));
					// 已经替换的科目信息
					DynamicObject accountInfo = null;
					if (accountReplaceMap != null) {
						accountInfo = accountReplaceMap.get(accountKey);
					} else {
						accountReplaceMap = new HashMap<>(10);
					}

					// 是否跨科目体系替换、跨科目体系时，辅助核算默认值（先影响科目、再影响辅助核算，只有跨核算体系时，账户默认值才生效）
					AssGrpDefaultVal tableVersonDefaultAssgrp = null;
					// Only a cache miss asks for the current version. The cross-table default
					// assist group is therefore taken only in that case.
					if (accountInfo == null) {
						boolean isTableVersion = curAccDyn.getLong("accounttable.id") != accountTableId;
						if (isTableVersion) {
							tableVersonDefaultAssgrp = param.getAssgrpDefVal();
						}

						try {
							param.setIsFromVoucherEdit(isEdit);
							accountInfo = AccountRefUtils.getCurVersionAccount(param);
						} catch (KDBizException e1) {
							getModel().setValue("account", null, rowIndex);
							isUpdateAccount = true;
							continue;
						}
					}

					long newAssgrpId = 0;
					long oldAssgrpId = 0;
					String oldAssgrpJsonValue = null;
					// Only an assisted target account keeps an assist group. Otherwise newAssgrpId
					// stays 0 and the assist group is cleared below.
					if (accountInfo.getBoolean("isassist")) {
						DynamicObject assgrpDynObj = vchEntryDyn.getDynamicObject("assgrp");
						if (assgrpDynObj != null) {
							oldAssgrpId = assgrpDynObj.getLong("id");
							oldAssgrpJsonValue = assgrpDynObj.getString("value");
						}
						newAssgrpId = AccountRefUtils.getAssgrpReplaceId(oldAssgrpId, oldAssgrpJsonValue, accountInfo,
								orgId, accMasterId, assgrpReplaceMap, tableVersonDefaultAssgrp, periodId);
					}

					// 设置新科目
					model.setValue("account", accountInfo.getLong("id"), rowIndex);
					isUpdateAccount = true;
					// The account-changed flag is raised only around these setValue calls and
					// reset to null afterwards, so handlers firing in between can tell the change
					// came from this replacement.
					getVoucherEditView().setAccountChanged(Boolean.TRUE);
					// 设置新辅助核算
					if (newAssgrpId == 0) {
						model.setValue("assgrp", null, rowIndex);
					} else {
						setAccountFlexValue(rowIndex, newAssgrpId);
					}
					getVoucherEditView().setAccountChanged(null);
				}

				// The account is read again so that a replaced account is the one used for the
				// assist group fields.
				DynamicObject accountDyn = getValueGetter().getAccount(rowIndex);
				if (accountDyn != null) {

					// The target fields are the keys of the row's current assist group value map.
					List<String> targetFlexFields = new ArrayList<>(getValueGetter().getAssgrpValue(rowIndex).keySet());
					assgrpBatchReplacer.addReplace(new DataModelEntryWrap(rowIndex, model), targetFlexFields,
							vchEntryDyn.getString("assgrp.value"), vchEntryDyn.getLong("assgrp.id"));
				}
			}

			// Applies all queued assist group replacements at once.
			assgrpBatchReplacer.finish();
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE_VOUCHER_EDIT, isEdit), accountReplaceMap);
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE), assgrpReplaceMap);
			// Returns true if either cash flow items or at least one account row changed.
			return updateCashFlowItemVersion || isUpdateAccount;
		}

	}

	private void dateChangedUpdateRate(boolean isBizDate) {
		// The prompt appears only when updateRate() returns true. The answer comes back to this
		// plugin through the callback id changeRateByNewDate.
		if (updateRate()) {
			getView().showConfirm(
					ResManager.loadKDString("是否根据最新日期更新汇率？", "VoucherEdit_28", "fi-gl-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("changeRateByNewDate", this));
		}

	}

	@Override
	public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
		super.beforeBatchFillEntry(e);
		FillPredictor<BeforeBatchFillEntryArgs.RowItem> predictor = row -> _lambda$beforeBatchFillEntry$10(row);
		// An existing predicate, such as one set by super, is kept and combined with and(), so a
		// row must pass both; otherwise only the new predicate applies.
		e.setPredicate(e.getPredicate() != null ? e.getPredicate().and(predictor) : predictor);
	}

	/**
	 * Batch fill writes only the rows whose target cell is editable, as the control state
	 * recorder has it (a locked cell, such as a written-off row's, keeps its value).
	 */
	private boolean _lambda$beforeBatchFillEntry$10(BeforeBatchFillEntryArgs.RowItem row) {
		return controlStateRecoder.getEntryState(row.getFieldKey(), row.getRowIndex());
	}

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

/*
 * Backs the voucher edit form. When a row's currency changes, it moves the row's original-currency
 * amounts and cash-flow unused amounts from the old currency's totals to the new one's. It also
 * checks a new booked date against the period and shows a formatted local debit sum in the grid
 * footer. It keeps a per-account local balance map as JSON in the page cache under
 * "local-bal-key", with keys of account number plus ":debit" or ":credit". After an account change
 * it presets cash-flow items again, looks up template vouchers with the same description, and
 * guards entry deletion so that balances, cash flow and listening aspects stay consistent.
 */
/**
 * Needed because SerializationUtils.fromJsonString is given raw Map.class and Set.class, and the
 * results are assigned to generic types.
 */

    //现金流量原币币种变化，更新新旧两个币种的原币未指定金额
	private void changedCFCurrency(ChangeData[] datas, int curIndex) {
		//比较币种是否发生变化，
		//如果发生变化，更新两个币种的原币未指定金额
		long oldCurrencyId = datas[0].getOldValue() != null ? ((DynamicObject) datas[0].getOldValue()).getLong("id") : 0L;
		long newCurrencyId = datas[0].getNewValue() != null ? ((DynamicObject) datas[0].getNewValue()).getLong("id") : 0L;
		// Clearing an empty currency changes nothing, so there is no total to move.
		if (oldCurrencyId == 0L && newCurrencyId == 0L) {
			return;
		}
		if (oldCurrencyId != newCurrencyId) {
			IDataModel model = this.getModel();
			VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);

			// A null amount counts as zero, so a row without a main cash-flow amount still
			// refreshes both currency totals.
			BigDecimal oriMainCFAmt = model.getValue("maincforiamount", curIndex) != null ? (BigDecimal) model.getValue("maincforiamount", curIndex) : BigDecimal.ZERO;
			// changeCFUnused is called twice: once as the amount going to zero, with the result
			// added to the old currency, and once as zero growing to the amount, with the result
			// added to the new currency. The unused amount thus moves between currencies.
			BigDecimal oldMainDif = this.changeCFUnused(oriMainCFAmt, BigDecimal.ZERO, "oricashunused", curIndex);
			BigDecimal newMainDif = this.changeCFUnused(BigDecimal.ZERO, oriMainCFAmt, "oricashunused", curIndex);
			cashFlowOriManager.addAndSetTotalValue("oricashunused", oldMainDif, oldCurrencyId);
			cashFlowOriManager.addAndSetTotalValue("oricashunused", newMainDif, newCurrencyId);
			// Passing zero leaves the new currency's total unchanged in amount while still running
			// addAndSetTotalValue for that currency.
			cashFlowOriManager.addAndSetTotalValue("oricashtotal", BigDecimal.ZERO, newCurrencyId);

			// Same move as above for the supplementary (PL) cash-flow amount and its own unused
			// and total keys.
			BigDecimal oriSuppCFAmt = model.getValue("suppcforiamount", curIndex) != null ? (BigDecimal) model.getValue("suppcforiamount", curIndex) : BigDecimal.ZERO;
			BigDecimal oldSuppDif = this.changeCFUnused(oriSuppCFAmt, BigDecimal.ZERO, "oriplunused", curIndex);
			BigDecimal newSuppDif = this.changeCFUnused(BigDecimal.ZERO, oriSuppCFAmt, "oriplunused", curIndex);
			cashFlowOriManager.addAndSetTotalValue("oriplunused", oldSuppDif, oldCurrencyId);
			cashFlowOriManager.addAndSetTotalValue("oriplunused", newSuppDif, newCurrencyId);
			cashFlowOriManager.addAndSetTotalValue("oripltotal", BigDecimal.ZERO, newCurrencyId);
		}

	}

    /**
     * 原币币种变化,应更新分录的原金额合计
     *
     * @param datas 币种变化数据
     */
    private void currencyChangedCFOri(ChangeData[] datas) {
    	long oldCurrencyId = datas[0].getOldValue() != null ? ((DynamicObject) datas[0].getOldValue()).getLong("id") : 0L;
    	long newCurrencyId = datas[0].getNewValue() != null ? ((DynamicObject) datas[0].getNewValue()).getLong("id") : 0L;
		if (oldCurrencyId == 0L && newCurrencyId == 0L) {
			return;
		}
		if (oldCurrencyId != newCurrencyId) {
            IDataModel model = this.getModel();
            // Works on the row whose currency changed, as given by the change data, which need not
            // be the current row.
            int curIndex = datas[0].getRowIndex();

            BigDecimal drOriAmt = model.getValue("debitori", curIndex) != null ? (BigDecimal) model.getValue("debitori", curIndex) : BigDecimal.ZERO;
            BigDecimal crOriAmt = model.getValue("creditori", curIndex) != null ? (BigDecimal) model.getValue("creditori", curIndex) : BigDecimal.ZERO;

			// Debit takes precedence, and the sign argument is 1 for debit and -1 for credit.
			// Example: debit 100 moved from USD to EUR calls collectTotalAmt with (100 to 0) under
			// USD, then (0 to 100) under EUR.
			if (drOriAmt.compareTo(BigDecimal.ZERO) != 0) {
				this.collectTotalAmt(true, drOriAmt, BigDecimal.ZERO, BigDecimal.valueOf(1), curIndex, oldCurrencyId);
				this.collectTotalAmt(true, BigDecimal.ZERO, drOriAmt, BigDecimal.valueOf(1), curIndex, newCurrencyId);
			} else if (crOriAmt.compareTo(BigDecimal.ZERO) != 0) {
				this.collectTotalAmt(true, crOriAmt, BigDecimal.ZERO, BigDecimal.valueOf(-1), curIndex, oldCurrencyId);
				this.collectTotalAmt(true, BigDecimal.ZERO, crOriAmt, BigDecimal.valueOf(-1), curIndex, newCurrencyId);
			}
		}
	}
	
	private boolean bookedDateCanBeChanged(DynamicObject period, Date newBookedDate){
	    // Starts as true, so source types other than manual ("1") or switched-on mechanism ("4")
	    // accept any date.
	    boolean isBookedDateCanBeChanged = true;
		Date periodBeginDate = period.getDate("begindate");
        Date periodEndDate = period.getDate("enddate");
        String sysType = getValueGetter().getSourceType();
        if("1".equals(sysType) || mechanismBookedDateEnable(sysType)){
            //手工凭证，或开关打开的机制凭证，需验证过账日期在期间范围内
            isBookedDateCanBeChanged = periodBeginDate.compareTo(newBookedDate) <= 0 && newBookedDate.compareTo(periodEndDate) <= 0;
            //其他情况无需验证，直接返回true
        }
        return isBookedDateCanBeChanged;
    }
    
	/**
	 *  机制凭证过账日期检查开关
	 * @param  sysType 来源系统代码
	 * @return 是否校验机制凭证过账日期
	 */
	boolean mechanismBookedDateEnable(String sysType){
        // Only source type "4" can enable the check, and the parameter call is given true as its
        // default value.
        return "4".equals(sysType) && BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.mechanism_booked_date_enable", true);
    }
	
	/**
    *
    * @Title: caclSumDebitLocalAmt
    * @Description: 计算借方金额合计
    */
   private void caclSumDebitLocalAmt() {
       // Footer values keyed by grid column; only "edescription" is filled here.
       Map<String, String> floatButtomData = new HashMap<>(16);
       // Stays empty, and so clears the footer, when the sum is zero or the locale or currency do
       // not match.
       String sumDebitLocalStr = "";
       BigDecimal sumDebitLocal = getVoucherEditView().getVoucherEditSummry().getLocalDebitSum();
       if (sumDebitLocal.signum() != 0) {
           DynamicObject localcur = (DynamicObject) this.getModel().getValue("localcur");
           FormatRMB formatRMB = new FormatRMB();
           Locale locale = RequestContext.getOrCreate().getLang().getLocale();
           // Formatting is done only for the Simplified Chinese locale with a local currency
           // numbered "CNY"; otherwise the footer is blanked.
           if (locale == Locale.SIMPLIFIED_CHINESE && null != localcur && localcur.getString("number").equals("CNY") && BigDecimal.ZERO.compareTo(sumDebitLocal) != 0) {
               sumDebitLocalStr = formatRMB.format(locale, new Variant(sumDebitLocal), false);
           }
       }
       floatButtomData.put("edescription", sumDebitLocalStr);
       // The map replaces the footer data of the entry grid on every call.
       getVoucherEditView().getVoucherEntryGrid().setFloatButtomData(floatButtomData);
   }
    
    /**
     * 减少缓存中对应方向科目的本位币余额
     * @param m
     * @param index
     * @param dc
     * @param subamt
     */
    private void subAcctBalance(IDataModel m, int index, String dc, BigDecimal subamt) {
    	IPageCache pc = this.getPageCache();
    	// Cached JSON map of "accountNumber:direction" to local balance; it is written by
    	// addBalace and read here.
    	String balcache = pc.get("local-bal-key");
    	// With no cache there are no balances to adjust, so the call is a no-op.
    	if(StringUtils.isBlank(balcache)) {
    		return;
    	}
    	// Assumes the row has an account; beforeDeleteRow checks that before calling.
    	DynamicObject acct = (DynamicObject) m.getValue("account", index);
    	String accNum = acct.getString("number");
		String key = accNum+":"+dc;
    	Map<String,Object> map = SerializationUtils.fromJsonString(balcache, Map.class);
		// Keys missing from the map are left absent. Values are parsed through toString because
		// they may come back from JSON as strings or numbers. Example: "1001:debit" = 500 and
		// subamt 200 gives 300.
		map.computeIfPresent(key,(k,v)->{
			BigDecimal amt = new BigDecimal(v.toString());
			amt = amt.subtract(subamt);
			return amt;
		});
		// The map is a deserialized copy, so it must be stored back or the change is lost.
		pc.put("local-bal-key", SerializationUtils.toJsonString(map));
    }
    
    private void updateAccountBalanceAfterPropeytyChange(int index, String dc, ChangeData[] data) {
    	// Takes the old and new values of the first change only, cast to BigDecimal.
    	this.updateAccountBalance(index, dc, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue());
    }
    
    //更新本位币余额表（包括缓存和本位币余额表显示）
    private void updateAccountBalance(int index, String dc, BigDecimal oldAmount, BigDecimal newAmount) {
    	// Any direction other than "debit" or "credit" is ignored.
    	switch (dc) {
		case "debit":
			this.getAccountBalanceManager().updateAccountDebitBalance(this.getVoucherEditView(), index, oldAmount, newAmount);
			break;
		case "credit":
			this.getAccountBalanceManager().updateAccountCreditBalance(this.getVoucherEditView(), index, oldAmount, newAmount);
			break;
		default:
			break;
		}
    }

    private void subtractBalace(int rowInt, Map <String,Object> map, ChangeData[] data) {
    	IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getOldValue();
		// A row holds an amount on one side only, so a zero credit means debit. Subtracting debit
		// plus credit therefore removes exactly the row amount.
		String dc = ((BigDecimal)model.getValue("creditlocal",rowInt)).compareTo(BigDecimal.ZERO) == 0? "debit" : "credit";
		// Uses the old account from the change data. The map is not stored here, so the caller
		// must persist it, as addBalace does.
		if(null != accDyn) {
        	String key = accDyn.getString("number")+":"+dc;
    		map.computeIfPresent(key,(k,v)->{
    			BigDecimal amt = new BigDecimal(v.toString());
    			// Example: old account 1002, debit 80 and credit 0 turn "1002:debit" from 300 into
    			// 220.
    			amt = amt.subtract((BigDecimal)model.getValue("debitlocal",rowInt)).subtract((BigDecimal)model.getValue("creditlocal",rowInt));
    			return amt;
    		});
        }
    }
    
    private void addBalace(int rowInt, Map <String,Object> map, ChangeData[] data){
    	IDataModel model = this.getModel();
		// Uses the new account, so paired with subtractBalace on one map it moves the row amount
		// from the old account to the new one.
		DynamicObject accDyn = (DynamicObject) data[0].getNewValue();
		String dc = ((BigDecimal)model.getValue("creditlocal",rowInt)).compareTo(BigDecimal.ZERO) == 0? "debit" : "credit";
		DynamicObject loccur = (DynamicObject) model.getValue("localcur"); 
    	// Display precision comes from the local currency, which must be set.
    	int amtprecision = loccur.getInt("amtprecision");
    	// The balance and ending-balance labels are always cleared. The current-balance labels are
    	// either cleared, when there is no account, or refilled.
    	this.setLabelText("ballab", "");
    	this.setLabelText("endbal", "");
    	if(null == accDyn) {
    		this.setLabelText("curlab", "");
    		this.setLabelText("curbal", "");
    	}else {
    		String key = accDyn.getString("number")+":"+dc;
    		BigDecimal amt = BigDecimal.ZERO; 
    		String tab = this.getCurTabText(dc);
			this.setLabelText("curlab", tab);
    		// An account with no cached entry starts at zero, so its displayed balance equals the
    		// row amount.
    		if(map.containsKey(key)) {
    			amt = new BigDecimal(map.get(key).toString());
    		}
			amt = amt.add((BigDecimal)model.getValue("debitlocal",rowInt)).add((BigDecimal)model.getValue("creditlocal",rowInt));
    		this.setLabelText("curbal",this.getUserFormatter().formatAmount(amt, amtprecision));
    		// Stored as a string to match the toString parsing used when reading.
    		map.put(key, amt.toString());
    	}
    	IPageCache pc = this.getPageCache();
    	// The map is written back even when the new account is null.
    	pc.put("local-bal-key", SerializationUtils.toJsonString(map));
    }
    
    private void setLabelText(String key, String text) {
    	// The key must name a Label control or the cast fails.
    	Label label = (Label) getControl(key);
		label.setText(text);
    }
    
    /**
     * 控制核算维度栏位可编辑性：科目未录入或科目有核算项目时可编辑
     *
     * @param account
     * @param rowInt
     */
    private void setEnableAssgrpp(DynamicObject account, int rowInt) {
        // The assist-group column is editable when no account is chosen or the account has
        // check-item entries, and locked otherwise.
        this.getView().setEnable(account == null || !account.getDynamicObjectCollection("checkitementry").isEmpty(), rowInt,
                "entries", "assgrp");
    }
	
	/**
	 * 检查摘要
	 * 有相同摘要的模版，弹框询问是否导入
	 * @param data
	 * @param index 摘要所在行号
	 */
	private void checkVchTem(ChangeData[] data, int index) {
		// Only the first row's description triggers the lookup.
		if (index == 0) {
			if (getPageCache().get("checkTemplate") != null) {
				return;
			}
			String desc = (String) data[0].getNewValue();
			// The flag is set before querying, so the lookup runs at most once per page cache,
			// even when no template matches.
			getPageCache().put("checkTemplate", "true");
			if(isExistTemVch(desc)) {
				// The "importFromTemplate" callback can use the templateId that isExistTemVch
				// cached.
				getView().showConfirm(ResManager.loadKDString("检索到相同摘要的模式凭证，是否导入？", "VoucherEdit_30", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("importFromTemplate"));
			}
		}
	}

    /**
     * 科目变化后，重新预置现金流量项目
     *
     * @param m
     * @param accountChangedRowIndex 科目变化的行号
     * @param account 新科目
     * @param accountPropType 科目属性变化类型
     */
    private void represetAccount(IDataModel m, int accountChangedRowIndex, DynamicObject account,
            AccountPropType accountPropType) {
        // Skipped while the "isAgainst" cache entry exists.
        if (this.getCacheManager().get("isAgainst") != null) {
            return;
        }
        String sourceType = (String) m.getValue("sourcetype");
        String sourceBillType = m.getValue("sourcebilltype") != null
                ? ((DynamicObject) m.getValue("sourcebilltype")).getString("number") : "";
        // needPresetForSave decides from source type and source bill type number whether
        // presetting applies.
        boolean needPresetCache = this.needPresetForSave(sourceType, sourceBillType);
        if (!needPresetCache) {
            log.info("not need preset for save");
            return;
        }
        int count = voucherEditView.getValueGetter().getEntryCount();
        boolean overCount = count > limitPresetEntryCount();
        // The changed row is preset when the entry count is within the limit, or when some row
        // already has a cash-flow item.
        if (!overCount || !this.noCashInfo()) {
            BigDecimal creditLocalAmount = (BigDecimal) m.getValue("creditlocal", accountChangedRowIndex);
            BigDecimal debitLocalAmount = (BigDecimal) m.getValue("debitlocal", accountChangedRowIndex);
            if (account != null && (creditLocalAmount.signum() != 0 || debitLocalAmount.signum() != 0)) {
                // If the credit side is non-zero it is used; otherwise debit.
                String amountField = creditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
                this.presetCashFlowItem(m, accountChangedRowIndex, amountField);
            }
        }
        boolean isPlAccount = GLUtil.isPLAcct(account);
        boolean isCashAccount = GLUtil.isCashAcct(account);
        VoucherEditCashFlowCounter cashFlowCounter = this.getService(VoucherEditCashFlowCounter.class);
        // The clearing and re-preset of other rows only happen within the count limit and for a PL
        // or cash account.
        if (!overCount && (isPlAccount || isCashAccount)) {
            int plAccountCount = cashFlowCounter.getPLCount();
            int cashAccountCount = cashFlowCounter.getCashCount();
            if (accountPropType != AccountPropType.UNCHANGE) {
                // Preset cash info is cleared when the changed account is the only cash account,
                // or when no cash account remains and the change went cash-to-PL or is OTHER with
                // a single PL account.
                if (isCashAccount && cashAccountCount == 1) {
                    this.clearPresetCashInfo();
                } else if (cashAccountCount <= 0 && (accountPropType == AccountPropType.CASHTOPL
                        || accountPropType == AccountPropType.OTHER && plAccountCount == 1)) {
                    this.clearPresetCashInfo();
                }
            }
            // 对未指定主表项目且有金额的其他分录行重新预置
            DynamicObjectCollection voucherEntryCollection = this.getModel().getEntryEntity("entries");
            for (DynamicObject voucherEntryRow : voucherEntryCollection) {
                // seq is 1-based, so the model index is seq - 1; a non-positive seq is skipped.
                int i = voucherEntryRow.getInt("seq") - 1;
                if (i < 0) {
                    continue;
                }
                DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
                // Rows that already have a main cash-flow item keep it.
                if (mainCfItem != null) {
                    continue;
                }
                long rowAccountId = voucherEntryRow.getLong("account.id");
                BigDecimal rowCreditLocalAmount = (BigDecimal) m.getValue("creditlocal", i);
                BigDecimal rowDebitLocalAmount = (BigDecimal) m.getValue("debitlocal", i);
                if (rowAccountId != 0L && rowAccountId != account.getLong("id")
                        && (rowCreditLocalAmount.signum() != 0 || rowDebitLocalAmount.signum() != 0)) {
                    // Each row is made current first, so the panel update and presetCashFlowItem
                    // act on that row.
                    this.getModel().setEntryCurrentRowIndex("entries", i);
                    this.getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(i);
                    String amountField = rowCreditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
                    this.presetCashFlowItem(m, i, amountField);
                }
            }
        }
        // The loop may have moved the current row, so the changed row is made current again and a
        // row click is replayed to refresh row-dependent state.
        this.getCacheManager().removeCache("entryRowClick");
        this.getModel().setEntryCurrentRowIndex("entries", accountChangedRowIndex);
        this.entryRowClick(new RowClickEvent(getControl("entries"), accountChangedRowIndex));
    }
	
    public static int limitPresetEntryCount() {
        // Defaults to 2000 entries when the parameter is not set.
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.preset.entrycount.limit.size", 2000);
    }

    /**
     * True when no row has a main or supplementary cash-flow item, including when there are no
     * rows.
     */
    private boolean noCashInfo() {
        DynamicObjectCollection voucherEntryCollection = getModel().getEntryEntity("entries");
        for (DynamicObject voucherEntryRow : voucherEntryCollection) {
            DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
            if (mainCfItem != null) {
                return false;
            }
            DynamicObject suppCfItem = voucherEntryRow.getDynamicObject("suppcfitem");
            if (suppCfItem != null) {
                return false;
            }
        }
        return true;
    }

    private void setVisableEB(DynamicObject acct, int row) {
        VoucherEditExpireDateHelper.handleExpireDate(row, acct, getModel(), getView());
    }

    /**
     * 是否存在摘要与录入摘要相同的模式凭证
     *
     * @return 返回布尔值
     */
    private boolean isExistTemVch(String desc) {
        // An empty description never queries.
        if (StringUtils.isEmpty(desc)) {
            return false;
        }
        // 查询摘要是否一致
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Assumes the org is set; a missing book type returns false instead.
        long orgId = org.getLong("id");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
        if (bookType == null) {
            return false;
        }
        long bookTypeId = bookType.getLong("id");
        QFilter fdesc = new QFilter("voucherentity.edescription", "=", desc);
        QFilter forgId = new QFilter("org", "=", orgId);
        QFilter fbookTypeId = new QFilter("bookstype", "=", bookTypeId);
        // Matches templates with apply type "0" that are enabled, for the same org, book type and
        // entry description.
        QFilter fapplytype = new QFilter("applytype", "=", "0");
        QFilter enable = new QFilter("enable", "=", true);
		DynamicObject template = QueryServiceHelper.queryOne("gl_templatevoucher", "id", new QFilter[]{forgId, fbookTypeId, fdesc, fapplytype, enable});
		if (null != template) {
			// The id is cached for the import confirmation that checkVchTem shows.
			this.getPageCache().put("templateId", template.getString("id"));
			return true;
		}
		return false;
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if (e.getEntryProp().getName().equals("entries")) {
			//机制凭证控制分录是否可删除
			MechanismVFormControlService mechanismVFormControlService = this.getService(MechanismVFormControlService.class);
			boolean b = mechanismVFormControlService.isDeletable(e);
			// When the mechanism service refuses, the method returns without canceling, adjusting
			// balances or clearing cash info.
			if (!b) return;
			int[] index = e.getRowIndexs();
			IDataModel m = this.getModel();
			// 已核销分录的ID缓存
            IPageCache pageCache = this.getPageCache();
			// JSON set of reconciled entry ids, used to block deleting those rows when status is
			// "B".
			String jsonIdset = pageCache.get("isReciprocal_cache");
			Set<Long> ierec = new HashSet<>();
			if(jsonIdset != null){
                ierec = SerializationUtils.fromJsonString(jsonIdset, Set.class);
            }
			for (int i : index) {
				// Short-circuit: the journal service is asked only if the notice check allows the
				// row.
				boolean deletable = VoucherEditNoticeUtils.deletable(this.getView(), e, i, this.getCacheManager())
						&& this.getService(VoucherEditJournalService.class).onDeleteRow(e, i);
				if (deletable) {
					String status = (String) this.getModel().getValue("billstatus");
                    Object value = m.getValue("entries.id", i);
                    // A row without an entry id cancels the event and moves on to the next index.
                    if (value == null) {
                        e.setCancel(true);
                        continue;
                    }
                    long entryId = (long) value;
					if("B".equals(status) && ierec!=null && ierec.contains(entryId)){
						// The message shows the 1-based row number i + 1.
						this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行分录已核销，不可删除。", "VoucherEdit_36", "fi-gl-formplugin", new Object[0]), i+1));
						e.setCancel(true);
					}else{
						//处理删除行对现金流量的影响
						this.getService(VoucherEditCashFlowCalculator.class).handleDeleteRow(i);
						//删除分录行引起科目余额变化
						if(m.getValue("account", i) != null && (((BigDecimal)m.getValue("creditlocal",i)).compareTo(BigDecimal.ZERO) != 0 || ((BigDecimal)m.getValue("debitlocal",i)).compareTo(BigDecimal.ZERO) != 0)) {
							// Non-zero debit means debit; the subtracted amount is debit plus
							// credit, which equals the row amount.
							String dc = ((BigDecimal)m.getValue("debitlocal",i)).compareTo(BigDecimal.ZERO) != 0? "debit" : "credit";
					    	this.subAcctBalance(m, i, dc, ((BigDecimal)m.getValue("debitlocal",i)).add((BigDecimal)m.getValue("creditlocal",i)));
					    }
						// 通知监听分录删除的切面
						getAspectPluginProxy().fireOnDelete(
								new DeleteRowEventArgs(getVoucherEditView(),
										getModel().getEntryRowEntity("entries", i), i));
					}
				}
			}
			// Runs for all requested indices, including rows whose deletion was canceled above.
			this.clearPresetCashInfo(index);
		}
	}

/*
 * Drives the voucher entry grid while a voucher is being edited. It reselects a row after rows are
 * deleted and recomputes the debit total. It presets main and supplementary cash flow items for a
 * row, recording each preset in a JSON map in the page cache so the same row, account, assist
 * group and side is not preset twice. It keeps debit/credit and original-currency amounts
 * consistent when a local amount, original amount, currency or rate changes. It also enables or
 * disables the currency, rate and quantity fields.
 */
/**
 * The listener interfaces are implemented here, but only the model and change callbacks appear in
 * this class.
 */

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Only deletions from the voucher entry grid need reselection and a new debit total.
		if (e.getEntryProp().getName().equals("entries")) {
			EntryGrid eg = (EntryGrid) getControl("entries");
			int[] rows = eg.getSelectRows();

			// With nothing left selected, the current-account labels are cleared and, if any row
			// remains, row 0 is selected and clicked so the row-dependent display follows a real
			// row.
			if (rows.length == 0) {
				setLabelText("curlab", "");
				setLabelText("curbal", "");
				if (CollectionUtils.isNotEmpty(getModel().getEntryEntity("entries"))) {
					eg.selectRows(0);
					eg.entryRowClick(0);
				}
			} else if (getModel().getValue("account", rows[0]) != null) {
				eg.entryRowClick(rows[0]);
			}

			// Runs after every entry deletion, whatever the selection, because removed rows change
			// the total.
			caclSumDebitLocalAmt();
		}
	}

	/**
	 * Memoises the decision as the string "true" or "false" under a key that ignores the
	 * arguments. The first call decides for the whole page, and later calls with another source
	 * type or bill type get the cached answer.
	 */
	private boolean needPresetForSave(String sourceType, String sourceBillType) {
		String needPresetCache = this.voucherEditView.getCacheManager().get("needPresetForSave");
		if (needPresetCache == null) {
			boolean needPreset = callNeedPresetForSave(sourceType, sourceBillType);
			this.voucherEditView.getCacheManager().set("needPresetForSave", String.valueOf(needPreset));
			return needPreset;
		}
		return Boolean.valueOf(needPresetCache).booleanValue();
	}

	/**
	 * The protected wrappers below delegate to static helpers so that a subclass can override the
	 * check.
	 */
	protected boolean callNeedPresetForSave(String sourceType, String sourceBillType) {
		return VoucherCashFlowPresetFilterHelper.needPresetForSave(sourceType, sourceBillType);
	}

	protected boolean callIsPLAcct(DynamicObject acct) {
		return GLUtil.isPLAcct(acct);
	}

	protected boolean callIsCashAcct(DynamicObject acct) {
		return GLUtil.isCashAcct(acct);
	}

	/**
	 * Order: check the page-level decision, the row's preset option, and whether this
	 * row/account/assist group/side was already handled. Then look up items, write them, and
	 * record the preset. Any early return before the last step leaves nothing recorded, so the row
	 * is tried again on the next call.
	 */
	private void presetCashFlowItem(IDataModel m, int index, String amtfield) {
		String sourceType = (String) m.getValue("sourcetype");
		DynamicObject sourceBillTypeObj = (DynamicObject) m
				.getValue("sourcebilltype");
		// A missing source bill type is passed on as an empty number.
		String sourceBillType = (sourceBillTypeObj != null) ? sourceBillTypeObj.getString("number")
				: "";
		boolean needPresetCache = needPresetForSave(sourceType, sourceBillType);
		if (!needPresetCache) {
			return;
		}

		VoucherEditCashFlowStatusManager.CashFlowPresetOption cashFlowPresetOption = getService(
				VoucherEditCashFlowStatusManager.class).calcCashFlowPresetOption(index);
		if (VoucherEditCashFlowStatusManager.CashFlowPresetOption.NONE == cashFlowPresetOption) {
			return;
		}

		// Unboxes the row's assist group id, so the row must hold one.
		long assgrpId = ((Long) m.getValue("assgrp_id", index)).longValue();

		DynamicObject account = (DynamicObject) m.getValue("account", index);

		// skip rows whose account, assist group and amount side were already preset
		if (!firstPreset(String.valueOf(index), account.getLong("id"), amtfield, assgrpId)) {
			return;
		}
		// Two lookup keys share account, assist group and side: item type "1" for the main item
		// and "3" for the supplementary one. The side is "1" for debitlocal and "-1" for anything
		// else.
		List<PresetCashFlowItemParam> list = new ArrayList<>(2);
		PresetCashFlowItemParam param = new PresetCashFlowItemParam();
		param.setAcctLongnumber(account.getString("longnumber"));
		param.setAssgrp(Long.valueOf(assgrpId));
		String dc = amtfield.equals("debitlocal") ? "1" : "-1";
		param.setDc(dc);
		param.setItemType("1");
		param.setAcctId(Long.valueOf(account.getLong("id")));
		list.add(param);

		PresetCashFlowItemParam param2 = new PresetCashFlowItemParam();
		param2.setAcctLongnumber(account.getString("longnumber"));
		param2.setAssgrp(Long.valueOf(assgrpId));
		param2.setDc(dc);
		param2.setItemType("3");
		param2.setAcctId(Long.valueOf(account.getLong("id")));
		list.add(param2);

		// One batch lookup by org, account table and period; the results are read back with the
		// same two param instances used as keys.
		Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list,
				((DynamicObject) m.getValue("org")).getLong("id"), account.getLong("accounttable_id"),
				getValueGetter().getPeriodId());

		if (!itemIds.isEmpty()) {
			int selIndex = m.getEntryCurrentRowIndex("entries");
			Long mainItem = (Long) itemIds.get(param);
			Long supItem = (Long) itemIds.get(param2);
			if (cashFlowPresetOption.getCanPresetMainCfItem()) {
				if (mainItem != null && mainItem.longValue() != 0L) {

					// For the row under the cursor only the header field is set. Amounts are
					// computed directly only for other rows.
					if (selIndex == index) {
						m.setValue("maincf", mainItem);
					} else {
						m.setValue("maincfitem", mainItem, index);
						DynamicObject maincf = (DynamicObject) m.getValue("maincfitem", index);
						// cof flips the sign for an "o" direction item: credit 0, debit 100 gives
						// (0-100)*-1 = 100, otherwise -100.
						BigDecimal cof = BigDecimal.ONE;
						if ("o".equals(maincf.getString("direction"))) {
							cof = cof.negate();
						}
						BigDecimal maincfamt = ((BigDecimal) m.getValue("creditlocal", index))
								.subtract((BigDecimal) m.getValue("debitlocal", index)).multiply(cof);
						m.setValue("maincfamount", maincfamt, index);

						setCFOriFSValue(m, "maincforiamount", index, cof);
					}
				}
				// The supplementary item is written only when the row has a main item that the
				// option's predicate accepts and the lookup returned a non-zero id.
				if (m.getValue("maincfitem", index) != null
						&& cashFlowPresetOption.getCanPreSetSuppCfItem()
								.test((DynamicObject) m.getValue("maincfitem", index))
						&& supItem != null && supItem.longValue() != 0L) {
					if (selIndex == index) {
						m.setValue("suppcf", supItem);
					} else {
						m.setValue("suppcfitem", supItem, index);
						BigDecimal suppamt = ((BigDecimal) m.getValue("creditlocal", index))
								.subtract((BigDecimal) m.getValue("debitlocal", index));

						// For a profit-and-loss account the sign is flipped: credit 50, debit 0
						// gives -50 instead of 50.
						BigDecimal cof = BigDecimal.ONE;
						if (GLUtil.isPLAcct(account)) {
							cof = cof.negate();
						}

						suppamt = suppamt.multiply(cof);
						m.setValue("suppcfamount", suppamt, index);
						setCFOriFSValue(m, "suppcforiamount", index, cof);
					}
				}
			} else if (cashFlowPresetOption.getCanPreSetSuppCfItem().test(null) && supItem != null
					&& supItem.longValue() != 0L) {
				if (selIndex == index) {
					m.setValue("suppcf", supItem);
				} else {
					m.setValue("suppcfitem", supItem, index);
					BigDecimal suppamt = ((BigDecimal) m.getValue("creditlocal", index))
							.subtract((BigDecimal) m.getValue("debitlocal", index));

					m.setValue("suppcfamount", suppamt, index);
					setCFOriFSValue(m, "suppcforiamount", index, BigDecimal.ONE);
				}
			}
		}

		// Recorded even when the lookup found nothing, so an unchanged row is not looked up again.
		cachePresetInfo(String.valueOf(index), account.getLong("id"), amtfield, assgrpId);
	}

	/**
	 * Passes cof negated to the original-currency manager, so cof 1 arrives as -1 and an "o"
	 * direction as 1, then writes the result to the given field of the row.
	 */
	private void setCFOriFSValue(IDataModel model, String fieldKey, int index, BigDecimal cof) {

		VoucherCashFlowOriManager voucherCashFlowOriManager = getService(VoucherCashFlowOriManager.class);
		BigDecimal cfOriAmt = voucherCashFlowOriManager.getOriDrSubCr(index, cof.negate());
		voucherCashFlowOriManager.setEntryCFOriValue(fieldKey, cfOriAmt, index);

	}

	/**
	 * Drops the whole map, so every row becomes eligible for presetting again.
	 */
	private void clearPresetCashInfo() {

		getPageCache().remove("presetmap");

	}

	/**
	 * Removes only the given row positions; this does nothing when no map has been cached yet.
	 */
	private void clearPresetCashInfo(int[] index) {
		String presetMap = getPageCache().get("presetmap");
		if (null == presetMap) {

			return;
		}

		Map<String, String> map = (Map) SerializationUtils.fromJsonString(presetMap, Map.class);
		for (int i : index) {
			map.remove(String.valueOf(i));
		}

		getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
	}

	/**
	 * Stores "acctId-assgrpId-amtfield" under the row index, e.g. row "3" maps to
	 * "101-0-debitlocal". This replaces any earlier entry for that row.
	 */
	private void cachePresetInfo(String index, long acctId, String amtfield, long assgrpId) {
		String presetMap = getPageCache().get("presetmap");
		Map<String, String> map = null;
		if (StringUtils.isNotBlank(presetMap)) {
			map = (Map<String, String>) SerializationUtils.fromJsonString(presetMap, Map.class);
		} else {
			map = new HashMap<>();
		}
		map.put(index, acctId + "-" + assgrpId + "-" + amtfield);
		getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
	}

	/**
	 * Returns true when there is no map, no entry for the row, or a different key. Stored
	 * "101-5-debitlocal" against a current "101-5-creditlocal" returns true; the comparison
	 * ignores case.
	 */
	private boolean firstPreset(String index, long acctId, String amtField, long assgrpId) {
		String presetMap = getPageCache().get("presetmap");
		if (presetMap == null) {
			return true;
		}
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(presetMap, Map.class);
		if (map.get(index) == null) {
			return true;
		}
		String str = (String) map.get(index);
		String key = acctId + "-" + assgrpId + "-" + amtField;
		return !str.equalsIgnoreCase(key);
	}

	/**
	 * Replaces every row with a blank one while keeping the row count (8 when the grid is empty),
	 * then refreshes the cash flow panel for the current row.
	 */
	private void resetEntries() {
		IDataModel m = getModel();
		DynamicObjectCollection col = m.getEntryEntity("entries");
		int size = col.isEmpty() ? 8 : col.size();
		m.deleteEntryData("entries");
		m.batchCreateNewEntryRow("entries", size);

		((VoucherEditCashFlowPanelManager) getService(VoucherEditCashFlowPanelManager.class))
				.updatePanelForCurrentRow();
	}

	/**
	 * Quantity fields are shown when at least one row's account has isqty set.
	 */
	private void setVisiblePQM() {
		IDataModel m = getModel();
		boolean isShow = false;
		DynamicObjectCollection collection = m.getEntryEntity("entries");
		for (DynamicObject dyo : collection) {
			if (dyo.getDynamicObject("account") == null) {
				continue;
			}
			if (dyo.getDynamicObject("account").getBoolean("isqty")) {
				isShow = true;
				break;
			}
		}
		// Vouchers with source type "2" always hide the quantity fields, whatever their accounts
		// are.
		if (!m.getValue("sourcetype").equals("2")) {
			getView().setVisible(Boolean.valueOf(isShow),
					new String[] { "measureunit", "price", "quantity" });
		} else {
			getView().setVisible(Boolean.valueOf(false),
					new String[] { "measureunit", "price", "quantity" });
		}
	}

	private void changedLinkDeal(String sel, ChangeData[] data) {
		OperationStatus operationStatus = getView().getFormShowParameter().getStatus();

		DynamicObject sourceBillType = (DynamicObject) getModel().getValue("sourcebilltype");
		DynamicObject adjustRate = sourceBillType == null ? null : sourceBillType.getDynamicObject("bizappid");
		// no linked amount handling in view mode or for exchange rate adjustment vouchers
		if (OperationStatus.VIEW.getValue() == operationStatus.getValue()
				|| (adjustRate != null && "gl_adjustexchangerate".equals(adjustRate.getDataEntityType().getName()))) {

			return;
		}

		BackCalculateService.calculate(getModel(), sel, data[0].getRowIndex(), data[0].getNewValue());
		// Only changes to these five fields relink amounts; any other field falls through to the
		// default and does nothing.
		switch (sel) {
		case "debitlocal":
			changedDr(data);
			break;
		case "creditlocal":
			changedCr(data);
			break;
		case "oriamount":
			changedOri(data);
			break;
		case "currency":
			changedCurrency(data);
			break;
		case "localrate":
			changedRate(data);
			break;
		default:
			break;

		}
	}

	/**
	 * A non-zero debit makes the row a debit row: credit local is zeroed, the original amount
	 * moves to debitori and entrydc becomes "1". A zero or null debit moves it to the credit side
	 * with entrydc "-1".
	 */
	private void changedDr(ChangeData[] data) {
		BigDecimal drLoc = (BigDecimal) data[0].getNewValue();
		IDataModel model = getModel();
		int curIndex = data[0].getRowIndex();
		if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) {
			model.setValue("creditlocal", BigDecimal.ZERO, curIndex);
			model.setValue("debitori", model.getValue("oriamount", curIndex), curIndex);
			model.setValue("creditori", BigDecimal.ZERO, curIndex);
			model.setValue("entrydc", "1", curIndex);
		} else {
			model.setValue("creditori", model.getValue("oriamount", curIndex), curIndex);
			model.setValue("debitori", BigDecimal.ZERO, curIndex);
			model.setValue("entrydc", "-1", curIndex);
		}
		// In the local currency, the entry amounts are recomputed when the debit is non-zero or
		// the credit is empty or zero.
		if (isEqLocalCur(curIndex)) {
			BigDecimal crLoc = (BigDecimal) model.getValue("creditlocal", curIndex);
			if (((drLoc != null) && (drLoc.compareTo(BigDecimal.ZERO) != 0))
					|| ((crLoc == null) || (crLoc.compareTo(BigDecimal.ZERO) == 0))) {
				dealEntryAmount(data, "debitori", "1");
			}
		}
	}

	/**
	 * Unlike changedDr, a zero or null credit leaves the debit side and entrydc as they are.
	 */
	private void changedCr(ChangeData[] data) {
		BigDecimal crLoc = (BigDecimal) data[0].getNewValue();
		IDataModel model = getModel();
		int curIndex = data[0].getRowIndex();
		if ((crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0)) {
			model.setValue("debitlocal", BigDecimal.ZERO, curIndex);
			model.setValue("creditori", model.getValue("oriamount", curIndex), curIndex);
			model.setValue("debitori", BigDecimal.ZERO, curIndex);
			model.setValue("entrydc", "-1", curIndex);
		}
		if (isEqLocalCur(curIndex)) {
			BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", curIndex);
			if (((crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0)) || ((drLoc == null) || (drLoc.compareTo(BigDecimal.ZERO) == 0))) {
				dealEntryAmount(data, "creditori", "-1");
			}
		}
	}

	/**
	 * Relinks the new original amount with the row's current credit and rate.
	 */
	private void changedOri(ChangeData[] data) {
		IDataModel m = getModel();

		int rowInt = data[0].getRowIndex();
		BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", rowInt);
		BigDecimal oriAmo = (BigDecimal) data[0].getNewValue();
		BigDecimal rateVal = (BigDecimal) m.getValue("localrate", rowInt);

		dealLink(rowInt, crLoc, oriAmo, rateVal);
	}

	private void changedRate(ChangeData[] data) {
		int rowInt = data[0].getRowIndex();
		BigDecimal crLoc = (BigDecimal) getModel().getValue("creditlocal", rowInt);
		BigDecimal rateVal = (BigDecimal) data[0].getNewValue();
		int precision = getPrecision(rowInt);
		// Rounds half-up to the rate precision only when the rate has more digits than that. Since
		// dealLink reads the rate only for its sign, 0.00001 at precision 4 becomes 0.0000 and is
		// treated as a zero rate.
		if (rateVal.compareTo(rateVal.setScale(precision, 4)) != 0) {
			rateVal = rateVal.setScale(precision, 4);
		}
		BigDecimal oriAmo = (BigDecimal) getModel().getValue("oriamount", rowInt);

		dealLink(rowInt, crLoc, oriAmo, rateVal);
	}

	/*
	 * For a foreign currency the rate is editable and taken from the previous row when the rate
	 * is carried over and non-zero, otherwise fetched; for the local currency the rate is fixed at 1.
	 */
	private void changedCurrency(ChangeData[] data) {
		int rowIndex = data[0].getRowIndex();
		BigDecimal rateBig;
		if (!isEqLocalCur(rowIndex)) {
			// A foreign currency shows the currency columns and makes this row's rate editable.
			visibleAndWidth(true, 1,
					new String[] { "currency", "oriamount", "localrate", "ratetype" });
			getView().setEnable(Boolean.valueOf(true),
					rowIndex, new String[] { "localrate" });
			boolean isAutoFill = getVoucherEditView().isCarry("localrate");
			// The previous row's rate is carried over only for rows after the first and only when
			// it is non-zero.
			if (isAutoFill && rowIndex != 0) {
				BigDecimal preRate = (BigDecimal) getModel().getValue("localrate", rowIndex - 1);
				if (BigDecimal.ZERO.compareTo(preRate) != 0) {
					rateBig = preRate;
				} else {
					rateBig = this.rateManager.fetchRowRate(getVoucherEditView(), rowIndex);
				}
			} else {
				rateBig = this.rateManager.fetchRowRate(getVoucherEditView(), rowIndex);
			}
			getModel().setValue("localrate", rateBig, rowIndex);
		} else {
			// The local currency always has rate 1, and the rate is locked for this row.
			getModel().setValue("localrate", new BigDecimal("1"), rowIndex);
			getView().setEnable(Boolean.valueOf(false),
					rowIndex, new String[] { "localrate" });
		}
	}

	/**
	 * An account with currency accounting, meaning acctcurrency is not "nocurrency", unlocks the
	 * currency and shows the currency columns. The rate stays locked while the row is in the local
	 * currency. A null account or "nocurrency" locks both.
	 */
	private void changedAcct(ChangeData[] data) {
		DynamicObject account = (DynamicObject) data[0].getNewValue();
		int rowInt = data[0].getRowIndex();
		if ((account != null) && (!"nocurrency".equals(account.getString("acctcurrency")))) {

			getView().setEnable(Boolean.valueOf(true), rowInt, new String[] { "currency" });
			if (isEqLocalCur(rowInt)) {
				getView().setEnable(Boolean.valueOf(false),
						rowInt, new String[] { "localrate" });
			}
			visibleAndWidth(true, 1,
					new String[] { "oriamount", "localrate", "currency", "ratetype" });
		} else {
			getView().setEnable(Boolean.valueOf(false),
					rowInt, new String[] { "currency", "localrate" });
		}
	}

	/**
	 * A quantity account takes its measure unit from the account and clears price and quantity,
	 * but a reversing voucher keeps a unit that is already set. Other accounts clear all three
	 * fields.
	 */
	private void setMeasureunit(DynamicObject account, int rowInt) {
		if ((account != null) && (account.getBoolean("isqty"))) {
			if ((getValueGetter().isReverse()) && (getModel().getValue("measureunit", rowInt) != null)) {
				return;
			}
			getModel().setValue("measureunit", account.get("measureunit.id"), rowInt);
			getModel().setValue("price", null, rowInt);
			getModel().setValue("quantity", null, rowInt);
		} else {
			getModel().setValue("measureunit", null, rowInt);
			getModel().setValue("price", null, rowInt);
			getModel().setValue("quantity", null, rowInt);
		}
	}

	/**
	 * A row without a currency counts as local. A row currency with no local currency returns
	 * false; otherwise the ids are compared.
	 */
	public boolean isEqLocalCur(int rowInt) {
		DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
		DynamicObject curreny = (DynamicObject) getModel().getValue("currency",
				rowInt);
		if (curreny == null) {
			return true;
		}
		return (curLoc != null) && (curLoc.getLong("id") == curreny.getLong("id"));
	}

	/**
	 * Decides which original-currency side holds oriAmo. rateVal is read only for its sign, and
	 * creditori and debitlocal must be non-null.
	 */
	public void dealLink(int rowInt, BigDecimal crLoc, BigDecimal oriAmo, BigDecimal rateVal) {
		BigDecimal crOri = (BigDecimal) getModel().getValue("creditori", rowInt);
		BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", rowInt);
		// With a zero rate the side follows debit local: non-zero puts oriAmo in debit, otherwise
		// in credit, and the other side is set to zero rather than null.
		if (rateVal.signum() == 0) {
			if (drLoc.signum() != 0) {
				getModel().setValue("debitori", oriAmo, rowInt);
				getModel().setValue("creditori", BigDecimal.ZERO, rowInt);
			} else {
				getModel().setValue("creditori", oriAmo, rowInt);
				getModel().setValue("debitori", BigDecimal.ZERO, rowInt);
			}
			return;
		}
		// Credit goes first when credit local is non-zero, or when credit ori is non-zero and
		// debit local is zero. Example: credit local 0, credit ori 20, debit local 0 and ori 100
		// gives creditori 100.
		if ((crLoc.compareTo(BigDecimal.ZERO) != 0)
				|| ((crOri.compareTo(BigDecimal.ZERO) != 0) && (drLoc.compareTo(BigDecimal.ZERO) == 0))) {
			getModel().setValue("creditori", oriAmo, rowInt);
			getModel().setValue("debitori", null, rowInt);
		} else if ((oriAmo.compareTo(BigDecimal.ZERO) != 0) && (crLoc.compareTo(BigDecimal.ZERO) == 0)
				&& (drLoc.compareTo(BigDecimal.ZERO) == 0)) {
			getModel().setValue("creditori", oriAmo, rowInt);
			getModel().setValue("debitori", null, rowInt);
		} else {
			getModel().setValue("debitori", oriAmo, rowInt);
			getModel().setValue("creditori", null, rowInt);
		}
	}

	/**
	 * Needs a book on the model. A missing exchange rate table, row currency or local currency is
	 * passed as id 0, together with the booked date.
	 */
	private int getPrecision(int rowIndex) {
		DynamicObject bookDyn = (DynamicObject) getModel().getValue("book");
		DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
		DynamicObject oriCur = (DynamicObject) getModel().getValue("currency", rowIndex);
		DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
		return GLUtil.getRatePrecision(exrateTableDyn == null ? 0L : exrateTableDyn.getLong("id"),
				oriCur == null ? 0L : oriCur.getLong("id"), curLoc == null ? 0L : curLoc.getLong("id"),
				(Date) getModel().getValue("bookeddate"));
	}

/*
 * Runs before each operation on the voucher edit form and either lets it proceed, adds operation
 * variables, or cancels it with a tip, error or confirm dialog. Submit does the most work: it
 * walks the entry rows once, collecting hard errors and soft warnings. It then queries reconciled
 * notices and account availability. Errors cancel the submit outright, while warnings open a
 * Yes/No confirm under callback id "submit". Save repeats the account checks without the amount
 * checks, and audit, unaudit, copy and the link operations each get a short guard.
 */
/**
 * Form plugin for the voucher bill; the override below may stop any form operation by calling
 * args.setCancel(true) before it executes.
 */

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Base-class checks run first, so a cancel set there is not undone here; the code below
		// only ever sets cancel to true.
		super.beforeDoOperation(args);
		IDataModel model = getModel();
		// Copy limits apply before the FormOperate branch, and a copy operation with key "copy"
		// also reaches the carry-over check further down.
		if(args.getSource() instanceof Copy) {
			VoucherUtil.copyLimit(this.getView(), args);
		}
		if (args.getSource() instanceof FormOperate){
			FormOperate formOp = (FormOperate) args.getSource();
			//通过操作变量传递编辑标识
			formOp.getOption().setVariableValue("edit_action",Boolean.TRUE.toString());
			VoucherOpOption.setEditAction(Boolean.TRUE);
			String operateKey = formOp.getOperateKey();
			if (formOp instanceof PrintPreview) { // 是否计算总页码
				formOp.getOption().setVariableValue("calculateTotalPage", Boolean.TRUE.toString());
			}
			switch (operateKey) {
				case "submit":
					// Set before any validation, so the variable is present even when this submit
					// ends up cancelled.
					formOp.getOption().setVariableValue("action_code_rule_op", Boolean.TRUE.toString());
					if (model.getValue("book") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请检查组织账簿信息，凭证不存在账簿信息。", "VoucherEdit_33",
								"fi-gl-formplugin"));
						args.setCancel(true);
						return;
					}
					// Source types "1" and "2" skip the original-amount/rate consistency check;
					// the other row checks still apply.
					boolean noCheckOriAmount = "2".equals(model.getValue("sourcetype")) || "1".equals(model.getValue("sourcetype"));
					boolean ignoreQPAConsistent = SystemParamHelper.getBooleanParam("ignoreqpaconsistent", this.getValueGetter().getOrgId(), false);
					boolean wfFlag = Boolean.parseBoolean((String) formOp.getOption().getVariables().get("wfAssignNextAllowPerson"));
					boolean isClearDiff = "true".equals(formOp.getOption().getVariableValue("submit_clearDiff", ""));
					// All submit checks are bypassed when the page cache holds "yes" under
					// "yes_submit", the workflow next-person flag is set, ignorewarn is true, or
					// this is a clear-difference submit; the else branch then resets the cache to
					// "no", so the bypass holds for one submit only.
					if (!"yes".equals(this.getPageCache().get("yes_submit")) && !wfFlag && !Boolean.parseBoolean(formOp.getOption().getVariableValue("ignorewarn", Boolean.FALSE.toString())) &&
							!isClearDiff) {
						DynamicObject localCur = (DynamicObject) model.getValue("localcur");
						if (null == localCur) {
							this.getView().showTipNotification(ResManager.loadKDString("该凭证没有设置本位币信息，请检查。", "VoucherEdit_34",
									"fi-gl-formplugin"));
							args.setCancel(true);
							return;
						}
						// The local currency's precision rounds the computed local amount, while
						// each row's own currency precision rounds the recomputed original
						// amounts.
						int amtprecision = localCur.getInt("amtprecision");
						long localCurId = localCur.getLong("id");
						StringBuilder warningMsg = new StringBuilder();
						DynamicObjectCollection entries = model.getEntryEntity("entries");
						//变更后的分录和序号关系
						Map<Long, Integer> changedEntryIdSeqMap = new HashMap(entries.size());
						//处理单据级、分录级校验逻辑
						List<String> entryErrorMsgList = new ArrayList(entries.size());
						//获取分录会计科目发生变更,对比序号
						Map<Integer, Long> seqAccountMap = new HashMap(entries.size());
						// One pass gathers three things: changed persisted entry ids by seq, seq
						// to account id for rows whose account changed, and per-row error and
						// warning text.
						for (DynamicObject entry : entries) {
							int seq = entry.getInt("seq");
							DynamicObject account = entry.getDynamicObject("account");
							if (account == null) {
								continue;
							}
							// 判断科目是否发生变更
							Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
							AtomicBoolean isAccountChanged = new AtomicBoolean(false);
							bizChangedProperties.forEach(x -> {
								if (x.getName().startsWith("account")) {
									isAccountChanged.set(true);
								}
							});
							if (isAccountChanged.get()) {
								seqAccountMap.put(seq, account.getLong("id"));
								// 科目不支持手工录入
								if (!account.getBoolean("ismanual") && !"b".equals(getValueGetter().getSourceType())) {
									entryErrorMsgList.add(String.format(ResManager.loadKDString("第%1$d行分录的科目%2$s不支持手工录入，请重新选择。",
											"VoucherEdit_59", "fi-gl-formplugin"), seq, account.getString("number")));
									continue;
								}
							}
							// Only rows with a positive id are recorded, so rows not yet saved are
							// never matched against notices.
							if (entry.getDataEntityState().isBizChanged()) {
								long entryId = entry.getLong("id");
								if (entryId > 0) {
									changedEntryIdSeqMap.put(entryId, seq);
								}
							}
							// Credit and debit originals are added, so a row's original amount is
							// whichever side holds a value.
							BigDecimal oriAmount = entry.getBigDecimal("creditori").add(entry.getBigDecimal("debitori"));
							DynamicObject currency = entry.getDynamicObject("currency");
							// A missing currency stops the submit at once with a tip instead of
							// joining the error list, so later rows are not checked.
							if (currency == null) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行分录币种为空，请录入币种。", "VoucherEdit_35", "fi-gl-formplugin"), seq));
								args.setCancel(true);
								return;
							}
							int curPrecision = currency.getInt("amtprecision");
							if (!noCheckOriAmount) {
								BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
								BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
								BigDecimal localRate = entry.getBigDecimal("localrate");
								RateType rateType = RateType.getRateType(entry.getString("ratetype"));
								long curId = currency.getLong("id");
								// Rows in the local currency skip the rate check entirely.
								if (curId != localCurId) {
									String rateStr = localRate.stripTrailingZeros().toPlainString();
									// ratePer is the rate's decimal count after trailing zeros are
									// stripped: 6.50 gives "6.5" and 1 place, 7.0000 gives "7"
									// with no point and falls back to 4 places.
									int ratePer = !rateStr.contains(".") ? 4 : rateStr.substring(rateStr.indexOf(".") + 1).length();
									IRateCalculator rateCalculator = rateType.getRateCalculator();
									// Five recomputations are made with the row's rate type: the
									// local amount from original times rate, the original from
									// each local side, and the rate from each local side.
									BigDecimal locAmount = rateCalculator.calLocAmount(localRate, oriAmount, amtprecision);
									BigDecimal calCreOri = rateCalculator.calOriAmount(localRate, creditLoc, curPrecision);
									BigDecimal calDeOri = rateCalculator.calOriAmount(localRate, debitLoc, curPrecision);
									BigDecimal calCreRate = rateCalculator.calRate(oriAmount, creditLoc, ratePer);
									BigDecimal calDeRate = rateCalculator.calRate(oriAmount, debitLoc, ratePer);
									// 原币金额或汇率为0，或原币、汇率与借贷方发生额均不一致时提示
									if (oriAmount.signum() == 0 || localRate.signum() == 0 || locAmount.compareTo(debitLoc) != 0 && locAmount.compareTo(creditLoc) != 0 && calCreOri.compareTo(oriAmount) != 0 && calDeOri.compareTo(oriAmount) != 0 && calCreRate.compareTo(localRate) != 0 && calDeRate.compareTo(localRate) != 0) {
										// The message wording, local side times rate versus
										// original times rate, follows the rate type's value.
										if (Boolean.TRUE.equals(rateType.getValue())) {
											warningMsg.append(String.format(ResManager.loadKDString("第%d条分录借贷方发生额*汇率不等于原币。", "VoucherEdit_70",
													"fi-gl-formplugin"), seq));
										} else {
											warningMsg.append(String.format(ResManager.loadKDString("第%d条分录原币*汇率不等于借贷方发生额。", "VoucherEdit_37",
													"fi-gl-formplugin"), seq));
										}
									}
								}
							}
							DynamicObject unit = entry.getDynamicObject("measureunit");
							//系统参数 ignoreqpaconsistent 开启时，数量*单价与原币金额不一致只作提示
							if (ignoreQPAConsistent && unit != null) {
								boolean consistencyCheck = QuantityAmountCalculator.consistencyCheck(entry.getBigDecimal("quantity"), unit.getInt("precision"), entry.getBigDecimal("price"), currency.getInt("priceprecision"), oriAmount, curPrecision, (this.getValueGetter().isReverse() || VoucherSourceType.fromEndingProcess(this.getValueGetter().getSourceType())));
								if (!consistencyCheck) {
									warningMsg.append(String.format(ResManager.loadKDString("第%1$d条分录数量*单价不等于原币金额。", "VoucherEdit_76", "fi-gl-formplugin"), seq));
								}
							}
						}
						//已勾稽的往来通知单、现金流量通知单对应的分录不能修改
						if (!changedEntryIdSeqMap.isEmpty()) {
							QFBuilder qfBuilder = new QFBuilder();
							qfBuilder.add("voucherentry", "in", changedEntryIdSeqMap.keySet());
							qfBuilder.add("checkstatus", "=", "1");
							DynamicObject acNoticeDyn = QueryServiceHelper.queryOne("gl_acnotice", "voucherentry", qfBuilder.toArray());
							if (acNoticeDyn != null) {
								long voucherentry = acNoticeDyn.getLong("voucherentry");
								int changedRowSeq = changedEntryIdSeqMap.get(voucherentry);
								this.getView().showTipNotification(ResManager.loadKDString("第%1$s行，科目%2$s：该行分录生成的往来通知单已被勾稽，请反勾稽往来通知单后再修改凭证。", "VoucherEdit_57", "fi-gl-formplugin",
										changedRowSeq, this.getValueGetter().getAccount(changedRowSeq - 1).getString("number")));
								args.setCancel(true);
								return;
							}
							DynamicObject cfNoticeDyn = QueryServiceHelper.queryOne("gl_cfnotice", "voucherentry", qfBuilder.toArray());
							if (cfNoticeDyn != null) {
								long voucherentry = cfNoticeDyn.getLong("voucherentry");
								int changedRowSeq = changedEntryIdSeqMap.get(voucherentry);
								this.getView().showTipNotification(ResManager.loadKDString("第%1$s行，科目%2$s：该行分录生成的现金流量通知单已被勾稽，请反勾稽现金流量通知单后再修改凭证。", "VoucherEdit_58", "fi-gl-formplugin",
										changedRowSeq, this.getValueGetter().getAccount(changedRowSeq - 1).getString("number")));
								args.setCancel(true);
								return;
							}
						}
						//可用性校验
						if (!seqAccountMap.isEmpty()) {
							Collection<Long> accountIds = seqAccountMap.values();
							QFilter idFilter = new QFilter("id", "in", accountIds);
							Set<Long> accountIdSet = AccountUtils.getAccountIdSet(
									getValueGetter().getOrgId(),
									getValueGetter().getAccountTableId(),
									getValueGetter().getPeriodId(),
									Boolean.TRUE,
									idFilter);
							seqAccountMap.forEach((k, v) -> {
								if (!accountIdSet.contains(v)) {
									//第%d行分录的科目当前组织不可用。
									entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。", "VoucherEdit_64",
											"fi-gl-formplugin"), k));
								}
							});
						}

						//核算维度&核算维度下的核算要素
						Optional<List<String>> checkResult = VoucherEditFlexValueChecker.check(getVoucherEditView());
						checkResult.ifPresent(entryErrorMsgList::addAll);
						// Errors are concatenated with no separator and the submit is cancelled;
						// the break leaves the switch, so warnings are not shown while errors
						// exist.
						if (!entryErrorMsgList.isEmpty()) {
							this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
							args.setCancel(true);
							break;
						}
						// Warnings cancel this submit and open a confirm whose answer comes back
						// to this plugin under callback id "submit".
						if (warningMsg.length() > 0) {
							this.getView().showConfirm(warningMsg.toString(), MessageBoxOptions.YesNo,
									new ConfirmCallBackListener("submit", this));
							args.setCancel(true);
						}
					} else {
						this.getPageCache().put("yes_submit", "no");
					}
					break;
				case "audit":
				case "vouchercheck":
					// Empty rows are cleared first, then a voucher with status "B" and unsaved
					// changes must be submitted before audit or voucher check.
					model.clearNoDataRow();
					if (model.getValue("billstatus").equals("B") && getModel().getDataChanged()) {
						this.getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。", "VoucherEdit_39",
								"fi-gl-formplugin"));
						args.setCancel(true);
					}
					break;
				case "unaudit":
					// The variable defaults to the string "null". Only "unaudit_confirm_yes" skips
					// the relation lookup, which is how a confirmed retry avoids a second prompt.
					String disableConfirm = formOp.getOption().getVariableValue("unaudit_confirm", "null");
					if (!disableConfirm.equals("unaudit_confirm_yes")) {
						DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation",
								"destvoucherid, srcvoucherid", new QFilter("srcvoucherid", "=", this.getValueGetter().getId()).toArray());
						if (!dyns.isEmpty()) {
							//凭证级联删除时，跳过提示
							Boolean syndel = (Boolean) GLUtil.getSystemParam("syndel", this.getValueGetter().getOrgId());
							if (syndel == null || !syndel) {
								this.getView().showConfirm(ResManager.loadKDString("存在“凭证协同关系”，执行“反审核”操作会保留目标凭证，是否继续？", "VoucherEdit_79", "fi-gl-formplugin"),
										MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBackId_unaudit", this));
								args.setCancel(true);
							}
						}
					}
					// Set on every unaudit, whether or not a confirm was raised.
					formOp.getOption().setVariableValue("unaudit_syndel_confirm_yes", "true");
					break;
				// Unlike submit, there is no return after a missing book, so the row checks below
				// still run and may add an error notification.
				case "save":
					if (model.getValue("book") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请检查组织账簿信息，凭证不存在账簿信息。", "VoucherEdit_33",
								"fi-gl-formplugin"));
						args.setCancel(true);
					}
					DynamicObjectCollection entries = model.getEntryEntity("entries");
					//处理单据级、分录级校验逻辑
					List<String> entryErrorMsgList = new ArrayList(entries.size());
					//获取分录会计科目发生变更,对比序号
					Map<Integer, Long> seqAccountMap = new HashMap(entries.size());
					// Save repeats the account manual-entry and availability checks but skips the
					// currency, rate and quantity checks.
					for (DynamicObject entry : entries) {
						// 判断科目是否发生变更
						DynamicObject accountDynObj = entry.getDynamicObject("account");//科目
						if(accountDynObj == null){
							continue;
						}
						Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
						AtomicBoolean isAccountChanged = new AtomicBoolean(false);
						bizChangedProperties.forEach(x -> {
							if (x.getName().startsWith("account")) {
								isAccountChanged.set(true);
							}
						});
						int seq = entry.getInt("seq");
						if (isAccountChanged.get()) {
							seqAccountMap.put(seq, accountDynObj.getLong("id"));
							// 科目不支持手工录入
							if (!accountDynObj.getBoolean("ismanual") && !"b".equals(getValueGetter().getSourceType())) {
								entryErrorMsgList.add(String.format(ResManager.loadKDString("第%1$d行分录的科目%2$s不支持手工录入，请重新选择。",
										"VoucherEdit_59", "fi-gl-formplugin"), seq,accountDynObj.getString("number")));
								continue;
							}
						}
						// A row with an assist group whose account is not marked isassist throws
						// KDBizException, which aborts the operation instead of adding to the
						// error list.
						if (!accountDynObj.getBoolean("isassist") && null != entry.getDynamicObject("assgrp")) {
							throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在核算维度错误数据，请联系系统管理员。", "VoucherEdit_56",
									"fi-gl-formplugin"), entry.getString("seq")));
						}
					}
					if (!seqAccountMap.isEmpty()) {
						Collection<Long> accountIds = seqAccountMap.values();
						QFilter idFilter = new QFilter("id", "in", accountIds);
						Set<Long> accountIdSet = AccountUtils.getAccountIdSet(
								getValueGetter().getOrgId(),
								getValueGetter().getAccountTableId(),
								getValueGetter().getPeriodId(),
								Boolean.TRUE,
								idFilter);
						seqAccountMap.forEach((k, v) -> {
							if (!accountIdSet.contains(v)) {
								//第%d行分录的科目当前组织不可用。
								entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。", "VoucherEdit_64",
										"fi-gl-formplugin"), k));
							}
						});
					}
					//核算维度&核算维度下的核算要素
					Optional<List<String>> checkResult = VoucherEditFlexValueChecker.check(getVoucherEditView());
					checkResult.ifPresent(entryErrorMsgList::addAll);
					if (!entryErrorMsgList.isEmpty()) {
						this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
						args.setCancel(true);
					}
					break;
				case "copy":
					// Vouchers recognised as balance carry-over vouchers cannot be copied.
					if(BalanceCarryOverUtils.isCarryOverVoucher((DynamicObject) model.getDataEntity())){
						this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。", "VoucherEdit_71",
								"fi-gl-formplugin"));
						args.setCancel(true);
					}
					break;
				case "uplinkbill":
					// linkBill(true) handles the upstream link and linkBill(false) the downstream
					// one.
					this.linkBill(true);
					break;
				case "downlinkbill":
					this.linkBill( false);
					break;
				default:
					break;
			}
		}
	}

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
/**
 * Form plugin that registers for many control events; the methods below cover dialog callbacks and
 * the cash-flow arithmetic for entry rows.
 */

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

/*
 * Keeps the rows of a voucher's entries consistent while the form is edited. It chooses an entry's
 * currency when its account changes and derives original amounts from the debit and credit fields.
 * It shows, hides and enables the currency and business-number columns, and checks a new booked
 * date against the accounting periods. Toolbar and field states are set from the check and audit
 * status, and the user panels are filled with names and like counts. The period step stores the
 * allowed period ids in the page cache under "ids", and updateCheckBars later reads that key to
 * keep the period field locked.
 */

	/**
	 * Chooses the currency of the entry row whose account just changed, in a fixed order: a
	 * "nocurrency" account forces the local currency. Otherwise the previous row's currency is
	 * carried over when the carry option allows it, and only then are the account's own currency
	 * rules applied.
	 */
	private void initCurrency(PropertyChangedArgs e) {

		IDataModel m = this.getModel();
		String billStatus = (String) m.getValue("billstatus");
		// Only statuses A and B are edited here; any other status leaves the row untouched.
		if (!"A".equals(billStatus) && !"B".equals(billStatus)) {
			return;
		}
		if (e.getChangeSet().length > 0) {
			ChangeData changeData = e.getChangeSet()[0];
			// A cleared account leaves the row's currency as it is.
			DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
			if (null == accoutDyn) {
				return;
			}
			int index = e.getChangeSet()[0].getRowIndex();
			DynamicObject localCur = (DynamicObject) m.getValue("localcur");
			// The voucher's local currency is the fallback for every branch below, so localcur
			// must be set when this runs.
			long curId = localCur.getLong("id");

			String currencyType = accoutDyn.getString("acctcurrency");
			if ("nocurrency".equals(currencyType)) {
				m.setValue("currency", curId, index);
				return;
			}

			// A value of zero or less means the row has no currency yet, which is the only case
			// where carry-over is tried.
			long currencyId = getValueGetter().getCurrencyId(index);
			boolean isAutoFill = VoucherCarryConfigServiceHelper.isCarry(getValueGetter().getOrgId(), ContextUtil.getUserId(),
					"currency");

			// 取上一个分录是否有币别值，有且在当前科目可以选择的币别中，填上
			if (currencyId <= 0 && isAutoFill && index != 0) {
				// Row 0 has no predecessor, so carry-over only ever reads the row above an index
				// of 1 or more.
				DynamicObject preCurrency = (DynamicObject) m.getValue("currency", index - 1);
				if (preCurrency != null && preCurrency.getPkValue() != null) {
					long preCurrencyId = Long.parseLong(preCurrency.getPkValue().toString());

					if ("descurrency".equals(currencyType)) {
						DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
						// For a "descurrency" account the previous currency is copied only if it
						// appears in the account's currency list; otherwise control falls through
						// to the normal rules below.
						Set<Long> ids = coll.stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
						if (ids.contains(preCurrencyId)) {
							m.setValue("currency", preCurrencyId, index);
							return;
						}
					} else if ("allcurrency".equals(currencyType)) {
						m.setValue("currency", preCurrencyId, index);
						return;
					}
				}
			}

			if ("descurrency".equals(currencyType)) {
				DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");

				// An account with an empty currency list falls back to the local currency.
				if (coll.isEmpty()) {
					m.setValue("currency", curId, index);
					return;
				}
				Set<Long> ids = coll.stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
				// Example with local currency 1: a list {1, 7} and row currency 7 keeps 7, and the
				// same list with row currency 0 gives 1. A list {7, 9} with row currency 0 gives
				// 7, the first listed entry.
				if (ids.contains(currencyId)) {
					/**
					 * 下一行，原来币别还存在可选值中
					 */
					return;
				}
				if (ids.contains(curId)) {
					m.setValue("currency", curId, index);
				} else {
					m.setValue("currency", coll.get(0).getLong("currency_id"), index);
				}
			} else {
				/**
				 * 下一行，原来币别还存在可选值中
				 */
				if (currencyId > 0) {
					// Any other account type keeps an existing currency and only fills an empty
					// one with the local currency.
					return;
				}
				m.setValue("currency", curId, index);
			}
		}
	}

	/**
	 * 加载分页或者分录数据的标志。
	 * 
	 */
	@Override
	public void loadData(LoadDataEventArgs e) {
		// Only sets this context flag on the model; no data is loaded or changed here.
		getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", true);
	}

	/**
	 * Recomputes oriamount for the rows counted by getPageSize and sets which columns are editable
	 * and shown. flag records that some row has a currency account, and isAc that some account has
	 * accheck set.
	 */
	private void initOriAMO() {
		IDataModel model = this.getModel();
		IFormView view = getView();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
		boolean flag = false;
		boolean isAc = false;
		EntryGrid grid = (EntryGrid) view.getControl("entries");
		int size = this.getPageSize(entyDyns, grid);
		for (int i = 0; i < size; i++) {
			DynamicObject dyn = (DynamicObject) entyDyns.get(i);
			// The non-zero side wins: debit 0 and credit 250 give 250, and debit 100 with credit 0
			// gives 100.
			if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
			} else {
				model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
			}
			DynamicObject account = dyn.getDynamicObject("account");
			// A row with a currency account locks only the rate, and only when isEqLocalCur holds
			// for that row. A row with no account or a "nocurrency" account locks both rate and
			// currency.
			if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
				flag = true;
				if (this.isEqLocalCur(i)) {
					view.setEnable(Boolean.valueOf(false), i, new String[] { "localrate" });
				}
			} else {
				view.setEnable(Boolean.valueOf(false), i, new String[] { "localrate", "currency" });
			}
			if (account != null) {
				// Business number and expiry date stay editable only on rows whose account has
				// accheck set.
				if (!account.getBoolean("accheck")) {
					view.setEnable(Boolean.valueOf(false), i, new String[] { "businessnum", "expiredate" });
				} else
					isAc = true;
			}
		}
		if (flag) {
			// Source type 2 passes the three rate columns without oriamount; every other source
			// also includes oriamount.
			if (model.getValue("sourcetype").equals("2")) {
				this.visibleAndWidth(true, 4, new String[] { "localrate", "currency", "ratetype" });
			} else {
				this.visibleAndWidth(true, 1, new String[] { "oriamount", "localrate", "currency", "ratetype" });
			}
		} else
			this.visibleAndWidth(false, 2, new String[] { "oriamount", "localrate", "currency", "ratetype" });
		if (isAc) {
			this.visibleAndWidth(true, 5, new String[] { "businessnum", "expiredate" });
		} else {
			// Unlike the row-data overload, this one also hides the business number and expiry
			// date columns when no row needs them.
			getView().setVisible(false, new String[] { "businessnum", "expiredate" });
		}
	}

	/**
	 * Applies the same column rules to a batch of rows from an event, using each row's own index.
	 * rowdata.get(0) is reached only after some row has set flag, so the list is not empty there.
	 */
	private void initOriAMO(List<RowDataEntity> rowdata) {
		IDataModel model = this.getModel();
		boolean flag = false;
		boolean isAc = false;
		for (RowDataEntity row : rowdata) {
			DynamicObject dyn = row.getDataEntity();
			DynamicObject account = dyn.getDynamicObject("account");
			int rowIndex = row.getRowIndex();
			if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
				flag = true;
				if (this.isEqLocalCur(rowIndex)) {
					getView().setEnable(Boolean.valueOf(false), row.getRowIndex(), new String[] { "localrate" });
				}
			} else {
				getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "localrate", "currency" });
			}
			if (account != null) {
				if (!account.getBoolean("accheck")) {
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "businessnum", "expiredate" });
				} else
					isAc = true;
			}
		}
		if (flag) {
			if (model.getValue("sourcetype").equals("2")) {
				this.visibleAndWidth(true, 4, new String[] { "localrate", "currency", "ratetype" });
			} else {
				this.visibleAndWidth(true, 1, new String[] { "oriamount", "localrate", "currency", "ratetype" });
				IDataEntityProperty oriAmtProp = rowdata.get(0).getDataEntity().getDataEntityType().getProperties()
						.get("oriamount");
				for (RowDataEntity row : rowdata) {
					DynamicObject entryDyn = row.getDataEntity();
					// Here oriamount is the sum of both sides rather than the non-zero one: debit
					// 100 and credit 0 give 100.
					oriAmtProp.setValue(entryDyn,
							entryDyn.getBigDecimal("debitori").add(entryDyn.getBigDecimal("creditori")));
					// Clearing the changed flag keeps this derived value from counting as a
					// business change on the entry.
					entryDyn.getDataEntityState().setBizChanged(oriAmtProp.getOrdinal(), false);
				}
			}
		} else
			this.visibleAndWidth(false, 2, new String[] { "oriamount", "localrate", "currency", "ratetype" });
		if (isAc) {
			this.visibleAndWidth(true, 5, new String[] { "businessnum", "expiredate" });
		}
	}

	/**
	 * Same non-zero-debit rule as initOriAMO, but over every entry row rather than one page, and
	 * without touching any column state.
	 */
	private void initOriAmt() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");

		for (int i = 0; i < entyDyns.size(); i++) {
			DynamicObject dyn = (DynamicObject) entyDyns.get(i);
			if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
			} else {
				model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
			}
		}

	}

	/**
	 * Validates a new booked date and moves the voucher to the matching period. Each rejection
	 * only shows a notification and returns, leaving the period value unchanged.
	 */
	private void dealPeriod(PropertyChangedArgs e) {

		if (e.getChangeSet().length == 0) {
			return;
		}
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			getView().showTipNotification(ResManager.loadKDString("记账日期不允许清空。", "VoucherEdit_43", "fi-gl-formplugin", new Object[0]));
			return;
		}

		String sourceType = getValueGetter().getSourceType();

		// The sourceType read above is used only to name the source in this message and in the
		// early return further down.
		if (!bookedDateCanBeChanged(getValueGetter().getPeriodDynObj(), (Date) newValue)) {
			// 判断修改后的日期是否符合期间设置
			getView().showTipNotification(
					String.format(ResManager.loadKDString("来源类型为“%1$s”的对应凭证，记账日期不支持跨期间变更，请检查配置。", "VoucherEdit_78",
							"fi-gl-formplugin", new Object[0]), VoucherSourceType.getTypeName(sourceType)));
			return;
		}
		IDataModel model = this.getModel();
		DynamicObject book = getValueGetter().getBook();
		if (book != null) {
			String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
			// More than one period can match a date; the last one in the returned collection
			// becomes the voucher's period.
			DynamicObjectCollection periodsByBookedDate = GLUtil.getPeriodByDate(
					(Date) e.getChangeSet()[0].getNewValue(), selectField, book.getLong("periodtype.id"));
			if (periodsByBookedDate == null || periodsByBookedDate.isEmpty()) {
				getView().showErrorNotification(String
						.format(ResManager.loadKDString("期间类型“%s”不存在记账日期所对应的会计期间，请先维护期间基础资料。", "VoucherEdit_44",
								"fi-gl-formplugin", new Object[0]),
								book.getDynamicObject("periodtype").getString("name")));
				return;
			}

			IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
			// Source type 1, and sources for which mechanismBookedDateEnable holds, stop here, so
			// neither the period field nor the "ids" cache is updated.
			if ("1".equals(sourceType) || mechanismBookedDateEnable(sourceType)) {
				return;
			}
			// 当前系统期间
			DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(pageCache.get("book_curperiod"),
					"bd_period", "id,number,name,isadjustperiod");
			boolean isLegalPeriod = false;
			if (curPeriod != null) {
				List<Long> openedPeriodIdList = GLUtil.getOpenPeriod(getValueGetter().getOrgId(), getValueGetter().getBookTypeId());;
				long curPeriodId = curPeriod.getLong("id");
				long periodId = ((DynamicObject) periodsByBookedDate.get(periodsByBookedDate.size() - 1)).getLong("id");
				// Scanning back from the last matching period, the date is legal if any matching
				// period is open for the org and book type, or has an id at or above the current
				// period's id.
				for (int i = periodsByBookedDate.size() - 1; i >= 0; i--) {
					DynamicObject periodDyn = (DynamicObject) periodsByBookedDate.get(i);
					long periodIdByDate = periodDyn.getLong("id");
					if (openedPeriodIdList.contains(periodIdByDate) || periodIdByDate >= curPeriodId) {
						isLegalPeriod = true;
						break;
					}
				}
				// An illegal date is only reported; the periods are still cached and the period is
				// still set below.
				if (!isLegalPeriod) {
					getView().showErrorNotification(ResManager.loadKDString("不能新增已结账期间凭证。", "VoucherEdit_46",
							"fi-gl-formplugin", new Object[0]));
				}
				// 缓存期间ID的集合
				this.cachePeriodId(periodsByBookedDate,
						curPeriodId == periodId && curPeriod.getBoolean("isadjustperiod"), periodId);
				// 更新期间
				model.setValue("period", periodId);
			}
		} else {
			// Without a book there is no period type to look periods up by.
			getView().showErrorNotification(ResManager
					.loadKDString("核算主体默认主账簿为空。", "VoucherEdit_47", "fi-gl-formplugin", new Object[0]));
		}
	}

	/**
	 * Decides whether the period field is editable and stores the choosable period ids in page
	 * cache "ids". The field is editable only when the date maps to more than one period and the
	 * chosen period is not the current adjustment period. The source must also not be 1, c or a
	 * mechanism-booked source.
	 */
	private void cachePeriodId(DynamicObjectCollection curPeriod, boolean curIsAdjust, long periodIdOnEdit) {
		// 如果系统期间是调整期，期间不允许修改
		String sourceType = getValueGetter().getSourceType();
		boolean enable = curPeriod.size() > 1 && !curIsAdjust && !"1".equals(sourceType)
				&& !"c".equals(sourceType) && !mechanismBookedDateEnable(sourceType);
		getView().setEnable(enable, new String[] { "period" });
		StringBuilder sb = new StringBuilder();
		if (enable) {
			for (DynamicObject dyn : curPeriod) {
				sb.append(dyn.getString("id"));
				sb.append(",");
			}
		} else {
			// Example: matching periods 11 and 12 with the field editable give "11,12,"; otherwise
			// only the chosen id is stored, e.g. "12".
			sb.append(periodIdOnEdit);
		}
		// updateCheckBars disables period when this string splits into one id. "11,12," splits
		// into two ids because String.split drops the trailing empty string.
		getPageCache().put("ids", sb.toString());
	}

	/**
	 * Writes an entered amount back to the row: the direction from entryDC, rate 1, and the value
	 * in both the needSave field and oriamount. For 500 entered, the row gets localrate 1,
	 * needSave 500 and oriamount 500. A cleared value changes nothing.
	 */
	private void dealEntryAmount(ChangeData[] data, String needSave, String entryDC) {// 处理分录以外币修改本位币
		IDataModel m = this.getModel();
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}
		int rowInt = data[0].getRowIndex();
		m.setValue("entrydc", entryDC, rowInt);
		m.setValue("localrate", new BigDecimal("1"), rowInt);
		m.setValue(needSave, newV, rowInt);
		m.setValue("oriamount", newV, rowInt);
	}

	/**
	 * Refreshes toolbar and field states. checkStatus "c" counts as checked and "b" as unchecked;
	 * submit shows only when unchecked and the status is A or B, and markerror only when the
	 * status is B.
	 */
	private void updateCheckBars(String checkStatus, boolean audited) {

		String status = getValueGetter().getStatus();
		boolean checked = "c".equals(checkStatus);
		boolean submitted = "B".equalsIgnoreCase(status);

		this.getView().setVisible(Boolean.valueOf(submitted), new String[] { "markerror" });
		this.getView().setVisible(Boolean
				.valueOf(!checked && ("A".equalsIgnoreCase(status) || submitted)),
				new String[] { "bar_submit" });

		IDataModel model = this.getModel();

		boolean unCheck = "b".equals(checkStatus);

		this.getView()
				.setVisible(Boolean.valueOf(!checked),
						new String[] { "entryadd", "entrydel", "entryin", "entryup", "entrydown", "copyline",
								"fillentry" });

		this.getView().setVisible(Boolean.valueOf(audited), new String[] { "bar_unaudit" });
		this.getView().setVisible(Boolean.valueOf(!audited), new String[] { "bar_audit" });

		boolean post = getVoucherEditView().getValueGetter().isPost();
		this.getView().setVisible(Boolean.valueOf(checked && !post), new String[] { "bar_uncheck" });
		this.getView().setVisible(Boolean.valueOf(unCheck), new String[] { "bar_check" });

		// For source type c, period, bookeddate and vouchertype are left out of this lock and keep
		// their current enable state.
		if ("c".equals(model.getValue("sourcetype"))) {
			this.getView().setEnable(Boolean.valueOf(!checked),
					new String[] { "bizdate", "attachment", "org", "booktype", "maincf", "entries" });
		} else {
			this.getView().setEnable(Boolean.valueOf(!checked),
					new String[] { "period", "bizdate", "bookeddate", "attachment", "org", "booktype",
							"vouchertype", "maincf", "entries" });
		}

		// suppcf is editable only while unchecked, not supplementary-adjusted, and with a maincf
		// value.
		this.getView()
				.setEnable(Boolean.valueOf(
						!checked && !VoucherUtil.isSuppAdjusted(model) && model.getValue("maincf") != null),
						new String[] { "suppcf" });

		getCacheManager().removeCache("entryRowClick");

		// The entryRowClick cache is removed just above, before this click is re-fired on the
		// current row.
		entryRowClick(new RowClickEvent(getControl("entries"), model.getEntryCurrentRowIndex("entries")));

		// Runs after the enable block above, so a single cached period id overrides it and keeps
		// period locked.
		String ids = getPageCache().get("ids");// 可更改的期间
		if (ids != null && ids.split(",").length == 1) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "period" });
		}
		this.getView().setVisible(Boolean.valueOf(!audited && !checked), new String[] { "bar_del" });
	}

	/**
	 * Controls are found by suffixing the field key: key k uses kname, kcount, kheart and karea.
	 * The area is shown only when the field holds a user, and a hidden area is never refilled.
	 */
	private void updateUserInfo(String key, boolean hide) {
		if (hide) {
			getView().setVisible(false, new String[] { key + "area" });
		} else {
			IDataModel model = getModel();
			DynamicObject user = (DynamicObject) model.getValue(key);
			if (user != null) {
				String modify = key + "name";
				String countKey = key + "count";
				String imageKey = key + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				long userId = user.getLong("id");
				// The like count is read for this one user; initUserInfo fetches counts for all
				// users in a single call instead.
				int heartCount = GLFabulousOperation.getFabulousOne(userId, null, false, true);

				setDefaultHeart(user.getLong("id"), heartCount, countKey, imageKey);

				getView().setVisible(true, new String[] { key + "area" });
			}
		}
	}

	/**
	 * Hides every user area first, then loads all referenced users and their like counts in one
	 * call each. It shows areas only for users found in the cache, and a missing count becomes 0.
	 */
	private void initUserInfo() {
		this.getView().setVisible(false,
				Voucher.ALL_USER.stream().map(prop -> prop + "area").toArray(String[]::new));
		Map<String, Long> userProp2UserId = Voucher.ALL_USER.stream()
				.filter(userProp -> getModel().getValue(userProp) != null)
				.collect(Collectors.toMap(userProp -> userProp, userProp -> getModel().getDataEntity().getLong(userProp + "_id")));
		Collection<Long> userIds = userProp2UserId.values();
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(userIds.toArray(), "bos_user");
		Map<Long, Integer> fabulousCount = GLFabulousOperation.getFabulous(userIds, null, false, true);
		userProp2UserId.forEach((userProp, userId) -> {
			DynamicObject user = users.get(userId);
			if (user != null) {
				String modify = userProp + "name";
				String countKey = userProp + "count";
				String imageKey = userProp + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				int heartCount = fabulousCount.get(userId) == null ? 0 : fabulousCount.get(userId);
				setDefaultHeart(userId, heartCount, countKey, imageKey);
				getView().setVisible(true, new String[] { userProp + "area" });
				// 刷新信息显示区域
				getView().updateView(userProp + "area");
			}
		});
	}

	/***
	 * 设置点赞数量和图标
	 */
	private void setDefaultHeart(long id, int heartCount, String countKey, String heartKey) {
		// 点赞
		Label count = this.getControl(countKey);
		// An id of 0 shows a zero count regardless of heartCount.
		if (id != 0) {
			count.setText(heartCount + "");
		} else {
			count.setText("0");
		}
		// The praised icon is set only when isThumbUp returns false; otherwise the image keeps its
		// current URL.
		if (!GLFabulousOperation.isThumbUp(id, "gl_voucher")) {
			Image img = this.getControl(heartKey);
			img.setUrl("/icons/pc/state/praised.png");
		}
	}

	/***
	 * 点赞
	 */
	private void dealHeart(String key) {
		// The user field is the heart control key with "heart" removed, so kheart maps to field k.
		String userKey = key.replace("heart", "");
		DynamicObject u = (DynamicObject) getModel().getValue(userKey);
		if (u != null) {
			long id = u.getLong("id");
			// A like is created only when isCanThumbUp allows it; the count is then reread so the
			// label shows the stored total.
			if (GLFabulousOperation.isCanThumbUp(id, "gl_voucher")) {
				GLFabulousOperation.createFabulous(id, "gl_voucher");
				// 获取点赞数量
				int heartCount = GLFabulousOperation.getFabulousOne(id, null, false, true);
				setDefaultHeart(id, heartCount, userKey + "count", key);
			}
		}
	}

/*
 * Handles user actions on the voucher edit form: label and button clicks, toolbar items and
 * hyperlinks on entry rows. Each action is routed by its control or field key to a picker dialog,
 * a ledger query or an in-form update. Dialogs are opened with a CloseCallBack whose action id
 * ("voucherabstract", "businessnum", "addfromtemplate") lets the close handler tell which
 * selection came back. Copying entry rows duplicates them in the model and clears fields that must
 * not carry over. It then replays row-creation, balance and cash-flow bookkeeping for each copy,
 * so totals and counters include the new rows. The page cache key "dealattach" keeps the
 * attachment panel's toggle state between requests.
 */
/**
 * The listener interfaces register this plugin for the form's control events; the handlers below
 * branch on the key of the control or field that raised the event.
 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// This is a suffix match, so any control whose key ends in "heart" goes to dealHeart
		// before the exact-key tests.
		if (key.endsWith("heart")) {
			dealHeart(key);
			return;
		}
		if ("dealattach".equals(key)) {

			Label dattach = (Label) getControl("dealattach");

			// The cached value is the state the next click should leave behind. "false" means the
			// panel is showing and is now hidden. Any other value, including no value on the first
			// click, shows the panel and stores "false".
			String isShow = (String) getPageCache().get("dealattach");
			if ("false".equals(isShow)) {
				dattach.setText(ResManager.loadKDString("管理附件", "VoucherEdit_48", "fi-gl-formplugin", new Object[0]));
				getView().setVisible(false, new String[] { "attachmentpanel" });
				getPageCache().put("dealattach", "true");
			} else {
				dattach.setText(ResManager.loadKDString("隐藏附件", "VoucherEdit_49", "fi-gl-formplugin", new Object[0]));
				getView().setVisible(true, new String[] { "attachmentpanel" });
				getPageCache().put("dealattach", "false");
			}
			return;
		}
		if ("edescription".equals(key)) {

			IDataModel m = getModel();
			// The abstract list is opened with org_id as a custom parameter, so the dialog is
			// refused until an org is chosen.
			if (m.getValue("org") == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择核算主体。", "VoucherEdit_50", "fi-gl-formplugin", new Object[0]));
				return;
			}

			FormShowParameter parameEdit = new FormShowParameter();
			parameEdit.setCustomParam("orgid", getModel().getValue("org_id"));
			VoucherUtil.showForm("gl_voucherabstract_list", ShowType.Modal, parameEdit,
					new CloseCallBack(this, "voucherabstract"), this.getView());
		}
		if ("businessnum".equals(key)) {
			IDataModel m = getModel();
			// All filters below come from the current entry row, and the account is required
			// because its master id and account table drive the reciprocal filters.
			int curIndex = m.getEntryCurrentRowIndex("entries");
			DynamicObject acct = (DynamicObject) m.getValue("account", curIndex);
			if (null == acct) {
				getView().showTipNotification(
						ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
				return;
			}
			// 核算维度
			DynamicObject assgrp = (DynamicObject) m.getValue("assgrp", curIndex);
			// The picker's QFilters are cumulative, so a record must match org, book type, account
			// master id, the reciprocal period filters, and the optional currency and permission
			// filters together.
			ListShowParameter show = ShowFormHelper.createShowListForm("gl_voucher_biznumber", true,
					2, true);
			show.setShowFilter(true);
			show.setShowQuickFilter(true);
			DynamicObject org = (DynamicObject) m.getValue("org");
			Long orgId = org.getLong("id");
			show.getListFilterParameter().getQFilters().add(new QFilter("org", "=", orgId));
			DynamicObject booktype = (DynamicObject) m.getValue("booktype");
			show.getListFilterParameter().getQFilters().add(new QFilter("booktype", "=", booktype.getLong("id")));
			Long accountMId = acct.getLong("masterid");
			show.getListFilterParameter().getQFilters().add(new QFilter("account", "=", accountMId));
			Long accountTableId = acct.getLong("accounttable_id");
			// Org, book type and period are dereferenced without null checks, so this branch
			// expects the voucher header to be filled in.
			Long periodId = ((DynamicObject) m.getValue("period")).getLong("id");
			IReciprocalService reciprocalService = (IReciprocalService) GLServiceFactory
					.getService(IReciprocalService.class);
			show.getListFilterParameter().getQFilters()
					.addAll(reciprocalService.getReciPeriodFilter(orgId, periodId, accountMId, accountTableId));
			if (null != assgrp) {
				// Dimension values travel to the list as a JSON custom parameter instead of a
				// QFilter, and are sent only when the row has an assgrp.
				Map<String, Set<Object>> propValues = ReciprocalUtils.getPropValues(assgrp, acct);
				show.setCustomParam("assgrpPropValues", SerializationUtils.toJsonString(propValues));
			}
			Long entryId = (Long) m.getValue("entries.id", curIndex);
			// An entry id of 0 adds no exclusion. Any other id filters out records whose
			// voucherentry is this same row.
			if (!entryId.equals(0L)) {
				show.getListFilterParameter().getQFilters().add(new QFilter("voucherentry", "!=", entryId));
			}
			DynamicObject currencyDyn = (DynamicObject) m.getValue("currency", curIndex);
			if (currencyDyn != null) {
				show.getListFilterParameter().getQFilters()
						.add(new QFilter("currency", "=", currencyDyn.getLong("id")));
			}
			show.getListFilterParameter().getQFilters().add(new QFilter("status", "!=", "2"));
			// 按特殊权限规则过滤
			ITimeService timeService = (ITimeService) getView().getService(ITimeService.class);
			IUserService userService = (IUserService) getView().getService(IUserService.class);
			// A null or empty rule id leaves the list without the special-permission filter;
			// otherwise the filter built from that rule is added.
			String ruleId = ReciprocalUtils.checkSpecialPerm(true);
			if (StringUtils.isNotEmpty(ruleId)) {
				QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
				show.getListFilterParameter().getQFilters().add(qFilter);
			}
			show.setCloseCallBack(new CloseCallBack(this, "businessnum"));
			getView().showForm(show);
		}
		if ("curbal".equals(key)) {
			IDataModel model = getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			// hyperSublidger rejects indexes below the entry collection's start row. When no row
			// is current this index is -1, which that check catches if the collection starts at 0.
			hyperSublidger(rowIndex);

		}
		if ("endbal".equals(key)) {
			IDataModel model = getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			hyperSubsidiaryledger(rowIndex);

		}
		if ("hide".equals(key)) {
			closeTips("notifyflexpanel");
		}

		if ("ignore".equals(key)) {
			closeTips("notifyflexpanel");
			// Unlike "hide", this also stores a RecordType.SHOW_NOTICE record through
			// UnSupportAntiPostUtil after closing the panel.
			UnSupportAntiPostUtil.saveFinishRecode(RecordType.SHOW_NOTICE);
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Toolbar items are matched by item key; unknown keys fall to default and do nothing.
		switch (evt.getItemKey()) {
		case "addfromtemplate":
			// Only enabled templates of manual apply type are listed. The org and book type
			// filters and custom params are added only when those header fields are set. With an
			// empty header, templates of every org and book type appear.
			ListShowParameter param = ShowFormHelper.createShowListForm("gl_templatevoucher",
                    false, 0);
			ListFilterParameter listFilterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(new QFilter("enable", "=", "1"));
			qFilters.add(new QFilter("applytype", "=", ApplyType.MANUAL.getType()));
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (null != org) {
				qFilters.add(new QFilter("group.org", "=", org.getPkValue()));
				param.setCustomParam("org", org.getPkValue().toString());
			}
			DynamicObject booktype = (DynamicObject) getModel().getValue("booktype");
			if (null != booktype) {
				qFilters.add(new QFilter("bookstype", "=", booktype.getPkValue()));
				param.setCustomParam("booktype", booktype.getPkValue().toString());
			}
			param.setCloseCallBack(new CloseCallBack(this, "addfromtemplate"));
			getView().showForm(param);
			break;
		case "entrydel":
			// After a row is deleted, the quantity columns stay visible only if some remaining
			// row's account has isqty set. When sourcetype is "2" they are hidden regardless.
			boolean isShow = false;
			DynamicObjectCollection collection = getModel().getEntryEntity("entries");
			for (DynamicObject dyo : collection) {
				if (dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")) {
					isShow = true;
					break;
				}
			}
			if (!getModel().getValue("sourcetype").equals("2")) {
				getView().setVisible(isShow, new String[] { "measureunit", "price", "quantity" });
			} else {
				getView().setVisible(false, new String[] { "measureunit", "price", "quantity" });
			}
			break;
		case "viewinvoice":
			ViewInvoiceExecutor.getINSTANCE().execute(getView());
			break;
		case "copyline":
			EntryGrid grid = (EntryGrid) getControl("entries");
			int rows[] = grid.getSelectRows();
			if (rows.length == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("请选中一行再进行操作。", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
				return;
			}
			int curIndex = rows[0];
			if (curIndex >= 0) {
				// The resource from setCopyingLine is closed when copyLine returns or throws, so
				// the copying state spans exactly the copy.
				try (VoucherEditView.SafeAutoCloseable ignore = getVoucherEditView().setCopyingLine()) {
					copyLine(rows, grid);
				}
			}
			// The sum is recomputed after the copied rows exist. The focus row is then replayed
			// through entryRowClick with a synthetic event, so row-dependent handling runs as if
			// the user had clicked it.
			caclSumDebitLocalAmt();
			int focusRowIndex = grid.getEntryState().getFocusRow();
			entryRowClick(new RowClickEvent(grid, focusRowIndex));
			break;
		case "showbal":
			getService(VoucherEditShowBalanceService.class).showBalance();
			break;
		case "querysubsidiaryledger":
			int rowIndex = getModel().getEntryCurrentRowIndex("entries");
			// With no current row the index is -1, and the subsidiary ledger query is skipped.
			if (rowIndex == -1) {
				return;
			}
			hyperSubsidiaryledger(rowIndex);
			break;
		case "printsetting":
			VoucherUtil.showPrintSetting(getView());
			break;
		case "vouchersetting":
			this.showVoucherOptions();
			break;
		case "assgrpdefval":
			VoucherUtil.showAssgrpDefVal(getModel(), getView());
			break;
		case "clearcash":
			clearCashflow(false);
			break;
		case "analyzecash": 
			new CashFlowAnalyzer().analyzeVoucherForm(getView());
			break;
		default:
			break;
		}
	}

	// 在右侧面板中展示关联的异构系统凭证
	private void showIsomerismVch() {
		// The id is turned into text and parsed, so the model value must print as a plain number.
		// An empty URL shows an error and leaves the split panel unchanged.
		String url = ImrVoucherUtil.getUrl(Long.parseLong(getModel().getValue("id") + ""));
		if (StringUtils.isEmpty(url)) {
			getView().showErrorNotification(
					ResManager.loadKDString("无法找到对应的异构系统凭证，请维护关联关系。", "VoucherEdit_73",
							"fi-gl-formplugin", new Object[0]));
			return;
		}
		SplitContainer splitContainer = (SplitContainer) getControl("splitcontainerap1");
		// The right-hand split panel is expanded before the Html control gets the iframe, so the
		// linked page is visible.
		splitContainer.setCollapse("splitpanelap1", false);
		String htmlContent = "";
		htmlContent = "<iframe src='" + url + "' ></iframe >";
		Html htmlap = (Html) getView().getControl("htmlap");
		htmlap.setConent(htmlContent);
	}

	private void copyLine(int[] copyLines, EntryGrid grid) {
		IDataModel m = getModel();
		m.copyEntryRow("entries", copyLines, false,true);
		// The last element of copyLines is taken as the highest selected row, and the copies are
		// treated as the rows directly after it. For copyLines {2, 5}, rows 6 and 7 are reset,
		// maxLine ends at 7, and row 7 is selected.
		int maxLine = copyLines[copyLines.length - 1];
		// The field resets run between beginInit and endInit, in the model's init mode. The
		// entries grid and the cash panel are then refreshed explicitly with updateView.
		m.beginInit();
		for (int i = 0; i < copyLines.length; i++) {
			maxLine++;
			m.setValue("accountingtype", null, maxLine);
			m.setValue("isdap", null, maxLine);
			m.setValue("biznumrecord", null, maxLine);
			m.setValue("eorg", null, maxLine);
			m.setValue("eperiod", null, maxLine);
			afterCopyLine(maxLine);
		}
		m.endInit();
		getView().updateView("entries");
		getView().updateView("cashpanelap");
		grid.selectRows(maxLine);
	}

	// 复制分录，除了基础数据改变项，其它业务逻辑要补齐的地方
	private void afterCopyLine(int newEntryRowIndex) {
		// The aspect plugins get the same create notification a new row would raise, carrying the
		// copied row's entity and index.
		getAspectPluginProxy().fireOnCreate(new CreateRowEventArgs(getVoucherEditView(),
				getModel().getEntryRowEntity("entries", newEntryRowIndex), newEntryRowIndex));
		//更新账簿余额
		updateAccountBalance(newEntryRowIndex, "debit", BigDecimal.ZERO,
				getValueGetter().getDebitLocal(newEntryRowIndex));
		updateAccountBalance(newEntryRowIndex, "credit", BigDecimal.ZERO,
				getValueGetter().getCreditLocal(newEntryRowIndex));
		//更新现金流量合计，总额，原币总额
		BigDecimal debitLocal = getValueGetter().getDebitLocal(newEntryRowIndex);
		BigDecimal creditLocal = getValueGetter().getCreditLocal(newEntryRowIndex);
		// The net local amount drives the totals. For example, debit 100 and credit 0 give +100,
		// and debit 0 and credit 30 give -30.
		BigDecimal diffAmount = debitLocal.subtract(creditLocal);
		BigDecimal debitOri = getValueGetter().getDebitOriAmt(newEntryRowIndex);
		BigDecimal creditOri = getValueGetter().getCreditOriAmt(newEntryRowIndex);
		BigDecimal diffAmountOri = debitOri.subtract(creditOri);
		DynamicObject account = getValueGetter().getAccount(newEntryRowIndex);
		// Budget-type accounts return here, after the balance update, so their copies change no
		// cash-flow totals or counters.
		if (account != null && AccountType.isBudgetType(account.getLong("accounttype_id"))) {
			return;
		}
		VoucherEditCashFlowCounter cashFlowCounter = getService(VoucherEditCashFlowCounter.class);
		//更新现金流量项目总额，已用，未用 + 原币
		VoucherCashFlowOriManager cashFlowOriManager = getService(VoucherCashFlowOriManager.class);
		if (GLUtil.isCashAcct(account)) {
			BigDecimal cashTotal = getValueGetter().getCashTotal();
			cashTotal = cashTotal.add(diffAmount);
			getModel().setValue("cashtotal", cashTotal);
			cashFlowOriManager.addAndSetTotalValue("oricashtotal",diffAmountOri,true);
			BigDecimal cashUnused = getValueGetter().getCashUnused();
			cashUnused = cashUnused.add(diffAmount);
			getModel().setValue("cashunused", cashUnused);
			cashFlowOriManager.addAndSetTotalValue("oricashunused",diffAmountOri,true);
			// A negative stored count is clamped to 0 before the increment, so -1 becomes 1 and 4
			// becomes 5. The PL and non-cash non-PL counters below follow the same rule.
			int cashCount = Math.max(cashFlowCounter.getCashCount(), 0);
			cashCount = ++cashCount;
			cashFlowCounter.setCashCount(cashCount);
		}
		if (GLUtil.isPLAcct(account)) {
			BigDecimal plTotal = getValueGetter().getPlTotal();
			plTotal = plTotal.add(diffAmount);
			getModel().setValue("pltotal", plTotal);
			cashFlowOriManager.addAndSetTotalValue("oripltotal",diffAmountOri,true);
			BigDecimal plUnused = getValueGetter().getPlUnused();
			plUnused = plUnused.add(diffAmount);
			getModel().setValue("plunused", plUnused);
			cashFlowOriManager.addAndSetTotalValue("oriplunused",diffAmountOri,true);
			int plCount = Math.max(cashFlowCounter.getPLCount(), 0);
			plCount = ++plCount;
			cashFlowCounter.setPLCount(plCount);
		}
		if (GLUtil.isNCashNPLAcct(account)) {
			int nonCashNonPLCount = Math.max(cashFlowCounter.getNonCashNonPLCount(), 0);
			nonCashNonPLCount = ++nonCashNonPLCount;
			cashFlowCounter.setNonCashNonPLCount(nonCashNonPLCount);
		}

		DynamicObject mainCfItem = getValueGetter().getMainCfItem(newEntryRowIndex);
		if (mainCfItem != null) {
			//更新现金流量项目未用 + 原币 
			if ("o".equals(mainCfItem.getString("direction"))) {
				getModel().setValue("cashunused",
						getValueGetter().getCashUnused().add(getValueGetter().getMainCfAmount(newEntryRowIndex)));
				cashFlowOriManager.addAndSetTotalValue("oricashunused",getValueGetter().getMainCfOriAmount(newEntryRowIndex),false);
			} else {
				getModel().setValue("cashunused",
						getValueGetter().getCashUnused().subtract(getValueGetter().getMainCfAmount(newEntryRowIndex)));
				cashFlowOriManager.addAndSetTotalValue("oricashunused",getValueGetter().getMainCfOriAmount(newEntryRowIndex).negate(),false);
			}
		}
		DynamicObject suppCfItem = getValueGetter().getSuppCfItem(newEntryRowIndex);
		// The supplementary item's amount is always subtracted from plunused, in both local and
		// original currency, whatever its direction.
		if (suppCfItem != null) {
			getModel().setValue("plunused",
					getValueGetter().getPlUnused().subtract(getValueGetter().getSuppCfAmount(newEntryRowIndex)));
			//更新现金流量项目未用 + 原币  
			cashFlowOriManager.addAndSetTotalValue("oriplunused",getValueGetter().getSuppCfOriAmount(newEntryRowIndex).negate(),false);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

		String key = evt.getFieldName();
		if ("account".equals(key)) {

			String status = (String) getModel().getValue("billstatus");

			if ("C".equals(status)) {
				int rowIndex = evt.getRowIndex();
				// The account link queries by the row's account and currency through
				// hyperSublidger, while the assgrp link goes to hyperSubsidiaryledger.
				hyperSublidger(rowIndex);
			}

		} else if ("assgrp".equals(key)) {

			String status = (String) getModel().getValue("billstatus");

			if ("C".equals(status)) {
				int rowIndex = evt.getRowIndex();
				hyperSubsidiaryledger(rowIndex);
			}

		}
	}

	/**
	 * 按分录行的科目和币别联查明细账
	 * 
	 * @param rowIndex 分录行号
	 */
	private void hyperSublidger(int rowIndex) {
		IDataModel model = getModel();
		// The whole voucher entity is passed to VoucherUtil.hyperSublidger along with the row's
		// account, currency and account table ids.
		DynamicObject voucher = (DynamicObject) model.getDataEntity(true);
		int startRowIndex = (int) model.getEntryEntity("entries").getStartRowIndex();
		// Rows before the entry collection's start index are not in the loaded data. For example,
		// with a start index of 50, row 10 only shows a tip asking the user to reselect.
		if (rowIndex < startRowIndex) {
			getView().showTipNotification(
					ResManager.loadKDString("当前选中行数据不存在，请重新选择分录行后再继续联查。",
							"VoucherEdit_17",
							"fi-gl-formplugin", new Object[0])
			);
		} else {
			long acctId = (Long) model.getValue(Voucher.id_("account"), rowIndex);
			DynamicObject account = (DynamicObject) model.getValue("account", rowIndex);
			// Without an account object the account table id stays 0, while the account and
			// currency ids are still read from the row's id fields.
			long accountTableId = 0;
			if (account != null) {
				accountTableId = account.getLong("accounttable_id");
			}
			long curId = (Long) model.getValue(Voucher.id_("currency"), rowIndex);
			VoucherUtil.hyperSublidger(voucher, acctId, curId, getView(), accountTableId);
		}
	}

/*
 * Backs a voucher entry form: it drills from an entry row into its subsidiary ledger, packs the
 * voucher into maps for a modal template-output form, and handles values returned by the dialogs
 * it opens. A chosen template voucher replaces all entries and copies its header values. Chosen
 * business numbers fill the current row, or add rows below it, with amounts and exchange rates.
 * All reads and writes go through the shared form model. Bulk row changes are made between
 * beginInit and endInit, and the totals and the grid are then refreshed by hand.
 */
/**
 * Registers for many form events; the members shown here handle row drill-through, template output
 * and dialog close callbacks.
 */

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
                // the current row's amounts are already in the running totals
                BigDecimal oldDebit = getValueGetter().getDebitLocal(curIndex);
                BigDecimal oldCredit = getValueGetter().getCreditLocal(curIndex);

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
                    updateAccountBalance(curIndex, "debit", i == 0 ? oldDebit : BigDecimal.ZERO, getValueGetter().getDebitLocal(curIndex));
                    // The totals are updated here because beginInit suppressed the change events;
                    // an inserted row had no amount before.
                    updateAccountBalance(curIndex, "credit", i == 0 ? oldCredit : BigDecimal.ZERO, getValueGetter().getCreditLocal(curIndex));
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

/*
 * Drives the voucher edit page's reaction to finished operations and to user events on the entry
 * grid and tabs. afterDoOperation is the hub: it first hands every event to the navigation
 * service, then uses the operation key and result to refresh enablement, visibility, user-info
 * fields, check bars and notices, and opens follow-up pages such as images, reversed vouchers or
 * the budget confirmation. A set of private helpers copies carried fields from the row above into
 * an empty current row. Which fields are carried comes from a carry configuration, and each field
 * has its own account rules. Other helpers balance one row against all others, toggle the quantity
 * columns and open the options form. Flags shared across calls live in the page cache (autosave,
 * lockCash, lockac) and in the cache manager (whether the relation tab has been shown).
 */
/**
 * Of the listener methods, only tabSelected and cellClick have a body; cellDoubleClick
 * deliberately does nothing.
 */

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// The navigation service runs before the null-result check, so it sees every operation,
		// including those that carry no OperationResult.
		this.getService(VoucherEditNavigationEntryService.class).afterDoOperation(evt);
		OperationResult operationResult = evt.getOperationResult();
		if (operationResult == null) {
			return;
		}
        // A successful save-and-new or submit-and-new moves on to a fresh bill, so none of the
        // refreshing below is applied to it.
        if (evt.getOperationResult().isSuccess() && (evt.getSource() instanceof SaveAndNew || evt.getSource() instanceof SubmitAndNew)) {
            return;
        }
        IDataModel model = this.getModel();
		// The image review demarcation point comes from the bill parameters and defaults to
		// submit; the image view button is enabled only when imageReviewIsEnable accepts that
		// value for the current voucher.
		String enableParam = BillParamUtil.getStringValue("83bfebc8000017ac",
				"fi.gl.ImageReviewDemarcationPoint", "submit");
		this.getView().setEnable(imageReviewIsEnable(enableParam, getValueGetter()),
				new String[]{"bar_view1"});
		String operateKey = evt.getOperateKey();
		this.getVoucherEditView().setBudgetVisiable();
		if (operateKey.equals("submit") && operationResult.isSuccess()) {
			this.getPageCache().put("lockCash", "false");
			this.getPageCache().put("lockac", "false");
			setQtyVisible();
			updateCheckBars((String) model.getValue("ischeck"),
					"C".equals(model.getValue("billstatus")));
			isReciprocal();
			dapDeal();
			setBillnoEnable();
			// 多主业务组织字段显隐
			setMulTenantVisitableAndEnable();
		} else if (operateKey.equals("audit") && operationResult.isSuccess()) {
			// A successful audit hides the flex fields here and also runs the separate audit block
			// further down.
			hideFlex();
		} else if (operateKey.equals("save")) {
			if (operationResult != null && operationResult.isSuccess()) {
				this.getView().setVisible(true, new String[]{"viewinvoice"});
			}
			// autosave is written only once; an existing value in the page cache is kept.
			if (this.getPageCache().get("autosave") == null) {
				this.getPageCache().put("autosave", "true");
			}
			updateCheckBars((String) model.getValue("ischeck"),
					"C".equals(model.getValue("billstatus")));
			updateUserInfo("submitter", false);
			dapDeal();
			this.getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal(true);
			afterLoadDataManage();
		}
		// Everything in this block needs success. The key checks are independent ifs, so the one
		// matching operateKey runs in addition to any branch above.
		if (operationResult != null && operationResult.isSuccess()) {
			Long orgId = (Long) model.getValue(GLField.id_("org"));
			// Notices are raised only when the org's notice trigger timing lists this operation
			// key.
			if (NoticeUtils.getTriggerTiming(orgId).getTriggerOperationKeys().contains(operateKey)) {
				// The row handed to the notice handler is the current entry row, capped at the
				// last row and never below the head row index. For example, with 5 rows, current
				// row 7 and head index 0 it is max(0, min(4, 7)) = 4; with current row -1 it is
				// max(0, -1) = 0.
				int rowIndex = Math.max(this.getVoucherEditView().getHeadRowIndex(),
						Math.min(model.getEntryRowCount("entries") - 1,
								model.getEntryCurrentRowIndex("entries")));
				VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(
						new RowClickEvent(this.getControl("entries"), rowIndex), this.getView(),
						orgId, (String) model.getValue("billstatus"));
			}
			// A successful submit also ran the submit branch above. This part refreshes the user
			// fields, stops the progress bar and clears the dirty flag last, so the values just
			// refreshed do not leave the voucher marked as changed.
			if ("submit".equals(operateKey)) {
				updateUserInfo("creator", false);
				updateUserInfo("cashier", false);
				updateUserInfo("submitter", false);
				afterLoadDataManage();
				this.getView().updateView("entries");
				ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
				bar.stop();
				model.setDataChanged(false);
			}
			if ("post".equals(operateKey)) {
				updateUserInfo("poster", false);
				this.getView().setVisible(false, new String[]{"bar_uncheck"});
				afterLoadDataManage();
			}
			if ("antipost".equals(operateKey)) {
				afterLoadDataManage();
				updateUserInfo("poster", true);
				// The uncheck button comes back after anti-posting only when ischeck is c.
				if ("c".equals(model.getValue("ischeck"))) {
					this.getView().setVisible(true, new String[]{"bar_uncheck"});
				}
			}
			if ("audit".equals(operateKey)) {
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				dapDeal();
				updateUserInfo("auditor", false);
				afterLoadDataManage();
				autoMoveDown();
			}
			if ("unaudit".equals(operateKey)) {
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				updateUserInfo("auditor", true);
				this.getView().setVisible(true, new String[]{"assgrp"});
				setBillnoEnable();
				isReciprocal();
				afterLoadDataManage();
				dapDeal();
				this.getView().updateView("entries");
			}
			if ("vouchercheck".equals(operateKey)) {
				updateUserInfo("cashier", false);
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				dapDeal();
				afterLoadDataManage();
			}
			if ("voucheruncheck".equals(operateKey)) {
				updateUserInfo("cashier", true);
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				dapDeal();
				afterLoadDataManage();
			}
			if ("generatebudget".equals(operateKey)) {
				if (getModel().getEntryEntity("entries").stream()
						.anyMatch(row -> AccountingType.BUDGET.getValue()
								.equals(row.getString("accountingtype")))) {
					this.getView().showConfirm(ResManager.loadKDString("凭证已有预算会计分录，是否继续生成？",
							"VoucherEdit_74", GLApp.instance.formpluginModule(), new Object[0]),
							MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("generatebudget", this));
				} else {
					execGenerateBudget();
				}
			}
		}
		// 提交失败时将 ischeck 从 c 回退为 b
		if (operationResult != null && !operationResult.isSuccess() && "submit".equals(operateKey)
				&& model.getValue("billstatus").equals("A") && model.getValue("ischeck").equals(
						"c")) {
			model.setValue("ischeck", "b");
		}
		// The checks from here on are keyed on the operation alone and run whatever the result,
		// unless a branch tests success itself.
		if ("voucherimage".equals(operateKey)) {
			String[] urls = new VoucherImageView().showImage(this.getView(),
					this.getModel().getDataEntity().getPkValue());
			// A null or empty URL array gives a message; otherwise each image URL is opened in
			// turn.
			if (urls == null || urls.length == 0) {
				this.getView().showMessage(ResManager.loadKDString("该凭证没有对应的单据影像。",
						"VoucherEdit_54", "fi-gl-formplugin", new Object[0]));
			} else {
				for (String url : urls) {
					this.getView().openUrl(url);
				}
			}
		} else if ("voucheragainst".equals(operateKey) || "bluewriteoff".equals(operateKey)) {
			OperationResult result = evt.getOperationResult();
			if (null != result && result.isSuccess()) {
				// Opens the vouchers whose primary keys the operation reports as successful.
				List<Object> successPkIds = result.getSuccessPkIds();
				VoucherAgainst.openVoucher(this.getView(), successPkIds);
			}

		} else if ("comparevch".equals(operateKey)) {
			showIsomerismVch();
		}
		// Every operation except close re-fires tabSelected for the current tab.
		if (!operateKey.equals("close")) {
			selectCurrenTab();
		}
		if (operateKey.equals("showelecreceipt")) {
			new VoucherElecreceiptView(this.getView())
					.showElecReceipt((Long) this.getModel().getDataEntity().getPkValue());
		}
		if (operateKey.equals("outputtotemplate")) {
			// 检查是否有组织账簿
			if (this.getModel().getValue("book") == null) {
				this.getView()
						.showTipNotification(ResManager
								.loadKDString("请检查组织账簿信息，凭证不存在账簿信息。",
										"VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
				return;
			}
			dealOutTemp();
		}
		this.getVoucherEditView().setEntryAddAndDeleteIconVisible();
	}

	/**
	 * 描述:设置单据编号是否允许编辑
	 */
	private void setBillnoEnable() {
		DynamicObject voucherDO = this.getModel().getDataEntity();
		long orgId = voucherDO.getLong("org_id");
		CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
		// The bill number stays editable unless a code rule of type B exists for the voucher's org
		// and forbids changes; with no rule it stays editable.
		if (null != coderule && !coderule.getIsModifiable()) {
			this.getView().setEnable(false, new String[]{"billno"});
		} else {
			this.getView().setEnable(true, new String[]{"billno"});
		}
	}

	/**
	 * 选中当前活动页签
	 */
	private void selectCurrenTab() {
		Tab tab = (Tab) this.getControl("itemtabap");
		String currentTab = tab.getCurrentTab();
		// Builds a TabSelectEvent for the tab already shown, so the relation view is built lazily
		// even when the relation tab was open before the operation.
		TabSelectEvent tabSel = new TabSelectEvent(tab, currentTab);
		tabSelected(tabSel);
	}

	private void fieldAutoFill(int rowIndex) {
		// Row 0 has no row above it to copy from, so nothing is carried into it.
		if (rowIndex == 0) {
			return;
		}
		VoucherCarryConfig config = VoucherCarryConfigServiceHelper.get(getValueGetter().getOrgId(),
				ContextUtil.getUserId());
		for (CarryKey field : CarryKey.values()) {
			if (config.isCarry(field)) {
				// For each carry key the config enables for this org and user, the key's voucher
				// field picks a helper by value type. Fields not listed here are ignored.
				switch (field.getVoucherField()) {
				case "edescription":
				case "businessnum":
					autoFillString(field, rowIndex);
					break;
				case "account":
				case "measureunit":
				case "currency":
				case "comassist1":
				case "comassist2":
					autoFillDynamicObject(field, rowIndex);
					break;
				case "quantity":
				case "price":
				case "oriamount":
				case "localrate":
					autoFillBigDecimal(field, rowIndex);
					break;
				case "expiredate":
				case "ebizdate":
					autoFillDate(field, rowIndex);
					break;
				default:
					break;
				}
			}
		}
	}

	private void autoFillString(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		// The business number is carried only when the row has an account with accheck set.
		if ("businessnum".equals(voucherField)) {
			DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
			if (account == null) {
				return;
			}
			if (!account.getBoolean("accheck")) {
				return;
			}
		}
		// Only a blank cell is filled, and only from a non-blank cell above. For example, an empty
		// description under "Rent" becomes "Rent", while an existing description is kept.
		String str = (String) getModel().getValue(voucherField, curIndex);
		if (StringUtils.isNotBlank(str)) {
			return;
		}
		String preStr = (String) getModel().getValue(voucherField, curIndex - 1);
		if (StringUtils.isBlank(preStr)) {
			return;
		}
		getModel().setValue(voucherField, preStr, curIndex);
	}

	private void autoFillDynamicObject(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		DynamicObject accountDyn = (DynamicObject) getModel().getValue("account", curIndex);
		// Fields other than account need an account on the row. A measure unit is carried only for
		// an account with isqty set, and a currency is not carried for a nocurrency account.
		if (!"account".equals(voucherField)) {
			if (accountDyn == null) {
				return;
			}
			if ("measureunit".equals(voucherField) && !accountDyn.getBoolean("isqty")) {
				return;
			}
			if ("currency".equals(voucherField)) {
				String acctCurrency = accountDyn.getString("acctcurrency");
				if ("nocurrency".equals(acctCurrency)) {
					return;
				}
			}
		}
		// Only an empty reference cell is filled, and only from a non-empty cell in the row above.
		DynamicObject dyn = (DynamicObject) getModel().getValue(voucherField, curIndex);
		if (dyn != null) {
			return;
		}
		DynamicObject preDyn = (DynamicObject) getModel().getValue(voucherField, curIndex - 1);
		if (preDyn == null) {
			return;
		}
		// accountDyn is non-null here, because the currency path already returned on a null
		// account. For a descurrency account the currency above is copied only if it appears in
		// the account's currencyentry rows. For example, if the list holds two currencies and the
		// row above uses a third, nothing is copied.
		if ("currency".equals(voucherField)) {
			String acctCurrency = accountDyn.getString("acctcurrency");
			if ("descurrency".equals(acctCurrency)) {
				DynamicObjectCollection currencyEntry = accountDyn
						.getDynamicObjectCollection("currencyentry");
				boolean include = false;
				for (DynamicObject row : currencyEntry) {
					DynamicObject currency = row.getDynamicObject("currency");
					if (currency.getPkValue().equals(preDyn.getPkValue())) {
						include = true;
					}
				}
				if (!include) {
					return;
				}
			}
		}
		// A measure unit is copied only when MeasureUnit.matchGroup accepts it for the account's
		// measure unit group.
		if ("measureunit".equals(voucherField) && !MeasureUnit.matchGroup(preDyn.getLong("id"),
				accountDyn.getLong("measureunitgroup_id"))) {
			return;
		}
		getModel().setValue(voucherField, preDyn, curIndex);
		// After an account is carried, the view adds a new row if this row is the end of the
		// entry.
		if ("account".equalsIgnoreCase(voucherField)) {
			getVoucherEditView().addRowIfEndOfEntry(curIndex);
		}
	}

	private void autoFillBigDecimal(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
		// Numbers are carried only once the row has an account.
		if (account == null) {
			return;
		}
		// Quantity and price also need a measure unit on the row.
		if ("quantity".equals(voucherField) || "price".equals(voucherField)) {
			DynamicObject measureUnit = (DynamicObject) getModel()
					.getValue("measureunit", curIndex);
			if (measureUnit == null) {
				return;
			}
		}
		// An exchange rate is not carried when the row has no currency, or when the currency and
		// the local currency share a primary key.
		if ("localrate".equals(voucherField)) {
			DynamicObject currency = (DynamicObject) getModel().getValue("currency", curIndex);
			DynamicObject localCur = (DynamicObject) getModel().getValue("localcur");
			if (currency == null || currency.getPkValue().equals(localCur.getPkValue())) {
				return;
			}
		}
		BigDecimal value = (BigDecimal) getModel().getValue(voucherField, curIndex);
		// Zero counts as empty. A non-zero current value is kept, and a null or zero value above
		// is not copied. For example, 12.50 above a 0 cell gives 12.50.
		if (value.compareTo(BigDecimal.ZERO) != 0) {
			return;
		}
		BigDecimal preValue = (BigDecimal) getModel().getValue(voucherField, curIndex - 1);
		if (preValue == null || preValue.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		getModel().setValue(voucherField, preValue, curIndex);
	}

	private void autoFillDate(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		// As with the business number, an expiry date is carried only for an account with accheck
		// set. Other dates need only an empty cell and a non-null date above.
		if ("expiredate".equals(voucherField)) {
			DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
			if (account == null) {
				return;
			}
			if (!account.getBoolean("accheck")) {
				return;
			}
		}
		Date date = (Date) getModel().getValue(voucherField, curIndex);
		if (date != null) {
			return;
		}
		Date preDate = (Date) getModel().getValue(voucherField, curIndex - 1);
		if (preDate == null) {
			return;
		}
		getModel().setValue(voucherField, preDate, curIndex);
	}

	/**
	 * Balances the voucher in local currency through one row. It sums debitlocal and creditlocal
	 * over all other rows and writes the difference on the opposite side of this row. For example,
	 * other rows with debit 300 and credit 100 give creditlocal 200; debit 100 and credit 250 give
	 * debitlocal 150; equal sums set creditlocal to 0. Nothing happens for a null account, while
	 * the view is updating the version, or when isautobalance is off.
	 */
	private void autoBalanceAfterAcctChanged(DynamicObject account, int rowIndex) {
		if (account == null) {
			return;
		}
		if (getVoucherEditView().isUpdatingVersion()) {
			return;
		}
		boolean isAutoBalance = (Boolean) getVoucherEditView().getArgValue(ArgKey.isautobalance);
		if (!isAutoBalance) {
			return;
		}
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entries");
		BigDecimal debitAmount = BigDecimal.ZERO;
		BigDecimal creditAmount = BigDecimal.ZERO;
		for (int i = 0; i < entryEntity.size(); i++) {
			// The target row is left out so its own amounts do not count toward the difference.
			if (i == rowIndex) {
				continue;
			}
			DynamicObject dyn = entryEntity.get(i);
			debitAmount = debitAmount.add(dyn.getBigDecimal("debitlocal"));
			creditAmount = creditAmount.add(dyn.getBigDecimal("creditlocal"));
		}
		// Only one side of the row is written; the other side keeps whatever it held.
		if (debitAmount.compareTo(creditAmount) >= 0) {
			getModel().setValue("creditlocal", debitAmount.subtract(creditAmount), rowIndex);
		} else {
			getModel().setValue("debitlocal", creditAmount.subtract(debitAmount), rowIndex);
		}
	}

	private void showVoucherOptions() {
		Object orgObj = this.getModel().getValue("org");
		// With no org there is no book to configure, so a tip is shown instead of the options
		// form.
		if (orgObj == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不存在已建立账簿的核算组织，请先建立账簿信息。",
							"VoucherEdit_1", "fi-gl-formplugin", new Object[0]));
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("gl_voucheroptions");
		DynamicObject org = (DynamicObject) orgObj;
		DynamicObject creator = (DynamicObject) this.getModel()
				.getValue("creator");
		// The options form opens modally with the org and the voucher creator as orgId and userId.
		param.setCustomParam("orgId", org.getPkValue());
		param.setCustomParam("userId", creator.getPkValue());
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		String relationTab = "relationtab";
		if (relationTab.equals(key)) {
			String relationTabCacheKey = "first_relationtab";
			// The cache flag is set before the relation view is shown. Later selections, including
			// the ones re-fired by selectCurrenTab after operations, therefore never rebuild the
			// view.
			if (!Boolean.TRUE.toString()
					.equals(getCacheManager().get(relationTabCacheKey))) {// 首次切换到关联信息页签
				getCacheManager().set(relationTabCacheKey, Boolean.TRUE.toString());
				getVoucherEditRightTabManager().showRelationView();
			}

		}
	}

	private void setQtyVisible() {
		setQtyVisible(this.getModel().getEntryEntity("entries"));
	}

	private void setQtyVisible(List<DynamicObject> entries) {
		IDataModel model = this.getModel();
		// Source type 2 always hides the quantity columns.
		if (!model.getValue("sourcetype").equals("2")) {
			boolean isShowQty = false;
			boolean flag = true;
			String status = model.getValue("billstatus") != null ? (String) model.getValue("billstatus") : "";
			// The columns are shown if any row's account has isqty set. For status C, flag stays
			// true only while no row has a measure unit, a non-zero price or a non-zero quantity.
			// The loop stops once both answers are settled.
			for (DynamicObject dyo : entries) {
				if (dyo.get("account") != null && !isShowQty) {
					isShowQty = dyo.getBoolean("account.isqty");
				}
				if (flag && status.equals("C")) {
					if (dyo.get("measureunit") != null
							|| dyo.getBigDecimal("price").compareTo(BigDecimal.ZERO) != 0
							|| dyo.getBigDecimal("quantity").compareTo(BigDecimal.ZERO) != 0) {
						flag = false;
					}
				}
				if (isShowQty && !flag) {
					break;
				}
			}
			this.getView().setVisible(isShowQty, new String[]{"measureunit", "price", "quantity"});
			// With status C and no quantity data in any row, the columns are hidden even when a
			// quantity account is present. For example, a C voucher with a quantity account but
			// all-zero prices and quantities hides them.
			if (status.equals("C") && flag) {
				this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
			}

		} else {
			this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
		}

	}

	@Override
	public void cellClick(CellClickEvent evt) {
		String key = evt.getFieldKey();
		// The fill-entry button is enabled only while the clicked cell is in the description or
		// business date column; a click on any other cell disables it.
		this.getView().setEnable("edescription".equals(key) || "ebizdate".equals(key),
				new String[]{"fillentry"});
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	/**
	 * <p>
	 * Description: 清除编辑业务号记录：记录标识不为0时清空业务号，并将记录标识置为0
	 */
	private void clearBizNumRecord(int index) {
		Long value = (Long) getModel().getValue("biznumrecord", index);
		if (0L != value) {
			getModel().setValue("businessnum", "", index);
		}
		// The record flag is reset to 0 every time, so a second call leaves the business number
		// untouched.
		getModel().setValue("biznumrecord", 0, index);
	}

/*
 * Part of the voucher edit form plugin: it handles progress-driven auto-save, cash-flow clearing,
 * locking rows and fields on carry-over, reversed and multi-tenant vouchers, and running budget
 * entry generation. Most helpers read from the page model and push enable, visible or value
 * changes back to the view. Options such as autosave and updaterate are read once from the voucher
 * edit view and then cached as strings in the page cache, so later calls reuse the first answer.
 * The view is wrapped in a proxy that records control state; the recorder is created in setView
 * and closed in destory.
 */

	/**
	 * Acts only when the page cache holds an "autosave" key. The first call reads the autosave
	 * option and stores it under "autosaveargs"; every later call parses the stored string instead
	 * of asking the view again, and saves when it is true.
	 */
	@Override
	public void onProgress(ProgressEvent arg0) {
		IPageCache cache = getPageCache();
		if (cache.get("autosave") != null) {
			if (cache.get("autosaveargs") == null) {
				boolean isAutoSave = (Boolean) getVoucherEditView().getArgValue(ArgKey.autosave);
				cache.put("autosaveargs", String.valueOf(isAutoSave));
				if (isAutoSave) {
					getView().invokeOperation("save");
				}
			} else {
				String args = cache.get("autosaveargs");
				boolean isAutoSave = Boolean.parseBoolean(args);
				if (isAutoSave) {
					getView().invokeOperation("save");
				}
			}
		}
	}

	/**
	 * Same cache-on-first-read pattern as onProgress: the updaterate option is read once, stored
	 * as "true" or "false" under "updateRate", and parsed from the cache afterwards.
	 */
	private boolean updateRate() {
		IPageCache pageCache = this.getPageCache();
		String updateRate = pageCache.get("updateRate");
		if (updateRate == null) {
			boolean ifUpdateRate = (Boolean) this.getVoucherEditView().getArgValue(ArgKey.updaterate);
			pageCache.put("updateRate", String.valueOf(ifUpdateRate));
			return ifUpdateRate;
		}

		return Boolean.parseBoolean(updateRate);
	}

	/**
	 * When the isautomovedown option is set, runs the "next" operation to move on to the following
	 * voucher.
	 */
	private void autoMoveDown() {
		boolean isAutoMovedown = (Boolean) getVoucherEditView().getArgValue(ArgKey.isautomovedown);
		if (isAutoMovedown) {
			getView().invokeOperation("next");
		}
	}

	/**
	 * Formats the current instant as wall-clock text in the user's time zone, then parses that
	 * text back in the system time zone, so the result carries the user's calendar day. For
	 * example, late evening in the system zone while the user zone is eight hours ahead yields the
	 * next day. The result is truncated to midnight by formatDate.
	 */
	private Date getSystemTime() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
		try {
			String str = format.format(now);
			format.setTimeZone(TimeServiceHelper.getSysTimeZone().getTimeZone());
			now = format.parse(str);
		} catch (ParseException ignored) {
		}

		return this.formatDate(now);
	}

	/**
	 * Requires org and booktype to be filled on the model; their primary keys and the date go to
	 * AccSysUtil to decide whether the date can be booked.
	 */
	private boolean checkDateAccountable(Date bookDate) {
		IDataModel m = this.getModel();
		Long orgId = (Long) ((DynamicObject) m.getValue("org")).getPkValue();
		DynamicObject bookType = (DynamicObject) m.getValue("booktype");
		return AccSysUtil.checkDateAccountable(orgId, (Long) bookType.getPkValue(), bookDate);
	}

	/**
	 * Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the date is cut to
	 * midnight in the JVM default time zone.
	 */
	private Date formatDate(Date bookDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(bookDate);
		c.set(11, 0);
		c.set(12, 0);
		c.set(13, 0);
		c.set(14, 0);
		return c.getTime();
	}

	private boolean isCopy() {
		// True only when the cached "iscopy" value is exactly the string "true"; a missing key
		// gives false.
		return Boolean.TRUE.toString().equals(this.getCacheManager().get("iscopy"));
	}

	/**
	 * Both period bounds are inclusive.
	 */
	private boolean isDateInRange(Date date, Date curPeriodBegin, Date curPeriodEnd) {
		return date.compareTo(curPeriodBegin) >= 0 && date.compareTo(curPeriodEnd) <= 0;
	}

	/**
	 * Writes the value to both the model and the flex control so the row's assist group display
	 * matches the stored value.
	 */
	private void setAccountFlexValue(int rowIndex, Object pkValue) {
		this.getModel().setValue("assgrp", pkValue, rowIndex);
		FlexEdit flexEdit = this.getView().getControl("assgrp");
		flexEdit.setFlexModelValue(pkValue, rowIndex);
	}

	/**
	 * With isOnlyClearOri true only the original-currency cash-flow data is cleared; otherwise
	 * local data is cleared too.
	 */
	private void clearCashflow(boolean isOnlyClearOri) {
		IDataModel model = this.getModel();
		String status = (String) model.getValue("billstatus");
		// Vouchers in status "C" are refused with a tip and nothing changes.
		if ("C".equals(status)) {
			this.getView().showTipNotification(ResManager.loadKDString("已审核的凭证不允许清空现金流量。", "VoucherEdit_68",
					"fi-gl-formplugin", new Object[0]));
		} else {
			DynamicObjectCollection entryEntity = model.getEntryEntity("entries");
			// If fewer rows are loaded than the grid reports, the voucher is paged; clearing only
			// loaded rows would leave the rest untouched, so the action is refused.
			if (entryEntity.size() < model.getEntryRowCount("entries")) {
				this.getView().showTipNotification(ResManager.loadKDString("启用分页后不支持清空现金流量。", "VoucherEdit_69",
						"fi-gl-formplugin", new Object[0]));
			} else {
				// Row edits and panel resets run between beginInit and endInit, and the cash panel
				// is refreshed afterwards to show the result.
				model.beginInit();
				Iterator rowIterator = entryEntity.iterator();

				while (rowIterator.hasNext()) {
					DynamicObject row = (DynamicObject) rowIterator.next();
					VoucherUtils.clearCashFlowRow(row, isOnlyClearOri);
				}

				this.clearCashflowPanel(isOnlyClearOri);
				model.endInit();
				this.getView().updateView("cashpanelap");
			}
		}
	}

	/**
	 * 检测原币启用未启用，若未启用则清除单据视图原币对应清空，并隐藏
	 */
	private void clearCFOriIfUnEnable() {
		VoucherCashFlowOriManager voucherCashFlowOriManager = this.getVoucherEditView()
				.getService(VoucherCashFlowOriManager.class);
		// When original-currency cash flow is off, its data is cleared and every original-currency
		// panel field is hidden.
		if (!voucherCashFlowOriManager.enableCFOriCurrency()) {
			// 只清空原币数据。
			this.clearCashflow(true);
			voucherCashFlowOriManager.setCFOriVisible(false, voucherCashFlowOriManager.ALL_CF_ORI_PANEL_FIELDS);
		} else {
			// Otherwise the cash-flow totals are made sure to be initialised.
			this.getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal(true);
		}
	}

	/**
	 * Local panel fields are reset only for a full clear; original-currency panel fields are
	 * always reset through VoucherCashFlowOriManager.
	 */
	private void clearCashflowPanel(boolean isOnlyClearOri) {
		if (!isOnlyClearOri) {
			this.clearCashflowPanelLocal();
		}
		VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
		cashFlowOriManager.clearCashflowPanelOri();
	}

	/**
	 * Clears the main and supplementary cash-flow items and amounts, then resets the unused
	 * amounts to their totals so the whole amount counts as unassigned.
	 */
	private void clearCashflowPanelLocal() {
		IDataModel model = this.getModel();
		model.setValue("maincf", (Object) null);
		model.setValue("mcfassgrp", (Object) null);
		model.setValue("maincfamt", BigDecimal.ZERO);
		model.setValue("suppcf", (Object) null);
		model.setValue("suppcfamt", BigDecimal.ZERO);
		model.setValue("cashunused", model.getValue("cashtotal"));
		model.setValue("plunused", model.getValue("pltotal"));
	}

	/**
	 * Returns PLTOCASH when callIsPLAcct holds for the old account and callIsCashAcct for the new
	 * one, CASHTOPL for the reverse, OTHER when the new account gains a cash or PL property the
	 * old one lacked or when either account is null, and UNCHANGE otherwise.
	 */
	private AccountPropType isChangeType(DynamicObject oldAccount, DynamicObject account) {
		if (oldAccount != null && account != null) {
			if (this.callIsPLAcct(oldAccount) && this.callIsCashAcct(account)) {
				return AccountPropType.PLTOCASH;
			} else if (this.callIsCashAcct(oldAccount) && this.callIsPLAcct(account)) {
				return AccountPropType.CASHTOPL;
			} else if (this.callIsCashAcct(account) && !this.callIsCashAcct(oldAccount)
					|| this.callIsPLAcct(account) && !this.callIsPLAcct(oldAccount)) {
				return AccountPropType.OTHER;
			} else {
				return AccountPropType.UNCHANGE;
			}
		} else {
			return AccountPropType.OTHER;
		}
	}

	/**
	 * Applies only when billstatus is "B" and sourcetype is "c": common assist fields are locked
	 * on all rows (index -1), voucher type is locked, and the booked date is limited to the
	 * period's begin and end dates.
	 */
	private void disableViewForCarryOver() {
		IDataModel model = this.getModel();
		if ("B".equals(model.getValue("billstatus")) && "c".equals(model.getValue("sourcetype"))) {
			List<String> commonAssistKeys = (List<String>) ComAssistTable
					.get(this.getValueGetter().getOrgId(), this.getValueGetter().getBookTypeId())
					.map(ComAssistTable::getAllCommonAssistKeys).orElseGet(Collections::emptyList);
			if (!commonAssistKeys.isEmpty()) {
				this.getView().setEnable(Boolean.FALSE, -1, (String[]) commonAssistKeys.toArray(new String[0]));
			}

			this.getView().setEnable(Boolean.FALSE, new String[] { "vouchertype" });
			DateEdit dateEdit = this.getView().getControl("bookeddate");
			DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
			Date beginDate = periodDyn.getDate("begindate");
			Date endDate = periodDyn.getDate("enddate");
			dateEdit.setMinDate(beginDate);
			dateEdit.setMaxDate(endDate);
			List<String> allEntryFieldList = new ArrayList(Arrays.asList(ENTRYFIELD));
			MulLocalConfig[] mulLocalConfigs = MulLocalConfig.enabledConfigs(this.getValueGetter().getOrgId(),
					this.getValueGetter().getBookTypeId());
			int configCount = mulLocalConfigs.length;

			for (int i = 0; i < configCount; ++i) {
				MulLocalConfig mulLocalConfig = mulLocalConfigs[i];
				allEntryFieldList.add(mulLocalConfig.getCreditField());
				allEntryFieldList.add(mulLocalConfig.getDebitField());
				allEntryFieldList.add(mulLocalConfig.getExRateField());
			}

			// edescription and expiredate stay editable; every other collected field is locked.
			String[] disableField = (String[]) allEntryFieldList.stream()
					.filter((prop) -> !ImmutableList.of("edescription", "expiredate", "businessnum").contains(prop))
					.toArray((size) -> new String[size]);
			// Only rows that isDisableViewForCarryOver flags are locked; seq is one-based, so a
			// row with seq 3 is locked at grid index 2.
			this.getModel().getEntryEntity("entries").stream().filter((row) -> {
				return this.isDisableViewForCarryOver(row);
			}).map((row) -> {
				return row.getInt("seq") - 1;
			}).forEach((index) -> {
				this.getView().setEnable(Boolean.FALSE, index, disableField);
			});
		}
	}

	/**
	 * Appends budget entries built from the voucher, and when multi-local configs are enabled for
	 * the voucher's org and book type, recalculates their amounts on the new entries before
	 * refreshing the entry grid with its current index restored.
	 */
	private void execGenerateBudget() {
		DynamicObject voucher = (DynamicObject) this.getModel().getDataEntity(true);
		List<DynamicObject> entries = BudgetAccountingService.get().appendBudgetEntriesFromVoucherDyn(voucher);
		DynamicVoucherWrap voucherWrap = new DynamicVoucherWrap(voucher);
		MulLocalConfig[] configs = MulLocalConfig.enabledConfigs(voucherWrap.getOrgId(), voucherWrap.getBookTypeId());
		if (configs.length != 0) {
			List<IVoucherEntry> entriesWrap = (List) entries.stream().map(DynamicEntryWrap::new)
					.collect(Collectors.toList());
			VoucherEntries<IVoucherEntry> voucherEntries = new VoucherEntries();
			voucherEntries.setVoucher(voucherWrap);
			voucherEntries.setEntries(entriesWrap);
			IMulLocalEntryService.get().updateByEntries(Collections.singletonList(voucherEntries));
		}

		this.getVoucherEditView().updateEntriesViewAndRestoreIndex(this);
		this.getView().showSuccessNotification(ResManager.loadKDString("“执行”成功。", "VoucherEdit_75",
				GLApp.instance.formpluginModule(), new Object[0]));
	}

	@Override
	public void destory() {
		super.destory();
		if (this.controlStateRecoder != null) {
			this.controlStateRecoder.close();
		}

	}

	/**
	 * The recorder must exist before super.setView so the proxy wrapping the view can record
	 * control state from the start.
	 */
	@Override
	public void setView(IFormView formView) {
		this.controlStateRecoder = new VoucherEditControlStateRecoder(formView.getPageCache());
		super.setView(VoucherFormViewEnhanceProxy.getProxy(formView, this.controlStateRecoder));
	}

	/**
	 * Delegates service lookup to the voucher edit view.
	 */
	public <T> T getService(Class<T> clazz) {
		return this.getVoucherEditView().getService(clazz);
	}

	/**
	 * For a reversed voucher with sourcetype "e", row deletion and every amount-related field,
	 * including enabled multi-local entry fields, are disabled on each row.
	 */
	private void setAmountEnable() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ((Boolean) model.getValue("isreverse") && "e".equals(model.getValue("sourcetype"))) {
			view.setEnable(false, new String[] { "entrydel" });
			String[] allEntryAmountFields = (String[]) Stream
					.concat(Stream.of("debitori", "creditori", "oriamount", "debitlocal", "creditlocal", "localrate",
							"quantity", "price", "measureunit"), Arrays.stream(MulLocalConfig.getEnabledEntryFieldKeys()))
					.toArray((size) -> new String[size]);

			for (int i = 0; i < model.getEntryRowCount("entries"); ++i) {
				view.setEnable(false, i, allEntryAmountFields);
			}
		}

	}

	public void closeTips(String panelName) {
		this.getView().setVisible(Boolean.FALSE, new String[] { panelName });
	}

	/**
	 * Link buttons show only when multi-tenancy is on. Sub-tenants lose the mark-error buttons
	 * and, unless the bill parameter allows it, the audit, check and post buttons.
	 */
	private void setMulTenantVisitableAndEnable() {
		IFormView view = this.getView();
		boolean openMulTenant = MulTenantUtil.isOpenMulTenant();
		view.setVisible(openMulTenant, new String[] { "uplinkbill", "downlinkbill" });
		if (openMulTenant) {
			IDataModel model = this.getModel();
			boolean subTenant = !MulTenantUtil.isMainTenant();
			boolean showButton = BillParamService.isShowSubTenantVoucherOpButton();
			if (subTenant) {
				view.setVisible(false, new String[] { "markerror", "cancelmarkerror" });
			}

			if (subTenant && !showButton) {
				view.setVisible(false, new String[] { "bar_audit", "bar_unaudit", "bar_check", "bar_uncheck",
						"bar_post", "bar_antipost" });
			}

			// A saved voucher stays editable only if it has no source tenant and no sync relation;
			// a new voucher is always editable.
			if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
				DynamicObject tenant = (DynamicObject) model.getValue("sourcetenant");
				boolean notCurTenantVoucher = Objects.nonNull(tenant);
				if (!notCurTenantVoucher && VoucherIntegrationUtil
						.getSynVoucherRelationVO(Collections.singleton((Long) model.getValue("id"))).isEmpty()) {
					view.setEnable(true, new String[] { "contentpanelflex" });
				} else {
					view.setEnable(false, new String[] { "contentpanelflex" });
				}
			} else {
				view.setEnable(true, new String[] { "contentpanelflex" });
			}

		}
	}

	private void cleanSourceTenant() {
		this.getModel().setValue("sourcetenant", (Object) null);
	}

	/**
	 * Opens the linked vouchers for this voucher's id, upstream when upLink is true and downstream
	 * otherwise.
	 */
	void linkBill(boolean upLink) {
		IVoucherSynRelationService service = (IVoucherSynRelationService) GLServiceFactory
				.getService(IVoucherSynRelationService.class);
		service.linkVoucher(this.getView(), Collections.singletonList((Long) this.getModel().getValue("id")), upLink);
	}

	/**
	 * Flags a row when any local debit or credit amount, or the debit or credit amount of any
	 * enabled multi-local config, is negative; for example creditlocal of -50 flags the row.
	 */
	private boolean isDisableViewForCarryOver(DynamicObject entryRowDyn) {
		List<String> checkAmountFieldList = new ArrayList(Arrays.asList("creditlocal", "debitlocal"));
		MulLocalConfig[] mulLocalConfigs = MulLocalConfig.enabledConfigs(this.getValueGetter().getOrgId(),
				this.getValueGetter().getBookTypeId());
		int configCount = mulLocalConfigs.length;

		for (int i = 0; i < configCount; ++i) {
			MulLocalConfig mulLocalConfig = mulLocalConfigs[i];
			checkAmountFieldList.add(mulLocalConfig.getCreditField());
			checkAmountFieldList.add(mulLocalConfig.getDebitField());
		}

		return checkAmountFieldList.stream()
				.anyMatch((field) -> entryRowDyn.getBigDecimal(field).compareTo(BigDecimal.ZERO) < 0);
	}

	/**
	 * Result kinds returned by isChangeType for a change from one account to another.
	 */
	static enum AccountPropType {
		UNCHANGE, PLTOCASH, CASHTOPL, OTHER;
	}

}
