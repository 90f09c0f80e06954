/*
 * Drives the edit form for voucher templates: lifecycle hooks set column visibility and resolve
 * the organization, book, local currency and book type, and propertyChanged dispatches each
 * entry-field edit so that local amounts, original amounts, exchange rate, quantity × price and
 * cash-flow totals stay consistent. Cash-flow bookkeeping is delegated to services obtained
 * through one lazily built VoucherEditView that shares this form's view, model and page cache.
 * Page-cache keys such as "showCashFlow", "adjustment", "firstLoad", "isShowMain", "isShowSupp"
 * and "presetmap" coordinate the handlers, mostly to keep programmatic writes from being
 * re-handled as user edits. Submit is blocked when the number or name already exists in the same
 * organization, and a heart image lets a template be liked.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.VoucherCashFlowOriManager;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowCalculator;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowPanelManager;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowStatusManager;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.service.tmpl.TmplVchCashFlowFormService;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * <h3>凭证模板</h3>
 */
public class TemplateVoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener, EntryGridBindDataListener {

    /**
     * Built lazily by getVoucherEditView; every getService call goes through it, so all cash-flow
     * services work on the same view, model and page cache as this plugin.
     */
    private VoucherEditView voucherEditView; // 分录面板的视图类
    private static final String BAR_SUBMIT = "bar_submit"; // 提交按钮
    private static final String GROUP = "group_id"; // 模板分组id
    private static final String HEARTPHOTO = "heartphoto"; // 心形图表
    private static final String HEARTCOUNT = "heartcount"; // 被点赞的数量
    /**
     * NUMBER and NAME are also the field names queried in the per-organization uniqueness checks
     * run before submit.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String CREATOR = "creator";
    public static final String CREATIME = "createtime";
    private static final String ENTRY_KEY = "voucherentity"; // 凭证分录标识
    private static final String KEY_DEAL_ATTACH_FLEX = "dealattachflex";

    private static final String STR_TRUE = "true";

    // 凭证主表
    private static final String KEY_BOOK = "book"; //账簿
    // 凭证分录字典
    private static final String KEY_ACCOUNT = "account";
    /**
     * The "comb" amount columns are shown for the electronic apply type and the plain
     * debitlocal/creditlocal columns for the manual type; initApplytype switches between them.
     */
    private static final String KEY_DR_LOC_COMB = "debitlocalcomb";//借方金额
    private static final String KEY_CR_LOC_COMB = "creditlocalcomb";//贷方金额
    private static final String KEY_AMOUNTFOR = "amountfor";
    private static final String KEY_ASSGRP = "assgrp";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_UNIT = "measureunit";
    private static final String KEY_QUANTITY = "quantity"; // 数量
    private static final String KEY_PRICE = "price"; // 单价
    private static final String KEY_DRLOC = "debitlocal"; // 借方本位币金额
    private static final String KEY_CRLOC = "creditlocal"; // 贷方本位币金额

    private static final String APPLYTYPE = "applytype";

    /**
     * Created from the current model on first access through getValueGetter and then kept for the
     * life of this plugin instance.
     */
    private TemplateVoucherEditValueGetter valueGetter;

    private TemplateVoucherEditValueGetter getValueGetter() {
        if (null == valueGetter) {
            valueGetter = new TemplateVoucherEditValueGetter(getModel());
        }
        return valueGetter;
    }

    /**
     * Runs the base close handling, then clears the model's changed flag so the form is closed as
     * if it held no unsaved edits.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        getModel().setDataChanged(false);
    }

    @Override
    public void initialize() {
        super.initialize();
        // 注册分录中单元格的鼠标点击事件及基础资料之间的F7事件
        addItemClickListeners("toolbarap");
        addClickListeners(GROUP, HEARTPHOTO, APPLYTYPE);

        EntryGrid control = (EntryGrid) getControl("voucherentity");
        control.addDataBindListener(this);

        try {
            groupAddBeforeF7SelectListener();
            accountAddBeforeF7SelectListener();
        } catch (KDBizException exception) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        long orgId = ((Long) model.getValue(GLField.id_(this.getOrgKey()))).longValue();
        long bookTypeId = ((Long) model.getValue(GLField.id_(this.getBookTypeKey()))).longValue();
        ComAssistTable.get(orgId, bookTypeId).ifPresent((commonAssistTable) -> {
            commonAssistTable.getCommonAssists().forEach((commonAssist) -> {
                Optional.ofNullable((BasedataEdit) this.getView().getControl(commonAssist.key)).ifPresent((commonAssistEdit) -> {
                    commonAssistEdit.setMustInput(Boolean.FALSE);
                });
            });
        });

        getService(TmplVchCashFlowFormService.class).initDCOnBindData();
    }

    // 注册表单事件等
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) getView().getControl("voucherentity");
        entryGrid.addRowClickListener(this);

        // F7事件注册
        BasedataEdit currency = (BasedataEdit)this.getControl(KEY_CURRENCY);
        // The currency picker needs an account on the same row, or it throws. An account marked
        // "nocurrency" also throws; "descurrency" narrows the list to the account's own currencies
        // plus the local currency; any other setting leaves the list unfiltered.
        currency.addBeforeF7SelectListener(evt -> {
            DynamicObject account = (DynamicObject)this.getModel().getValue("account", evt.getRow());
            if (account != null) {
                if ("nocurrency".equals(account.get("acctcurrency"))) {
                    throw new KDBizException(ResManager.loadKDString("本科目不参与币种核算。", "TemplateVoucherEdit_0", "fi-gl-formplugin", new Object[0]));
                } else if ("descurrency".equals(account.get("acctcurrency"))) {
                    List<Long> lstCurId = new ArrayList<>();

                    DynamicObjectCollection curEntry = account.getDynamicObjectCollection("currencyentry");

                    for (DynamicObject cur : curEntry) {
                        Long curId = cur.getLong("currency_id");
                        lstCurId.add(curId);
                    }

                    DynamicObject curLoc = (DynamicObject)this.getModel().getValue("localcur");
                    long curLocId = curLoc.getLong("id");
                    // The local currency is appended every time, so it stays selectable. Example:
                    // the account lists currency ids 10 and 20 and the local currency is 1, giving
                    // the filter id in [10, 20, 1].
                    lstCurId.add(curLocId);

                    QFilter filter = new QFilter("id", "in", lstCurId);
                    ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择科目。", "TemplateVoucherEdit_1", "fi-gl-formplugin", new Object[0]));
            }
        });

        BasedataEdit unit = (BasedataEdit)this.getView().getControl(KEY_UNIT);
        // Limits measure units to the account's unit group; a row without an account, or an
        // account whose group id is 0, leaves the picker unfiltered.
        unit.addBeforeF7SelectListener((evt) -> {
            DynamicObject accout = (DynamicObject)this.getModel().getValue("account", evt.getRow());
            if (accout != null) {
                Long groupId = accout.getLong("measureunitgroup_id");
                if (groupId != 0L) {
                    QFilter filter = new QFilter("group.id", "=", groupId);
                    ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            }

        });

        BasedataEdit maincf = (BasedataEdit)this.getView().getControl("maincf");
        // Appends the latest-version filters for MAIN cash-flow items to whatever filters the list
        // already carries, rather than replacing them.
        maincf.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilterBuilder latestVersionFilter = CashFlowItemHelper.buildLatestVersionFilter(CashFlowItemType.MAIN);
            filters.addAll(latestVersionFilter.getFilters());
        });

        BasedataEdit suppcf = (BasedataEdit)this.getView().getControl("suppcf");
        // Only leaf supplementary items whose isprefit flag is false can be picked.
        suppcf.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter filter = (new QFilter("isleaf", "=", "1")).and(new QFilter("isprefit", "=", false));
            filters.add(filter);
        });

    }

    /**
     * 根据受理类型设置金额列的显隐
     */
    private void initApplytype() {
        // The manual branch leaves the currency column's visibility as it was, while the
        // electronic branch hides it along with the plain amount columns.
        String applytype = (String) this.getModel().getValue("applytype");
        if (ApplyType.MANUAL.getType().equals(applytype)) {
            this.getView().setVisible(false, new String[]{KEY_DR_LOC_COMB});
            this.getView().setVisible(false, new String[]{KEY_CR_LOC_COMB});
            this.getView().setVisible(true, new String[]{KEY_DRLOC});
            this.getView().setVisible(true, new String[]{KEY_CRLOC});
        } else {
            this.getView().setVisible(true, new String[]{KEY_DR_LOC_COMB});
            this.getView().setVisible(true, new String[]{KEY_CR_LOC_COMB});
            this.getView().setVisible(false, new String[]{KEY_DRLOC});
            this.getView().setVisible(false, new String[]{KEY_CRLOC});
            this.getView().setVisible(false, new String[]{KEY_CURRENCY});
        }
    }

    /**
     * 初始化账簿类型
     */
    private void initBooksType() {
        String bookstype = this.getPageCacheBookstype();
        // 父页面缓存的账簿类型
        if (null != bookstype && bookstype.trim().length() != 0) {
            this.getModel().setValue("bookstype", Long.valueOf(bookstype));
        } else {// 默认取主账簿
            DynamicObject accounttype = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", new QFilter[]{new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue())});
            this.getModel().setValue("bookstype", Long.valueOf(accounttype.getLong("id")));
        }
    }

    /**
     * Returns null when the form has no parent view or the parent's page cache holds no
     * "bookstype" entry.
     */
    private String getPageCacheBookstype() {
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return null;
        }
        IPageCache pageCache = (IPageCache)parentView.getService(IPageCache.class);
        return pageCache.get("bookstype");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        try {
            this.getView().setVisible(false, new String[]{KEY_CURRENCY});
            this.getView().setVisible(false, new String[]{KEY_PRICE, "localrate", KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP});

            // 初始化现金流量项目辅助核算
            this.getPageCache().remove("cashAcctCount");
            this.getPageCache().remove("plAcctCount");

            // 受理类型
            Object applyType = this.getView().getFormShowParameter().getCustomParam(APPLYTYPE);
            String applyTypeValue;
            // Any custom parameter other than the manual type, including none at all, yields the
            // electronic apply type.
            if (ApplyType.MANUAL.getType().equals(applyType)) {
                applyTypeValue = ApplyType.MANUAL.getType();
            } else {
                applyTypeValue = ApplyType.ELECTRONIC.getType();
            }
            this.getModel().setValue(APPLYTYPE, applyTypeValue);

            this.initApplytype();
            // 账簿类型
            this.initBooksType();
            // 初始化组织和账簿
            this.initOrgAndBooks();

            // 申请人
            DynamicObject creator = (DynamicObject) this.getModel().getValue(CREATOR);
            // initUserInfo reads the creator id from the page cache, so this put has to come
            // first.
            this.getPageCache().put(CREATOR, creator.getPkValue().toString());
            this.initUserInfo();

            getService(TmplVchCashFlowFormService.class).initDCOnCreateNewData();

        } catch (KDBizException exception) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
        }
    }

    /**
     * 复制后数据处理
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        try {
            // 隐藏币别
            this.getView().setVisible(false, new String[]{KEY_CURRENCY});

            this.getView().setVisible(false, new String[]{KEY_PRICE, "localrate", KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP});

            // 初始化现金流量项目辅助核算
            this.getPageCache().remove("cashAcctCount");
            this.getPageCache().remove("plAcctCount");

            // 受理类型和账簿
            this.initApplytype();
            this.initBook();

            // 申请人
            DynamicObject creator = (DynamicObject) this.getModel().getValue(CREATOR);
            this.getPageCache().put(CREATOR, creator.getPkValue().toString());
            this.initUserInfo();

            // 初始化币别及汇率
            initAmountFor();

            // 根据科目设置数量、单价、计量单位的显隐
            setVisiblePQMA("isqty");

            getService(TmplVchCashFlowFormService.class).initDCOnCopyData();

        } catch (KDBizException exception) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        this.getView().setVisible(false, new String[]{KEY_CURRENCY});
        this.getView().setVisible(false, new String[]{KEY_PRICE, KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP});

        DynamicObject creator = (DynamicObject) this.getModel().getValue(CREATOR);
        this.getPageCache().put(CREATOR, creator.getPkValue().toString());
        this.initUserInfo();
        this.initHeartCount();
        this.initApplytype();
        this.initBook();

        // 初始化币别及汇率
        this.initAmountFor();

        // 根据科目设置数量、单价、计量单位以及辅助账的显隐
        setVisiblePQMA("isqty");
        setVisiblePQMA("isassist");
    }

    /**
     * 数据绑定前处理 会计科目的“业务类型”字段回写
     *
     * @param e
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        setAccountingType(e.getRows());
        EntryGrid entryGrid = (EntryGrid) this.getControl("voucherentity");
        List<List<Object>> rows = (List) e.getRows().stream().map((x) -> {
            BindingContext bindCtx = new BindingContext(x.getDataEntity().getDataEntityType(), x.getDataEntity(), x.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        e.getData().put("rows", rows);
        this.getModel().updateEntryCache(this.getModel().getEntryEntity("voucherentity"));
    }

    /**
     * When the voucher is not a budget one the accounting-type column is disabled and rows are
     * left as they are; otherwise each bound row gets a type derived from its account by
     * AccountUtils.parseAccountingType, set on the row object rather than through the model.
     */
    private void setAccountingType(List<RowDataEntity> rowDataEntities) {
        if (!this.getVoucherEditView().getValueGetter().isBudget()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"accountingtype"});
        } else {
            Iterator n = rowDataEntities.iterator();
            while (n.hasNext()) {
                RowDataEntity rowDataEntity = (RowDataEntity) n.next();
                DynamicObject rowDyn = rowDataEntity.getDataEntity();
                rowDyn.set("accountingtype", AccountUtils.parseAccountingType(rowDyn.getDynamicObject("account")));
            }
        }

    }

    /**
     * 为模板分组的F7加一个过滤事件
     */
    private void groupAddBeforeF7SelectListener() {
        BasedataEdit acctorgF7 = (BasedataEdit) this.getView().getControl("group");
        acctorgF7.addBeforeF7SelectListener((e) -> {
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            List<QFilter> qFilters = new ArrayList();
            if (null == orgObj) {
                return;
            }
            qFilters.add(new QFilter("org", "=", orgObj.getPkValue()));
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
    }

    /**
     * 为模板科目的F7加一个公共的过滤条件
     */
    private void accountAddBeforeF7SelectListener() {
        BasedataEdit acctorgF7 = (BasedataEdit) this.getView().getControl(KEY_ACCOUNT);
        acctorgF7.addBeforeF7SelectListener((e) -> {
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            DynamicObject book = (DynamicObject) this.getModel().getValue("book");
            if (null == book) {
                throw new KDBizException(ResManager.loadKDString("未找到相应的账簿。", "TemplateVoucherEdit_2", "fi-gl-formplugin", new Object[0]));
            }
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(new QFilter("accounttable", "=", book.get("accounttable.id")));
            qFilters.add(new QFilter("ismanual", "=", true)); // 手工录入
            if (null == orgObj) {
                return;
            }
            if (!this.getVoucherEditView().getValueGetter().isBudget()) {
                QFilter f2 = AccountType.buildNonBudgetFilter();
                qFilters.add(f2);
            }
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        int index;
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        if (key != null && key.trim().length() != 0) {

            // 获取当前行
            if ((index = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY)) == -1) {
                return;
            }
            IDataModel model = this.getModel();
            IPageCache cache = this.getPageCache();
            ChangeData[] data = e.getChangeSet();
            switch (key) {
                case "group":
                    // A new group can carry another organization, so the book, local currency and
                    // voucher type are resolved again right after the organization.
                    initOrg();
                    initBook();
                    break;
                case APPLYTYPE:
                    initApplytype();
                    break;
                case KEY_ACCOUNT:
                    // The cash-flow calculator sees the old and new account before anything else
                    // changes. The row currency is then reset to the local currency, units and
                    // quantities are cleared, column visibility is recomputed, a default amount
                    // and preset cash-flow item are applied, and the accounting type is derived
                    // last.
                    this.getService(VoucherEditCashFlowCalculator.class).handleAccountChanged((DynamicObject) data[0].getOldValue(),
                            (DynamicObject) data[0].getNewValue(), data[0].getRowIndex());
                    this.getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(index);
                    // 初始化币别及汇率
                    initCurrency(data);
                    // 科目变更处理
                    changedAcct(data);
                    // 初始化数量,计量单位等标签
                    setVisiblePQMA("isqty");
                    setVisiblePQMA("isassist");
                    accountChangSetDefaultLocalcomb(data);
                    model.setValue("accountingtype", AccountUtils.parseAccountingType((DynamicObject) data[0].getNewValue()), data[0].getRowIndex());
                    break;
                case "entrydc":
                    // Replays the current amountfor as a change from zero so dealLink moves the
                    // amount to the newly chosen side. Example: amountfor 100, rate 1, entrydc
                    // switched away from "1" gives creditori 100, creditlocal 100 and debitori
                    // null.
                    this.changedAmountfor(new ChangeData[]{new ChangeData(data[0].getRowIndex(), data[0].getDataEntity(), BigDecimal.ZERO, model.getValue(KEY_AMOUNTFOR, data[0].getRowIndex()))});
                    this.changeEntryDCSetDefaultLocalcomb(data);
                    break;
                case "currency":
                    // The original-currency totals are moved to the new currency before
                    // changedCurrency resets the rate.
                    VoucherCashFlowOriManager voucherCashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
                    voucherCashFlowOriManager.accountCurrencyChanged(index);

                    currencyChangedCFOri(data);
                    changedCurrency(data);
                    break;
                case "maincf":
                    // showCashFlow sets "showCashFlow" while it copies stored row values into the
                    // panel fields; returning here keeps those writes from being treated as user
                    // edits.
                    if (cache.get("showCashFlow") != null) {
                        return;
                    }
                    updateMainCFRef(data, index);
                    // Related amounts are recalculated first, then the panel's item is stored on
                    // the row as maincfitem.
                    model.setValue("maincfitem", data[0].getNewValue(), index);
                    this.saveCashFlow("maincfitem", data[0].getNewValue());
                    TemplateVoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(), this.getPageCache(), "voucherentity");
                    break;
                case "maincfamt":
                    if (cache.get("showCashFlow") != null) {
                        return;
                    }
                    // The panel amount is stored on the row as maincfamount, and the supplementary
                    // amount is derived again from it when a supplementary item is chosen;
                    // suppcfamt is then redrawn.
                    model.setValue("maincfamount", data[0].getNewValue(), index);
                    if (model.getValue("suppcf") != null) {
                        this.updateSuppFromMain(false, (BigDecimal)data[0].getNewValue(), index);
                    }

                    this.getView().updateView("suppcfamt");
                    break;
                case "maincfamount":
                    if (cache.get("showCashFlow") != null) {
                        return;
                    }

                    // Applies the signed difference of the row's stored main amount to cashunused,
                    // then updates the original-currency total.
                    this.changeCFUnused(data, "cashunused", index);
                    VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
                    cashFlowOriManager.locCurCFAmtChanged("maincfamount", (BigDecimal)data[0].getNewValue());
                    break;
                case "suppcf":
                    if (cache.get("showCashFlow") != null) {
                        return;
                    }

                    // While the page cache holds "adjustment", panel values are not written back
                    // to the row.
                    if (cache.get("adjustment") == null) {
                        this.updateSuppCFRef(data, index);
                        model.setValue("suppcfitem", data[0].getNewValue(), index);
                    }
                    break;
                case "suppcfamt":
                    if (cache.get("showCashFlow") != null) {
                        return;
                    }

                    if (cache.get("adjustment") == null) {
                        model.setValue("suppcfamount", data[0].getNewValue(), index);
                    }
                    break;
                case "suppcfamount":
                    if (cache.get("showCashFlow") != null) {
                        return;
                    }
                    this.changeCFUnused(data, "plunused", index);
                    VoucherCashFlowOriManager suppCashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
                    suppCashFlowOriManager.locCurCFAmtChanged("suppcfamount", (BigDecimal)data[0].getNewValue());
                    break;
                case KEY_QUANTITY:
                    // Quantity × price goes into amountfor only when the price is non-zero.
                    // Example: 3 × 12.50 = 37.50. The write re-enters this method through the
                    // amountfor case, and dealLink then recomputes the local amount.
                    BigDecimal price1 = (BigDecimal) model.getValue(KEY_PRICE, index);
                    if (price1 != null && price1.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal qty = (BigDecimal) model.getValue(KEY_QUANTITY, index);
                        model.setValue(KEY_AMOUNTFOR, qty.multiply(price1));
                    }

                    break;
                case KEY_PRICE:
                    // Price changes mirror the quantity case and need a non-zero quantity.
                    BigDecimal qty1 = (BigDecimal) model.getValue(KEY_QUANTITY, index);
                    if (qty1 != null && qty1.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal price2 = (BigDecimal) model.getValue(KEY_PRICE, index);
                        model.setValue(KEY_AMOUNTFOR, qty1.multiply(price2));
                    }
                    break;
                case "debitlocal":
                    // A debit counts with coefficient +1 towards the cash and profit-and-loss
                    // totals. changedDr then aligns the original amounts, a non-zero amount
                    // triggers cash-flow item presetting, and the row's cash-flow and
                    // supplementary amounts are recalculated.
                    this.collectTotalAmt(false, data, BigDecimal.ONE);
                    this.changedDr(data);
                    BigDecimal drValue = (BigDecimal) data[0].getNewValue();
                    if (drValue.signum() != 0) {
                        this.presetCashFlowItem(index, KEY_DRLOC);
                    }

                    this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                    this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
                    break;
                case "creditlocal":
                    // Credits count with coefficient -1. Example: on a cash account, a creditlocal
                    // change from 0 to 100 lowers cashtotal and cashunused by 100 each.
                    this.collectTotalAmt(false, data, BigDecimal.ONE.negate());
                    this.changedCr(data);
                    BigDecimal crValue = (BigDecimal) data[0].getNewValue();
                    if (crValue.signum() != 0) {
                        this.presetCashFlowItem(index, KEY_CRLOC);
                    }
                    this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                    this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
                    break;
                case "amountfor":
                    this.changedAmountfor(data);
                    break;
                case "localrate":
                    this.changedRate(data);
                    break;
                case "mcfassgrp":
                    // Skipped during first load or while the panel is being filled; otherwise the
                    // value is stored on the row as maincfassgrp.
                    if (this.isIgnore()) {
                        return;
                    }
                    this.saveCashFlow("maincfassgrp", data[0].getNewValue());
                    break;
                case "cfdc":
                    getService(TmplVchCashFlowFormService.class).onDCChanged(e);
                    break;
                default:
                    // Properties whose keys start with "$$" are passed with their alias and new
                    // value to VoucherUtil.setAssgrpByRelation, and then still go on to the
                    // original-currency handling below.
                    if (key.startsWith("$$")) {
                        VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(), e.getChangeSet()[0].getNewValue(), key, this.getModel());
                    }
                    int curIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
                    if (curIndex == -1) {
                        return;
                    }
                    propertyChangedDealCFOri(data, index, curIndex, key);
            }

        }
    }

    /**
     * Handles the original-currency cash-flow fields and the debitori/creditori amounts. Both
     * index and curIndex are the voucher entry's current row, read at different moments.
     */
    private void propertyChangedDealCFOri(ChangeData[] datas, int index, int curIndex, String key) {
        IDataModel model = this.getModel();
        VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
        switch (key) {
            case "mcfcurrency":
                if (this.isIgnore()) {
                    return;
                }
                // The panel's currency field is copied to the row field maincfcurrency through the
                // original-currency manager.
                cashFlowOriManager.setEntryCFOriValue("maincfcurrency", datas[0].getNewValue(), curIndex);
                break;
            case "maincfcurrency":
                // Moves this row's original cash-flow amounts from the old currency's bucket to
                // the new one.
                this.changedCFCurrency(datas, index);
                break;
            case "maincforiamount":
                if (this.isIgnore()) {
                    return;
                }
                this.changeCFUnused(datas, "oricashunused", index);

                cashFlowOriManager.locCurCFAmtChanged("maincforiamount", (BigDecimal)datas[0].getNewValue());
                break;
            case "maincforiamt":
                if (this.isIgnore()) {
                    return;
                }

                cashFlowOriManager.setEntryCFOriValue("maincforiamount", datas[0].getNewValue(), curIndex);

                if (model.getValue("suppcf") != null) {
                    // With a supplementary item chosen, the supplementary original amount follows
                    // the new main original amount.
                    this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(true, (BigDecimal)datas[0].getNewValue(), curIndex);
                }
                break;
            case "suppcforiamount":
                if (this.isIgnore()) {
                    return;
                }

                this.changeCFUnused(datas, "oriplunused", index);
                cashFlowOriManager.locCurCFAmtChanged("suppcforiamount", (BigDecimal)datas[0].getNewValue());
                break;
            case "suppcforiamt":
                if (this.isIgnore()) {
                    return;
                }
                if (this.getPageCache().get("adjustment") == null) {
                    cashFlowOriManager.setEntryCFOriValue("suppcforiamount", datas[0].getNewValue(), curIndex);
                }
                break;
            case "debitori":
                // Original debit counts +1 and original credit -1, and isCFOri=true routes the
                // change to the original-currency totals.
                this.collectTotalAmt(true, datas, BigDecimal.valueOf(1L));
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
                break;
            case "creditori":
                this.collectTotalAmt(true, datas, BigDecimal.valueOf(-1L));
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
            default:
                break;
        }
    }

    /**
     * 现金流量币别变化时，修改原币的合计现金流量、合计损益的值和“未已分配现金流量”、“未已分配损益”的值
     *
     * @param datas
     */
    private void changedCFCurrency(ChangeData[] datas, int curIndex) {
        long oldCurrencyId = datas[0].getOldValue() != null ? ((DynamicObject) datas[0].getOldValue()).getLong("id") : 0L;
        long newCurrencyId = datas[0].getNewValue() != null ? ((DynamicObject) datas[0].getNewValue()).getLong("id") : 0L;

        if (oldCurrencyId == 0L && newCurrencyId == 0L) {
            return;
        }

        if (oldCurrencyId != newCurrencyId) {
            IDataModel model = this.getModel();
            VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);

            BigDecimal oriMainCFAmt = model.getValue("maincforiamount", curIndex) != null ? (BigDecimal) model.getValue("maincforiamount", curIndex) : BigDecimal.ZERO;
            BigDecimal oldMainDif = this.changeCFUnused(oriMainCFAmt, BigDecimal.ZERO, "oricashunused", curIndex);
            BigDecimal newMainDif = this.changeCFUnused(BigDecimal.ZERO, oriMainCFAmt, "oricashunused", curIndex);
            cashFlowOriManager.addAndSetTotalValue("oricashunused", oldMainDif, oldCurrencyId);
            cashFlowOriManager.addAndSetTotalValue("oricashunused", newMainDif, newCurrencyId);
            cashFlowOriManager.addAndSetTotalValue("oricashtotal", BigDecimal.ZERO, newCurrencyId);

            BigDecimal oriSuppCFAmt = model.getValue("suppcforiamount", curIndex) != null ? (BigDecimal) model.getValue("suppcforiamount", curIndex) : BigDecimal.ZERO;
            BigDecimal oldSuppDif = this.changeCFUnused(oriSuppCFAmt, BigDecimal.ZERO, "oriplunused", curIndex);
            BigDecimal newSuppDif = this.changeCFUnused(BigDecimal.ZERO, oriSuppCFAmt, "oriplunused", curIndex);
            cashFlowOriManager.addAndSetTotalValue("oriplunused", oldSuppDif, oldCurrencyId);
            cashFlowOriManager.addAndSetTotalValue("oriplunused", newSuppDif, newCurrencyId);
            cashFlowOriManager.addAndSetTotalValue("oripltotal", BigDecimal.ZERO, newCurrencyId);
        }
    }

    /**
     * 分录币别变化时，按原币金额重新汇总合计现金流量、合计损益的值和“未已分配现金流量”、“未已分配损益”的值
      * @param datas
     */
    private void currencyChangedCFOri(ChangeData[] datas) {
        long oldCurrencyId = datas[0].getOldValue() != null ? ((DynamicObject)datas[0].getOldValue()).getLong("id") : 0L;
        long newCurrencyId = datas[0].getNewValue() != null ? ((DynamicObject) datas[0].getNewValue()).getLong("id") : 0L;

        if (oldCurrencyId == 0L && newCurrencyId == 0L) {
            return;
        }

        if (oldCurrencyId != newCurrencyId) {
            IDataModel model = this.getModel();
            int curIndex = datas[0].getRowIndex();
            BigDecimal drOriAmt = model.getValue("debitori", curIndex) != null ? (BigDecimal) model.getValue("debitori", curIndex) : BigDecimal.ZERO;
            BigDecimal crOriAmt = model.getValue("creditori", curIndex) != null ? (BigDecimal) model.getValue("creditori", curIndex) : BigDecimal.ZERO;

            if (drOriAmt.compareTo(BigDecimal.ZERO) != 0) {
                this.collectTotalAmt(true, drOriAmt, BigDecimal.ZERO, BigDecimal.valueOf(1L), curIndex, oldCurrencyId);
                this.collectTotalAmt(true, BigDecimal.ZERO, drOriAmt, BigDecimal.valueOf(1L), curIndex, newCurrencyId);
            } else if (crOriAmt.compareTo(BigDecimal.ZERO) != 0) {
                this.collectTotalAmt(true, crOriAmt, BigDecimal.ZERO, BigDecimal.valueOf(-1L), curIndex, oldCurrencyId);
                this.collectTotalAmt(true, BigDecimal.ZERO, crOriAmt, BigDecimal.valueOf(-1L), curIndex, newCurrencyId);
            }
        }
    }

    /**
     * True while "firstLoad" or "showCashFlow" is in the page cache, that is, while values are
     * being written by code rather than typed.
     */
    private boolean isIgnore() {
        if (getPageCache().get("firstLoad") == null && getPageCache().get("showCashFlow") == null) {
            return false;
        }
        return true;
    }

    /**
     * Always writes to the entry's current row, whatever row the change came from.
     */
    private void saveCashFlow(String id, Object from) {
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
        this.getModel().setValue(id, from, index);
    }

    /**
     * 科目改变时，根据“分录借贷方向”设置默认金额，并带出默认计量单位和现金流量项目
     *
     * @param data
     */
    private void accountChangSetDefaultLocalcomb(ChangeData[] data) {
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", rowInt);

        if (account != null) {
            setDefaultLocalcomb(entrydc, rowInt);
            setDefaultPQM(account, rowInt);
            presetAcoountChanged(account, rowInt);
        }

    }

    /**
     * 分录借贷方向变化时，根据“分录借贷方向”设置默认金额
     *
     * @param data
     */
    private void changeEntryDCSetDefaultLocalcomb(ChangeData[] data) {
        String entrydc = (String) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();
        setDefaultLocalcomb(entrydc, rowInt);
    }

    /**
     * Entry direction "1" means debit and any other value credit; a null direction does nothing.
     * In electronic mode the opposite comb field is cleared and this side defaults to "0" when
     * empty. In manual mode the amount moves across: for example, creditlocal 80 with direction
     * "1" becomes debitlocal 80 and creditlocal null.
     */
    private void setDefaultLocalcomb(String entrydc, int rowInt) {
        String applytype = (String) this.getModel().getValue("applytype");
        if (entrydc != null) {
            if (ApplyType.ELECTRONIC.getType().equals(applytype)) {
                //借
                if ("1".equals(entrydc)) {
                    String debitlocalcomb = (String) this.getModel().getValue("debitlocalcomb", rowInt);
                    this.getModel().setValue("creditlocalcomb", null, rowInt);
                    if (null == debitlocalcomb) {
                        this.getModel().setValue("debitlocalcomb", "0", rowInt);//给默认值为0
                    }
                }
                //贷
                else {
                    String creditlocalcomb = (String) this.getModel().getValue("creditlocalcomb", rowInt);
                    this.getModel().setValue("debitlocalcomb", null, rowInt);
                    if (null == creditlocalcomb) {
                        this.getModel().setValue("creditlocalcomb", "0", rowInt); //给默认值为0
                    }
                }
            } else {
                //借
                if ("1".equals(entrydc)) {
                    String debitlocal = this.getModel().getValue("creditlocal", rowInt) + "";
                    this.getModel().setValue("creditlocal", null, rowInt);
                    this.getModel().setValue("debitlocal", debitlocal, rowInt);
                }
                //贷
                else {
                    String creditlocal = this.getModel().getValue("debitlocal", rowInt) + "";
                    this.getModel().setValue("debitlocal", null, rowInt);
                    this.getModel().setValue("creditlocal", creditlocal, rowInt);
                }
            }
        }
    }

    /**
     * 科目数据改变
     *
     * @param data
     */
    private void changedAcct(ChangeData[] data) {

        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();

        if (data[0].getOldValue() != null) {
            IDataModel m = this.getModel();
            m.setValue("measureunit", null, rowInt);
            m.setValue("quantity", 0, rowInt);
            m.setValue("price", 0, rowInt);
        }

        if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
            this.getView().setEnable(true, rowInt, new String[]{"currency"});
            if (isEqLocalCur(rowInt)) {
                this.getView().setEnable(false, rowInt, new String[]{"localrate"});
            }
            // Shows the original amount, rate and currency columns using width set 1.
            this.visibleAndWidth(true, ratioOriRateCurr(1), "oriamount", "localrate", "currency");
        } else {
            this.getView().setEnable(false, rowInt, new String[]{"currency", "localrate"});
        }
    }

    /**
     * 初始化币别以及原币，暂隐藏币别、原币、汇率显示
     */
    private void initAmountFor() {

        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_KEY);
        for (int i = 0; i < entity.size(); i++) {

            DynamicObject dyn = entity.get(i);

            // 原币<-借方原币/贷方原币
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue(KEY_AMOUNTFOR, dyn.getBigDecimal("creditori"), i);
            } else {
                this.getModel().setValue(KEY_AMOUNTFOR, dyn.getBigDecimal("debitori"), i);
            }

            DynamicObject account = dyn.getDynamicObject(KEY_ACCOUNT);
            DynamicObject assgrp = dyn.getDynamicObject(KEY_ASSGRP);
            // 辅助账
            if (assgrp != null) {
                // One row with an assist group is enough to show the assist column; this loop
                // never hides it.
                this.getView().setVisible(true, new String[]{KEY_ASSGRP});
            }
            // 币别
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                this.getView().setVisible(true, new String[]{"currency"});
                this.getView().setVisible(true, new String[]{"localrate"});

                // The original amount column is hidden only when every row's currency is empty or
                // equal to the local currency.
                if (isAllCurrOriEqeLoc()) {
                    this.getView().setVisible(false, new String[]{KEY_AMOUNTFOR});
                } else {
                    this.getView().setVisible(true, new String[]{KEY_AMOUNTFOR});
                }

                this.getView().setEnable(true, i, new String[]{"currency"});
            } else {
                this.getView().setEnable(false, i, new String[]{KEY_CURRENCY, "localrate"});
                // The currency, rate and amount columns disappear, using width set 2, only when no
                // row's account uses currency accounting.
                if (isAllNoCurrency()) {
                    this.visibleAndWidth(false, ratioOriRateCurr(2), KEY_AMOUNTFOR, "localrate", KEY_CURRENCY);
                }

            }
        }
    }

    /**
     * The widths in the map are applied whether the columns are being shown or hidden; only the
     * keys passed in change visibility.
     */
    private void visibleAndWidth(boolean value, Map<String, LocaleString> mapFields, String... keys) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_KEY);

        for (Map.Entry<String, LocaleString> entry : mapFields.entrySet()) {
            entryGrid.setColumnProperty(entry.getKey(), "w", entry.getValue());
        }

        this.getView().setVisible(value, keys);
    }


    /**
     * An empty row currency counts as equal to the local currency; a missing local currency or a
     * different id gives false. isEqLocalCur applies the same test.
     */
    private boolean isCur_LEquCur(int rowInt) {
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) this.getModel().getValue("currency", rowInt);
        if (curreny == null) {
            return true;
        } else if (curLoc == null || curreny == null || curLoc.getLong("id") != curreny.getLong("id")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rows without an account are skipped, so an empty entry or one with no accounts returns true.
     */
    private boolean isAllNoCurrency() {
        DynamicObjectCollection entyDyns = this.getModel().getEntryEntity(ENTRY_KEY);
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = entyDyns.get(i);
            DynamicObject account = dyn.getDynamicObject(KEY_ACCOUNT);
            if (account == null) {
                continue;
            } else if (!"nocurrency".equals(account.getString("acctcurrency"))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Rows with no currency, or a missing local currency, do not break equality, so an empty entry
     * returns true.
     */
    private boolean isAllCurrOriEqeLoc() {
        DynamicObjectCollection entyDyns = this.getModel().getEntryEntity(ENTRY_KEY);
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = entyDyns.get(i);
            DynamicObject curr = dyn.getDynamicObject(KEY_CURRENCY);
            DynamicObject currLoc = (DynamicObject) this.getModel().getValue("localcur");
            if (curr != null && currLoc != null && currLoc.getLong("id") != curr.getLong("id")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 返回分录各列的宽度比例
     *
     * @return
     */
    private Map<String, LocaleString> ratioOriRateCurr(int select) {
        Map<String, LocaleString> map = new HashMap<>();
        if (1 == select) {
            map.put("edescription", new LocaleString("24%"));
            map.put(KEY_ACCOUNT, new LocaleString("20%"));
            map.put(KEY_ASSGRP, new LocaleString("18%"));
            map.put(KEY_DRLOC, new LocaleString("15%"));
            map.put(KEY_CRLOC, new LocaleString("15%"));

        } else if (2 == select) {
            map.put("edescription", new LocaleString("24%"));
            map.put(KEY_ACCOUNT, new LocaleString("20%"));
            map.put(KEY_ASSGRP, new LocaleString("24%"));
            map.put(KEY_DRLOC, new LocaleString("15%"));
            map.put(KEY_CRLOC, new LocaleString("15%"));
        }
        return map;
    }

    /**
     * 确认框回调：确认后关闭当前页面
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("closeCurrentPage")) {
            getView().close();
        }
    }

    /**
     * 根据核算组织和账簿类型初始化账簿数据
     */
    private void initBook() {

        DynamicObject org;
        IDataModel m = this.getModel();
        org = (DynamicObject) m.getValue("org"); // 核算组织

        Long orgId = 0L;
        DynamicObject group = (DynamicObject) m.getValue("group");
        if (null != org) {
            orgId = org.getLong("id");
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("当前模式凭证类别“%1$s”,编码“%2$s”不存在核算组织。", "TemplateVoucherEdit_3", "fi-gl-formplugin", new Object[0]), group.getString("name"), group.getString("number")));
        }
        Long bookStypeId = m.getValue("bookstype_id") == null ? 0L : ((Long) m.getValue("bookstype_id"));
        if (null != bookStypeId && bookStypeId != 0L) {
            QFilter f1 = new QFilter("bookstype", "=", bookStypeId);
            QFilter f2 = new QFilter("org", "=", orgId);
            QFilter f3 = new QFilter("isbizunit", "=", true);
            DynamicObject books[] = BusinessDataServiceHelper.load("gl_accountbook", "id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype", new QFilter[]{f1, f2, f3});
            if (books.length == 0) {
                throw new KDBizException(
                        // 提示语：当前核算组织“%1$s”，编码“%2$s”，未设置账簿信息。
                        String.format(ResManager.loadKDString("当前核算组织“%1$s”，编码“%2$s”，未设置账簿信息。", "TemplateVoucherEdit_7", "fi-gl-formplugin", new Object[0]), org.getString("name"), org.getString("number")));
            }
            m.setValue("book", books[0].getLong("id"));    // 账簿
            // The book is read back from the model so that its base currency and default voucher
            // type come from the model's loaded object.
            DynamicObject book = (DynamicObject) m.getValue("book");
            Long locCurId = book.getLong("basecurrency.id");
            DynamicObject locCur = BusinessDataServiceHelper.loadSingleFromCache(locCurId, "bd_currency", "id,isshowsign,sign,priceprecision,amtprecision");
            m.setValue("localcur", locCur.getLong("id")); // 本位币
            DynamicObject vt = book.getDynamicObject("defaultvouchertype");
            if (vt != null) {
                m.setValue("vouchertype", vt.getLong("id"));
            }
        } else {
            throw new KDBizException(
                    // 提示语：当前账簿类型为空，请先选择账簿类型。
                    ResManager.loadKDString("当前账簿类型为空，请先选择账簿类型。", "TemplateVoucherEdit_6", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * 为核算组织赋值
     */
    private void initOrg() {
        IDataModel model = this.getModel();
        DynamicObject group = (DynamicObject) model.getValue("group");
        Long orgId = 0L;
        if (null != group) {
            orgId = group.getLong("org_id");
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        this.getModel().setValue("org", orgId);
    }

    /**
     * 为申请人信息赋值
     */
    protected void initUserInfo() {
        String userId = this.getPageCache().get(CREATOR);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(userId)), "bos_user");
        ((Label) this.getControl("creatorstrv")).setText(user.getLocaleString("name").getLocaleValue());

        // 取用户的组织
        String dptName = getDptNameByUserid(Long.parseLong(userId));
        ((Label) this.getControl("orgv")).setText(dptName);

        ((Label) this.getControl("telv")).setText(user.getString("phone"));
        this.initHeartCount();
    }

    // 进行点赞处理
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String btnKey = btn.getKey();
        if (KEY_DEAL_ATTACH_FLEX.equals(btnKey)) {
            // 附件区域点击不处理
        } else if (HEARTPHOTO.equals(btnKey)) {
            this.doFabulous();
        } else {
            return;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();

        // 提交时回写制单人信息
        if (BAR_SUBMIT.equals(key)) {
            // 取当前操作用户
            String userId = RequestContext.get().getUserId();
            DynamicObject userInfoById = this.getUserInfoById(userId);
            if (null == userInfoById) {
                getView().showErrMessage(ResManager.loadKDString("错误", "TemplateVoucherEdit_9", "fi-gl-formplugin", new Object[0]),
                        ResManager.loadKDString("无法加载凭证制单人。", "TemplateVoucherEdit_10", "fi-gl-formplugin", new Object[0]));
                // 直接抛异常
                throw new KDBizException(GLErrorCode.common, new Object[]{ResManager.loadKDString("无法加载凭证制单人。",
                        "TemplateVoucherEdit_10", "fi-gl-formplugin", new Object[0])});
            }
            String creatorStr = userInfoById.getString("name");
            getModel().setValue("creator", userId);
            ((Label) this.getControl("creatorstrv")).setText(creatorStr);
        }
    }

    /**
     * 提交时校验同一组织下编码和名称的唯一性
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Submit) {
            IDataModel model = this.getModel();
            long id = (long) model.getValue("id");
            String number = (String) model.getValue(NUMBER);
            DynamicObject org = (DynamicObject) model.getValue("org");
            String name = ((OrmLocaleValue) model.getValue(NAME)).getLocaleValue();
            //1 编码重复,3 名称重复,4 两者都重复
            int numberResult = checkOrgAndNumber(org.getLong("id"), number, id);
            int nameResult = checkOrgAndName(org.getLong("id"), name, id);
            int checkResult = nameResult + numberResult;
            int one = 1, three = 3, four = 4;
            if (checkResult == one) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该组织下的“编码”已存在，请修改。",
                        "TemplateVoucherEdit_11", "fi-gl-formplugin", new Object[0]));
            } else if (checkResult == three) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该组织下的“名称”已存在，请修改。",
                        "TemplateVoucherEdit_12", "fi-gl-formplugin", new Object[0]));
            } else if (checkResult == four) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该组织下的“编码”和“名称”已存在，请修改。",
                        "TemplateVoucherEdit_13", "fi-gl-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Returns 1 if another template of the organization already uses this number, else 0.
     */
    private int checkOrgAndNumber(long org, String number, long id) {
        int one = 1;
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter numberFilter = new QFilter(NUMBER, "=", number);
        QFilter idFilter = new QFilter("id", "!=", id);
        return QueryServiceHelper.exists("gl_templatevoucher", new QFilter[]{orgFilter, numberFilter, idFilter}) ? one : 0;
    }

    /**
     * Returns 3 if another template of the organization already uses this name, else 0.
     */
    private int checkOrgAndName(long org, String name, long id) {
        int three = 3;
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter nameFilter = new QFilter(NAME, "=", name);
        QFilter idFilter = new QFilter("id", "!=", id);
        return QueryServiceHelper.exists("gl_templatevoucher", new QFilter[]{orgFilter, nameFilter, idFilter}) ? three : 0;
    }

    /**
     * 根据用户id获取对应的用户信息
     *
     * @param userId
     * @return
     */
    private DynamicObject getUserInfoById(String userId) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(userId)), dataEntityType);
        return user;
    }

    /**
     * 根据用户Id获取用户对应的部门名字
     *
     * @return
     */
    private String getDptNameByUserid(Long userId) {
        Map<String, Object> result = GlFormUtil.getDptNameByUserId(userId);
        return (String) result.get("dptName");
    }

    /**
     * 初始化点赞数量
     */
    private void initHeartCount() {

        DynamicObject user = (DynamicObject) this.getModel().getValue("creator");

        if (user == null) {
            return;
        }

        long userid = user.getLong("id");
        String number = (String) (String) this.getModel().getValue("number");

        // 取点赞数量
        int count = GLFabulousOperation.getFabulousOne(userid, null, false, true);
        ((Label) this.getControl(HEARTCOUNT)).setText(String.format("%d", count));

        // 未点赞时设置心形图标
        if (!GLFabulousOperation.isThumbUp(userid, number)) {
            ((Image) this.getControl(HEARTPHOTO)).setUrl("/icons/pc/state/praised.png");
        }
    }

    /**
     * 对当期模板进行点赞
     */
    private void doFabulous() {
        DynamicObject user = (DynamicObject) this.getModel().getValue(CREATOR);
        if (user == null) {
            return;
        }
        long userid = user.getLong("id");
        String number = (String) this.getModel().getValue("number");
        if (GLFabulousOperation.isCanThumbUp(userid, number)) {

            GLFabulousOperation.createFabulous(userid, number);
            int count = GLFabulousOperation.getFabulousOne(userid, null, false, true);
            ((Label) this.getControl(HEARTCOUNT)).setText(String.format("%d", count));
            ((Image) this.getControl(HEARTPHOTO)).setUrl("/icons/pc/state/praised.png");
        }
    }

    /**
     * 行单击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = (Control) evt.getSource();
        String entryname = ce.getKey();
        // 只会响应 凭证分录的行点击事件
        if ("voucherentity".endsWith(entryname)) {
            // 记录原始数据变更属性
            boolean old = this.getModel().getDataChanged();
            // 初始化总计金额
            getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal();

            getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(evt.getRow());

            // 还原数据变更属性
            this.getModel().setDataChanged(old);
            copyDesc(evt);
        }
    }

    /**
     * 当前行摘要为空时复制上一行的摘要
     *
     * @param evt
     */
    private void copyDesc(RowClickEvent evt) {
        IDataModel m = this.getModel();
        int curIndex = evt.getRow();
        // 首行不处理
        if (curIndex == 0) {
            return;
        }
        // 取当前行的“摘要”
        String desc = (String) m.getValue("edescription", curIndex);
        // 非空不处理
        if (!StringUtils.isBlank(desc)) {
            return;
        }
        // 取上一行的“摘要”
        String preDesc = (String) m.getValue("edescription", curIndex - 1);
        // 上一行也没摘要不处理
        if (StringUtils.isBlank(preDesc)) {
            return;
        }
        // 将上一行的值覆盖当前行
        m.setValue("edescription", preDesc, curIndex);
    }

    /**
     * One row whose account has the flag set is enough to show the columns. "isqty" controls
     * price, quantity and unit, and "isassist" controls the assist column; any other flag changes
     * nothing.
     */
    private void setVisiblePQMA(String flag) {
        boolean isShow = false;
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_KEY);
        Iterator n = collection.iterator();
        while (n.hasNext()) {
            DynamicObject item = (DynamicObject) n.next();
            if (item.getDynamicObject(KEY_ACCOUNT) != null && item.getDynamicObject(KEY_ACCOUNT).getBoolean(flag)) {
                isShow = true;
                break;
            }
        }
        if (flag.equals("isqty")) {
            this.getView().setVisible(isShow, new String[]{KEY_PRICE, KEY_QUANTITY, KEY_UNIT});
        } else if (flag.equals("isassist")) {
            this.getView().setVisible(isShow, new String[]{KEY_ASSGRP});
        }
    }

    /**
     * 科目变更后，带默认计量单位并清空数量和单价
     */
    private void setDefaultPQM(DynamicObject account, int rowInt) {
        if (account.getBoolean("isqty")) {
            this.getModel().setValue(KEY_UNIT, account.get("measureunit.id"), rowInt);
            this.getModel().setValue(KEY_PRICE, null, rowInt);
            this.getModel().setValue(KEY_QUANTITY, null, rowInt);
        }
    }

    /**
     * 切换币别修改汇率
     *
     * @param data
     */
    private void changedCurrency(ChangeData[] data) {

        int index = data[0].getRowIndex();
        boolean curLEquCur = isCur_LEquCur(index);
        // 本位币同币别不能切换汇率
        this.getView().setEnable(!curLEquCur, index, new String[]{"localrate"});
        if (curLEquCur == false) {
            // 取同步汇率
            BigDecimal rateBig = getRateTable(index);
            this.getModel().setValue("localrate", rateBig, index);
            // 不同币别显示原币
            this.getView().setVisible(true, new String[]{KEY_AMOUNTFOR});
        } else {
            // 本位币 同币别不显示 原币
            this.getModel().setValue("localrate", new BigDecimal("1"), index);

            if (isAllCurrOriEqeLoc()) {
                this.getView().setVisible(false, new String[]{KEY_AMOUNTFOR});
            } else {
                this.getView().setVisible(true, new String[]{KEY_AMOUNTFOR});
            }
        }
    }

    /**
     * 根据同步汇率和原币币别和本位币获取汇率
     *
     * @param index
     * @return
     */
    private BigDecimal getRateTable(int index) {
        DynamicObject book = (DynamicObject) this.getModel().getValue("book");
        if (book == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写核算组织所在核算体系中的账簿。", "TemplateVoucherEdit_14", "fi-gl-formplugin", new Object[0]));
            return new BigDecimal("0");
        }
        DynamicObject exrateTable = book.getDynamicObject("exratetable");
        //汇率表、原币、本位币
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency", index);
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exrateTable == null ? 0L : exrateTable.getLong("id"),
                oriCur == null ? 0L : oriCur.getLong("id"),
                curLoc == null ? 0L : curLoc.getLong("id"), (Date) this.getModel().getValue("bizdate"));

        return rate;
    }

    /**
     * @param isMain 是否隐藏主要现金流量
     * @param isSupp 是否隐藏补充现金流量
     */
    private void hideCashFlow(boolean isMain, boolean isSupp) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (isMain) {
            this.getPageCache().remove("isShowMain");
            view.setVisible(false, new String[]{"maincf"});
            view.setVisible(false, new String[]{"maincfamt"});
            view.setVisible(false, new String[]{"cashtotal"});
            view.setVisible(false, new String[]{"cashunused"});
            view.setVisible(false, new String[]{"mcfassgrp"});
            model.setValue("maincf", null);
            model.setValue("maincfamt", 0);
        }
        if (isSupp) {
            this.getPageCache().remove("isShowSupp");
            view.setVisible(false, new String[]{"suppcf"});
            view.setVisible(false, new String[]{"suppcfamt"});
            view.setVisible(false, new String[]{"pltotal"});
            view.setVisible(false, new String[]{"plunused"});
            model.setValue("suppcf", null);
            model.setValue("suppcfamt", 0);
        }
    }

    /**
     * @param isMain 是否显示主要现金流量
     * @param isSupp 是否显示补充现金流量
     */
    private void showCashFlow(boolean isMain, boolean isSupp) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        cache.put("showCashFlow", "true");
        if (isMain) {
            cache.put("isShowMain", "true");
        } else {
            cache.remove("isShowMain");
        }
        if (isSupp) {
            cache.put("isShowSupp", "true");
        } else {
            cache.remove("isShowSupp");
        }

        int index = model.getEntryCurrentRowIndex("voucherentity");

        if (isMain) {
            view.setVisible(true, new String[]{"maincf"});
            view.setVisible(true, new String[]{"maincfamt"});
            view.setVisible(true, new String[]{"cashtotal"});
            view.setVisible(true, new String[]{"cashunused"});
            view.setVisible(true, new String[]{"mcfassgrp"});

            // The main amount can be edited only when the row already has a main item.
            Object mainCfItem = this.getModel().getValue("maincfitem", index);
            if (null == mainCfItem) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"maincfamt"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"maincfamt"});
            }

            model.setValue("maincf", model.getValue("maincfitem", index));
            model.setValue("mcfassgrp", model.getValue("maincfassgrp"), index);
            model.setValue("maincfamt", model.getValue("maincfamount", index));
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"maincfamt"});
        }

        if (isSupp) {
            // The profit-and-loss totals appear only when the form has supplementary accounts and
            // no cash accounts.
            if (this.isOnlySupp()) {
                view.setVisible(true, new String[]{"suppcf"});
                view.setVisible(true, new String[]{"suppcfamt"});
                view.setVisible(true, new String[]{"pltotal"});
                view.setVisible(true, new String[]{"plunused"});
            } else {
                view.setVisible(true, new String[]{"suppcf"});
                view.setVisible(true, new String[]{"suppcfamt"});
                view.setVisible(false, new String[]{"pltotal"});
                view.setVisible(false, new String[]{"plunused"});
            }
            if (!isMain) {
                view.setVisible(true, new String[]{"suppcfamt"});
            }

            model.setValue("suppcf", model.getValue("suppcfitem", index));
            model.setValue("suppcfamt", model.getValue("suppcfamount", index));
        }
        cache.remove("showCashFlow");
    }

    /**
     * 判断当前行是否只有补充现金流量辅助核算
     *
     * @return 是否只用补充现金流量辅助核算
     */
    private boolean isOnlySupp() {
        String cashAcctCount = this.getPageCache().get("cashAcctCount");
        String plAcctCount = this.getPageCache().get("plAcctCount");
        if (cashAcctCount == null || "0".equals(cashAcctCount)) {
            if (plAcctCount == null || "0".equals(plAcctCount)) return false;
            else return true;
        } else {
            return false;
        }
    }

    /**
     * 主要现金流量项目变化时，更新现金流量金额、补充现金流量及其显示状态
     */
    private void updateMainCFRef(ChangeData[] data, int index) {
        boolean localSet = this.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        VoucherCashFlowOriManager cashFlowOriManager = this.getVoucherEditView().getService(VoucherCashFlowOriManager.class);
        IDataModel m = this.getModel();
        DynamicObject newV = (DynamicObject) data[0].getNewValue();
        DynamicObject oldV = (DynamicObject) data[0].getOldValue();
        if (newV == null) {
            // 清空主要现金流量时清空金额并禁用补充现金流量
            m.setValue("maincfamt", null, index);
            cashFlowOriManager.setCFOriValue("maincforiamt", null);
            this.getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
            m.setValue("suppcf", null, index);
            this.getView().setEnable(false, new String[]{"suppcf"});
            cashFlowOriManager.setCFOriValue("mcfcurrency", null);
            cashFlowOriManager.setCFOriEnable(false, "mcfcurrency");
        } else {
            this.getView().setEnable(true, new String[]{"suppcf", "maincfamt"});
            cashFlowOriManager.setCFOriEnable(true, "maincforiamt", "mcfcurrency");
            DynamicObject suppCF = (DynamicObject) m.getValue("suppcf");
            BigDecimal suppcfAmt = BigDecimal.ZERO;
            BigDecimal suppcfOriAmt = BigDecimal.ZERO;
            if (oldV == null) {
                // 流出方向及本位币设置时系数取反
                BigDecimal cof = BigDecimal.ONE;
                if ("o".equals(newV.getString("direction"))) {
                    cof = cof.negate();
                }
                if (localSet) {
                    cof = cof.negate();
                }
                BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", index);
                BigDecimal drLoc = (BigDecimal) m.getValue("debitlocal", index);
                BigDecimal crOri = (BigDecimal) m.getValue("creditori", index);
                BigDecimal drOri = (BigDecimal) m.getValue("debitori", index);
                BigDecimal maincfAmt = crLoc.subtract(drLoc).multiply(cof);
                BigDecimal maincfOriAmt = crOri.subtract(drOri).multiply(cof);
                DynamicObject acct = (DynamicObject) m.getValue("account", index);
                // For profit-and-loss accounts, dealing-activity items hide the supplementary
                // panel, otherwise supp = debit - credit. For non-cash accounts or local set it is
                // reversed: non-dealing items hide it, otherwise supp = credit + debit. Supp
                // values are computed only when an item is chosen, and zero results are not
                // written.
                if (GLUtil.isPLAcct(acct)) {
                    if (newV.getBoolean("isdealactivity")) {
                        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else if (suppCF != null) {
                        suppcfAmt = drLoc.subtract(crLoc);
                        suppcfOriAmt = drOri.subtract(crOri);
                    }
                } else if (!GLUtil.isCashAcct(acct) || localSet) {
                    if (!newV.getBoolean("isdealactivity")) {
                        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else if (suppCF != null) {
                        suppcfAmt = crLoc.add(drLoc);
                        suppcfOriAmt = crOri.add(drOri);
                    }
                }
                m.setValue("maincfamt", maincfAmt);
                cashFlowOriManager.setCFOriValue("maincforiamt", maincfOriAmt);
                if (suppcfAmt.signum() != 0) {
                    m.setValue("suppcfamt", suppcfAmt);
                }
                if (suppcfOriAmt.signum() != 0) {
                    cashFlowOriManager.setCFOriValue("suppcforiamt", suppcfOriAmt);
                }
            } else {
                // 方向改变时金额取反，并调整未分配金额
                if (!oldV.getString("direction").equals(newV.getString("direction"))) {
                    BigDecimal oldMainCFAmt = (BigDecimal) m.getValue("maincfamt");
                    BigDecimal oldMainCFOriAmt = (BigDecimal) m.getValue("maincforiamt");
                    if ("i".equals(newV.getString("direction"))) {
                        oldMainCFAmt = oldMainCFAmt.negate();
                        oldMainCFOriAmt = oldMainCFOriAmt.negate();
                    }
                    BigDecimal oldUsed = (BigDecimal) m.getValue("cashunused");
                    oldUsed = oldUsed.add(BigDecimal.valueOf(2L).multiply(oldMainCFAmt));
                    m.setValue("cashunused", oldUsed);
                    cashFlowOriManager.addAndSetTotalValue("oricashunused", BigDecimal.valueOf(2L).multiply(oldMainCFOriAmt), false);
                    m.setValue("maincfamt", ((BigDecimal) m.getValue("maincfamt")).negate());
                    cashFlowOriManager.setCFOriValue("maincforiamt", ((BigDecimal) m.getValue("maincforiamt")).negate());
                }
                DynamicObject acct = (DynamicObject) m.getValue("account", index);
                if (GLUtil.isPLAcct(acct)) {
                    if (newV.getBoolean("isdealactivity")) {
                        m.setValue("suppcf", null, index);
                        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else {
                        this.getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
                    }
                } else if (!GLUtil.isCashAcct(acct) || localSet) {
                    if (!newV.getBoolean("isdealactivity")) {
                        m.setValue("suppcf", null, index);
                        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else {
                        this.getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
                    }
                }
            }
        }
        // The assist field is shown only for items flagged isassist and is emptied every time the
        // item changes.
        Boolean isassist = checkIsassist(newV);
        this.getView().setVisible(isassist, new String[]{"mcfassgrp"});
        this.getModel().setValue("mcfassgrp", null);
    }

    private Boolean checkIsassist(DynamicObject mainCF) {
        return null != mainCF && mainCF.getBoolean("isassist");
    }

    private void updateSuppFromMain(boolean isCFOri, BigDecimal newValue, int index) {
        this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(isCFOri, newValue, index);
    }

    /**
     * 计算现金流量金额变化对未分配金额的影响
     */
    private BigDecimal changeCFUnused(BigDecimal newValue, BigDecimal oldValue, String key, int index) {
        if (oldValue == null) {
            oldValue = BigDecimal.ZERO;
        }
        BigDecimal balance = newValue.subtract(oldValue);
        if (balance.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = BigDecimal.ZERO;
        IDataModel model = this.getModel();
        switch (key) {
            case "cashunused":
            case "oricashunused":
                DynamicObject maincf = (DynamicObject) model.getValue("maincf");
                if (maincf == null) {
                    maincf = (DynamicObject) model.getValue("maincfitem", index);
                }
                // 流出方向取反
                if (maincf != null && "o".equals(maincf.getString("direction"))) {
                    value = value.subtract(balance.negate());
                } else {
                    value = value.subtract(balance);
                }
                break;
            case "plunused":
            case "oriplunused":
                value = value.subtract(balance);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Adds the computed difference to the unused total: keys in ORI_TOTAL_FIELDS go through the
     * original-currency manager, and the others go to the header field, with null treated as zero.
     */
    private void changeCFUnused(ChangeData[] data, String key, int index) {
        BigDecimal newValue = (BigDecimal) data[0].getNewValue();
        BigDecimal oldValue = (BigDecimal) data[0].getOldValue();
        if (oldValue == null) {
            oldValue = BigDecimal.ZERO;
        }
        BigDecimal balance = newValue.subtract(oldValue);
        if (balance.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal dif = this.changeCFUnused(newValue, oldValue, key, index);
        if (VoucherCashFlowOriManager.ORI_TOTAL_FIELDS.contains(key)) {
            VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
            cashFlowOriManager.addAndSetTotalValue(key, dif, false);
        } else {
            BigDecimal value = (BigDecimal) model.getValue(key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            value = value.add(dif);
            model.setValue(key, value);
        }
    }

    /**
     * 补充现金流量项目变化时，更新补充现金流量金额
     */
    private void updateSuppCFRef(ChangeData[] data, int index) {
        IDataModel m = this.getModel();
        boolean localSet = this.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        VoucherCashFlowOriManager cashFlowOriManager = this.getVoucherEditView().getService(VoucherCashFlowOriManager.class);
        if (data[0].getNewValue() == null) {
            m.setValue("suppcfamt", 0, index);
            cashFlowOriManager.setCFOriValue("suppcforiamt", 0);
            if (m.getValue("maincf") == null) {
                cashFlowOriManager.setCFOriValue("mcfcurrency", null);
                cashFlowOriManager.setCFOriEnable(false, "mcfcurrency");
            }
        } else {
            cashFlowOriManager.setCFOriEnable(true, "mcfcurrency");
            if (data[0].getOldValue() == null) {
                if (!this.isOnlySupp() && m.getValue("maincf") != null) {
                    BigDecimal resultAmt = (BigDecimal) m.getValue("maincfamt");
                    this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(false, resultAmt, index);
                    this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(true, (BigDecimal) m.getValue("maincforiamt"), index);
                } else {
                    BigDecimal resultAmt = (BigDecimal) m.getValue("creditlocal", index);
                    BigDecimal resultOriAmt = (BigDecimal) m.getValue("creditori", index);
                    if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
                        resultAmt = ((BigDecimal) m.getValue("debitlocal", index)).negate();
                        resultOriAmt = ((BigDecimal) m.getValue("debitori", index)).negate();
                    }
                    if (localSet) {
                        resultAmt = resultAmt.negate();
                        resultOriAmt = resultOriAmt.negate();
                    }
                    this.getModel().setValue("suppcfamt", resultAmt);
                    cashFlowOriManager.setCFOriValue("suppcforiamt", resultOriAmt);
                }
            } else if (m.getValue("maincf") != null) {
                BigDecimal resultAmt = (BigDecimal) m.getValue("maincfamt");
                this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(false, resultAmt, index);
                this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(true, (BigDecimal) m.getValue("maincforiamt"), index);
            } else {
                BigDecimal resultAmt = (BigDecimal) m.getValue("creditlocal", index);
                BigDecimal resultOriAmt = (BigDecimal) m.getValue("creditori", index);
                if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
                    resultAmt = ((BigDecimal) m.getValue("debitlocal", index)).negate();
                    resultOriAmt = ((BigDecimal) m.getValue("debitori", index)).negate();
                }
                if (localSet) {
                    resultAmt = resultAmt.negate();
                    resultOriAmt = resultOriAmt.negate();
                }
                this.getModel().setValue("suppcfamt", resultAmt);
                cashFlowOriManager.setCFOriValue("suppcforiamt", resultOriAmt);
            }
        }
    }

    /**
     * Currency id 0 makes original-currency changes use the manager's default totals instead of a
     * specific currency's bucket.
     */
    private void collectTotalAmt(boolean isCFOri, ChangeData[] data, BigDecimal cof) {
        this.collectTotalAmt(isCFOri, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue(), cof,
                data[0].getRowIndex(), 0L);
    }

    /**
     * 汇总现金类、损益类科目的合计金额及未分配金额
     */
    private void collectTotalAmt(boolean isCFOri, BigDecimal oldValue, BigDecimal newValue, BigDecimal col, int index,
            long accountCurrencyId) {
        IDataModel model = this.getModel();
        DynamicObject account = (DynamicObject) model.getValue("account", index);
        if (account == null) {
            return;
        }
        if (oldValue == null) {
            oldValue = BigDecimal.ZERO;
        }
        if (newValue == null) {
            newValue = BigDecimal.ZERO;
        }
        BigDecimal diff = newValue.subtract(oldValue).multiply(col);
        if (diff.signum() == 0) {
            return;
        }
        VoucherCashFlowOriManager cashFlowOriManager = this.getVoucherEditView().getService(VoucherCashFlowOriManager.class);
        String cashTotalKey = "cashtotal";
        String cashUnusedKey = "cashunused";
        String plTotalKey = "pltotal";
        String plUnusedKey = "plunused";
        if (isCFOri) {
            cashTotalKey = "oricashtotal";
            cashUnusedKey = "oricashunused";
            plTotalKey = "oripltotal";
            plUnusedKey = "oriplunused";
        }
        // A non-zero currency id sends original amounts to that currency's cached totals instead.
        boolean isEmptyCurrency = accountCurrencyId == 0L;
        if (GLUtil.isCashAcct(account)) {
            if (isCFOri) {
                if (isEmptyCurrency) {
                    cashFlowOriManager.addAndSetTotalValue(cashTotalKey, diff, true);
                    cashFlowOriManager.addAndSetTotalValue(cashUnusedKey, diff, true);
                } else {
                    cashFlowOriManager.putAndGetAmtByCache(cashTotalKey, diff, accountCurrencyId, true);
                    cashFlowOriManager.putAndGetAmtByCache(cashUnusedKey, diff, accountCurrencyId, true);
                }
            } else {
                BigDecimal cashTotal = ((BigDecimal) model.getValue(cashTotalKey)).add(diff);
                BigDecimal cashunused = ((BigDecimal) model.getValue(cashUnusedKey)).add(diff);
                model.setValue(cashTotalKey, cashTotal);
                model.setValue(cashUnusedKey, cashunused);
            }
        }
        if (GLUtil.isPLAcct(account)) {
            if (isCFOri) {
                if (isEmptyCurrency) {
                    cashFlowOriManager.addAndSetTotalValue(plTotalKey, diff, true);
                    cashFlowOriManager.addAndSetTotalValue(plUnusedKey, diff, true);
                } else {
                    cashFlowOriManager.putAndGetAmtByCache(plTotalKey, diff, accountCurrencyId, true);
                    cashFlowOriManager.putAndGetAmtByCache(plUnusedKey, diff, accountCurrencyId, true);
                }
            } else {
                BigDecimal pltotal = ((BigDecimal) model.getValue(plTotalKey)).add(diff);
                BigDecimal plunused = ((BigDecimal) model.getValue(plUnusedKey)).add(diff);
                model.setValue(plTotalKey, pltotal);
                model.setValue(plUnusedKey, plunused);
            }
        }
    }

    /**
     * Same test as isCur_LEquCur: an empty row currency counts as local.
     */
    private boolean isEqLocalCur(int rowInt) {
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) this.getModel().getValue("currency", rowInt);
        if (curreny == null) {
            return true;
        } else if (curLoc == null || curreny == null || curLoc.getLong("id") != curreny.getLong("id")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 科目变更后，币别默认取本位币
     */
    private void initCurrency(ChangeData[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        if (account == null) {
            return;
        }
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        long curLocId = curLoc.getLong("id");
        this.getModel().setValue("currency", curLocId, data[0].getRowIndex());
    }

    /**
     * 根据父节点分组初始化核算组织和账簿
     */
    private void initOrgAndBooks() {
        Object groupObj = this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
        Map<String, String> groupMap = groupObj instanceof Map ? (Map) groupObj
                : (Map) SerializationUtils.fromJsonString(String.valueOf(groupObj), Map.class);
        if (groupMap != null) {
            long groupId = Long.parseLong(groupMap.get("value"));
            DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "gl_templatevouchergroup");
            long orgId = 0L;
            if (null != group) {
                orgId = group.getLong("org_id");
            } else {
                orgId = RequestContext.get().getOrgId();
            }
            this.getModel().setValue("org", orgId);
            this.initBook();
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (int index : e.getRowIndexs()) {
            this.getService(VoucherEditCashFlowCalculator.class).handleDeleteRow(index);
            IDataModel model = this.getModel();
            if (model.getValue("account", index) != null && model.getValue("maincf") != null) {
                model.setValue("maincf", null);
            }
            // 清除已删除行的预置现金流量缓存
            String presetMap = this.getPageCache().get("presetmap");
            if (presetMap == null) {
                continue;
            }
            Map<String, String> map = (Map) SerializationUtils.fromJsonString(presetMap, Map.class);
            map.remove(String.valueOf(index));
            this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
        }
    }

    /**
     * 根据科目预置现金流量项目
     */
    private void presetCashFlowItem(int index, String amtfield) {
        IPageCache cache = this.getPageCache();
        if (cache.get("isShowMain") == null && cache.get("isShowSupp") == null)
            return;
        IDataModel model = this.getModel();
        DynamicObject account = (DynamicObject) model.getValue("account", index);
        if (account == null) return;

        if (!firstPreset(String.valueOf(index), account.getString("id"), amtfield)) {
            return;
        }

        long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", index);
        long assgrpId = assgrp == null ? 0 : assgrp.getLong("id");
        Map<String, Long> presetCash = PresetCashItemUtil.getCashFlowItemIds(account, assgrpId, amtfield, orgId);

        long mainItemId = presetCash.get("mainitem");
        long suppItem = presetCash.get("suppitem");

        if (cache.get("isShowMain") != null) {
            model.setValue("maincf", mainItemId);
            cache.remove("isShowMain");

        }
        if (cache.get("isShowSupp") != null) {
            model.setValue("suppcf", suppItem);
            cache.remove("isShowSupp");
        }

        cachePresetInfo(String.valueOf(index), account.getString("id"), amtfield);
    }

    /**
     * "presetmap" maps a row index to "accountId:amountField". Example: "2" → "1001:debitlocal"
     * blocks a repeat for account 1001 with debitlocal, but allows creditlocal or another account.
     */
    private Boolean firstPreset(String index, String accountId, String amtField) {
        String presetMap = this.getPageCache().get("presetmap");
        String[] parts;
        if (presetMap == null) return true;
        else {
            Map<String, String> map = (Map) SerializationUtils.fromJsonString(presetMap, Map.class);
            if (map.get(index) != null) {
                parts = map.get(index).split(":");
                if (parts[0].equals(accountId)) {
                    if (amtField.equals(parts[1])) return false;
                    else return true;
                } else return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Overwrites any earlier record for the row, so only the latest account and amount field are
     * remembered.
     */
    private void cachePresetInfo(String index, String accountId, String amtField) {
        String presetMap = this.getPageCache().get("presetmap");
        Map<String, String> map = null;
        if (presetMap != null) {
            map = (Map) SerializationUtils.fromJsonString(presetMap, Map.class);
            map.put(index, accountId + ":" + amtField);
        } else {
            map = new HashMap<>();
            map.put(index, accountId + ":" + amtField);
        }
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
    }

    /**
     * The debit side is used when non-zero, otherwise the credit side; with both zero nothing is
     * preset.
     */
    private void presetAcoountChanged(DynamicObject account, int index) {
        BigDecimal dr = (BigDecimal) this.getModel().getValue("debitlocal", index);
        BigDecimal cr = (BigDecimal) this.getModel().getValue("creditlocal", index);
        if (dr.signum() != 0 || cr.signum() != 0) {
            String amtField = dr.signum() != 0 ? "debitlocal" : "creditlocal";
            this.presetCashFlowItem(index, amtField);
        }
    }

    /**
     * 据不同币别变换将借、贷方 原币 金额赋相应数值
     *
     * @param data
     */
    private void changedDr(ChangeData[] data) {
        BigDecimal drLoc = (BigDecimal) data[0].getNewValue();
        int index = data[0].getRowIndex();
        if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal drOri = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);
            this.getModel().setValue("debitori", drOri, index);
            this.getModel().setValue("creditori", BigDecimal.ZERO, index);
        }
        if (isCur_LEquCur(index)) {
            BigDecimal crLoc = (BigDecimal) this.getModel().getValue("creditlocal", index);
            if ((drLoc == null || drLoc.compareTo(BigDecimal.ZERO) == 0)
                    && (crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0)) {
                return;
            }
            if (drLoc == null) {
                return;
            }
            this.getModel().setValue("debitori", drLoc, index);
            this.getModel().setValue(KEY_AMOUNTFOR, drLoc, index);

        }
    }

    /**
     * 据不同币别变换将借、贷方 原币 金额赋相应数值
     *
     * @param data
     */
    private void changedCr(ChangeData[] data) {
        BigDecimal crLoc = (BigDecimal) data[0].getNewValue();
        int index = data[0].getRowIndex();
        if (crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal crOri = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);
            this.getModel().setValue("creditori", crOri, index);
            this.getModel().setValue("debitori", BigDecimal.ZERO, index);
        }
        if (isCur_LEquCur(index)) {
            BigDecimal drLoc = (BigDecimal) this.getModel().getValue("debitlocal", index);
            if ((crLoc == null || crLoc.compareTo(BigDecimal.ZERO) == 0)
                    && (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0)) {
                return;
            }
            if (crLoc == null) {
                return;
            }
            this.getModel().setValue("creditori", crLoc, index);
            this.getModel().setValue(KEY_AMOUNTFOR, crLoc, index);

        }
    }

    /**
     * Recomputes the row from the new original amount using the row's direction and rate.
     */
    private void changedAmountfor(ChangeData[] data) {
        int index = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", index);
        BigDecimal amountfor = (BigDecimal) data[0].getNewValue();
        BigDecimal rate = (BigDecimal) this.getModel().getValue("localrate", index);
        this.dealLink(index, entrydc, amountfor, rate);
    }

    /**
     * Recomputes the row from the new rate using the row's direction and current original amount.
     */
    private void changedRate(ChangeData[] data) {
        int index = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", index);
        BigDecimal amountfor = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);
        BigDecimal rate = (BigDecimal) data[0].getNewValue();
        this.dealLink(index, entrydc, amountfor, rate);
    }

    /**
     * BigDecimal.equals also compares scale, so this returns only for a zero with scale 0; a rate
     * such as 0.00 continues. Example: direction "1", amountfor 100, rate 6.5 gives debitori 100,
     * creditori null and debitlocal 650, which then fires the debitlocal case.
     */
    private void dealLink(int index, String entrydc, BigDecimal amountfor, BigDecimal rate) {
        if (rate.equals(BigDecimal.ZERO)) {
            return;
        }
        if ("1".equals(entrydc)) {
            this.getModel().setValue("debitori", amountfor, index);
            this.getModel().setValue("creditori", null, index);
            this.getModel().setValue("debitlocal", amountfor.multiply(rate), index);
        } else {
            this.getModel().setValue("creditori", amountfor, index);
            this.getModel().setValue("debitori", null, index);
            this.getModel().setValue("creditlocal", amountfor.multiply(rate), index);
        }
    }

    /**
     * The view is built on first use from this form's view, model and page cache and reused
     * afterwards.
     */
    private VoucherEditView getVoucherEditView() {
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
        }
        return voucherEditView;
    }

    /**
     * Resolved through the shared VoucherEditView, so services see the same form state as this
     * plugin.
     */
    public <T> T getService(Class<T> clazz) {
        return getVoucherEditView().getService(clazz);
    }

}
