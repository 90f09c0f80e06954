/*
 * Drives a voucher cross-check form where the user picks accounting orgs, a book type and a
 * period, then exports voucher difference files. The org picker is limited to orgs that own books.
 * Changing orgs or book type reloads the matching books and takes default book type, period type
 * and current period from the first book returned. Both F7 lookups are narrowed through the same
 * model values: orgs, booktype, periodtype and period. The check button validates the form and
 * asks for confirmation. The confirm callback then runs the check under a distributed lock and
 * pushes a download action for each returned file.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.util.BalanceCheckHelper;

/**
 * 同步凭证检查
 */
public class SynVoucherCheckUtilPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Toolbar whose item clicks reach itemClick; CHECK_VOUCHER is both the item key and the
     * confirm callback id.
     */
    private static final String TOOL_BARAP = "toolbarap";
    private static final String CHECK_VOUCHER = "checkvoucher";
    private static final String KEY_PERIOD = "period";
    private final String KEY_BOOKTYPE = "booktype";
    private static final String ORGS = "orgs";
    private Log LOG = LogFactory.getLog(SynVoucherCheckUtilPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Collects the org ids from every book BalanceCheckHelper.getAllBooks returns,
        // deduplicated by the set, so the org lookup only offers orgs that own a book.
        BasedataEdit orgEdit = this.getControl(ORGS);
        DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
        Set<Long> orgIds = col.stream().map(x -> x.getLong("org")).collect(Collectors.toSet());
        // 仅可选择有账簿的核算组织
        orgEdit.setQFilters(Collections.singletonList(new QFilter("id", "in", orgIds)));
    }

    @Override
    public void initialize() {

        super.initialize();

        // Both fields route their lookups through beforeF7Select, which narrows the lists from the
        // current model values.
        BasedataEdit bookType = this.getControl(KEY_BOOKTYPE);
        bookType.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl(KEY_PERIOD);
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change row is read, and a cleared field returns at once, so clearing a
        // value leaves the dependent filters and defaults as they were.
        Object value = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        if (value == null) {
            return;
        }
        // 核算组织（多选）发生变化
        if (ORGS.equals(name)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            QFilter orgQF = null;
            // With no orgs selected, orgQF stays null and the books are loaded without an org
            // condition.
            Set<Long> orgIds = new HashSet<>(1);
            if (orgs != null && !orgs.isEmpty()) {
                // 核算组织基础资料中的id
                orgIds = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                orgQF = new QFilter("org", "in", orgIds);
            }
            DynamicObjectCollection bookCol = BalanceCheckHelper.getAllBooks(orgQF);

            // With no books, the book type and period fields keep their previous filters and
            // values.
            if (bookCol.isEmpty()) {
                return;
            }

            // 账簿类型过滤项
            List<Long> bookTypes = new ArrayList<>(1);
            // 账簿类型的默认值
            Long defaultBookType = 0L;
            // 期间类型的默认筛选值
            Long defaultPeriodType = 0L;
            // 当前期间的默认筛选值
            Long defaultPeriodId = 0L;
            // The first book supplies every default. Every book adds its book type, so the list
            // can repeat ids; for example, two books of type 5 give [5, 5].
            for (int i = 0; i < bookCol.size(); i++) {
                DynamicObject dyn = bookCol.get(i);
                if (i == 0) {
                    // 给期间一个默认筛选值,给账簿类型一个默认值,选中的核算组织全部总账账簿，取第一个账簿类型
                    defaultBookType = dyn.getLong("bookstype");
                    defaultPeriodType = dyn.getLong("periodtype");
                    defaultPeriodId = dyn.getLong("curperiod");
                }
                bookTypes.add(dyn.getLong("bookstype"));
            }
            //bookstype筛选项
            BasedataEdit bookTypeEdit = this.getControl(KEY_BOOKTYPE);
            // Visibility counts distinct types, so the [5, 5] case above hides the field.
            bookTypeEdit.setQFilters(Collections.singletonList(new QFilter("id", "in", bookTypes)));
            // 当账簿类型筛选项有多个时，显示
            this.getView().setVisible(new HashSet<>(bookTypes).size() > 1, KEY_BOOKTYPE);

            // The period filter and values set next come from the first book of the selected orgs,
            // not from books filtered by this book type.
            this.getModel().setValue(KEY_BOOKTYPE, defaultBookType);
            BasedataEdit periodEdit = this.getControl(KEY_PERIOD);
            periodEdit.setQFilters(Collections.singletonList(new QFilter("periodtype", "=", defaultPeriodType)));
            // periodtype is kept in the model because beforeF7Select reads it to filter the period
            // lookup.
            model.setValue("periodtype", defaultPeriodType);
            model.setValue(KEY_PERIOD, defaultPeriodId);

            // 当账簿类型改变时
        } else if (KEY_BOOKTYPE.equals(name)) {
            // 获取变化后的账簿类型id
            Long bookTypeId = ((DynamicObject) value).getLong("id");
            // Narrows the books to the chosen type and, when orgs are selected, to those orgs, so
            // the period defaults match that pairing.
            QFilter bookTypeQF = new QFilter("bookstype", "=", bookTypeId);
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            if (orgs != null && !orgs.isEmpty()) {
                Set<Long> orgIds = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                bookTypeQF.and(new QFilter("org", "in", orgIds));
            }
            DynamicObjectCollection bookCol = BalanceCheckHelper.getAllBooks(bookTypeQF);
            //没有账簿情况直接返回
            if (bookCol.isEmpty()) {
                return;
            }

            // 期间类型的默认筛选值
            Long defaultPeriodType = 0L;
            // 当前期间的默认筛选值
            Long defaultPeriodId = 0L;
            // Only the first book is used; later iterations change nothing.
            for (int i = 0; i < bookCol.size(); i++) {
                DynamicObject dyn = bookCol.get(i);
                if (i == 0) {
                    // 默认取第一个账簿的期间类型及当前期间
                    defaultPeriodType = dyn.getLong("periodtype");
                    defaultPeriodId = dyn.getLong("curperiod");
                }
            }
            //给期间字段赋值及设置过滤
            BasedataEdit periodEdit = this.getControl(KEY_PERIOD);
            // 设置期间筛选条件
            periodEdit.setQFilters(Collections.singletonList(new QFilter("periodtype", "=", defaultPeriodType)));
            // Period type is stored before the period so later period lookups are filtered by the
            // same type as the default period.
            model.setValue("periodtype", defaultPeriodType);
            model.setValue(KEY_PERIOD, defaultPeriodId);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for clicks on the toolbar, which itemClick then filters by item
        // key.
        this.addItemClickListeners(TOOL_BARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 检查凭证
        if (CHECK_VOUCHER.equals(key)) {

            // 直接导出多租户凭证差异Excel表
            DynamicObject bookTypeDyn = (DynamicObject) this.getModel().getValue(KEY_BOOKTYPE);
            // An id of 0 counts as empty, the same as a null value.
            if (bookTypeDyn == null || bookTypeDyn.getLong("id") == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿类型不能为空！",
                        "SynVoucherCheckUtilPlugin_4",
                        "fi-gl-formplugin",
                        new Object[0]));
                return;
            }

            DynamicObject curPeriodDyn = (DynamicObject) this.getModel().getValue(KEY_PERIOD);
            if (curPeriodDyn == null || curPeriodDyn.getLong("id") == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("期间不能为空！",
                        "SynVoucherCheckUtilPlugin_5",
                        "fi-gl-formplugin",
                        new Object[0]));
                return;
            }

            // The answer arrives in confirmCallBack; the literal id passed here must equal
            // CHECK_VOUCHER for the export to run.
            this.getView().showConfirm(ResManager.loadKDString("是否导出多租户凭证差异Excel表？",
                    "SynVoucherCheckUtilPlugin_0",
                    "fi-gl-formplugin",
                    new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("checkvoucher"));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Runs only when the answer is Yes on this form's check callback; other callbacks or No do
        // nothing.
        if (CHECK_VOUCHER.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // 加锁，避免同时执行多个检查任务
            String lockKey = "locktestkeyclf";
            // Every run uses the same fixed key, so a second check started while one holds the
            // lock gets the tip instead of waiting. try-with-resources closes the lock when the
            // block exits.
            try (DLock lock = DLock.create(lockKey).fastMode()) {
                IFormView view = this.getView();
                if (lock.tryLock()) {
                    // 账簿类型
                    DynamicObject bookTypeDyn = (DynamicObject) this.getModel().getValue(KEY_BOOKTYPE);
                    // 期间
                    DynamicObject curPeriodDyn = (DynamicObject) this.getModel().getValue(KEY_PERIOD);
                    // itemClick already rejected an empty book type or period before the confirm,
                    // so both values are read here without a null check.
                    long curPeriodId = curPeriodDyn.getLong("id");
                    long booksType = bookTypeDyn.getLong("id");

                    // 核算组织ID【集合】
                    Set<Long> orgIds = new HashSet<>(8);
                    DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue(ORGS);
                    if (orgColl != null) {
                        // Reads the org id through the fbasedataid_id column. If the org
                        // collection is null, an empty set is passed on.
                        orgIds = orgColl.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    }

                    SyncVoucherCheckService syncVoucherCheckService = new SyncVoucherCheckService();
                    // 进行凭证检查操作,返回可以导出的excel文件的路径
                    List<String> urlList = syncVoucherCheckService.syncVoucherCheck(booksType, curPeriodId, orgIds);
                    // 导出差异凭证
                    if (CollectionUtils.isNotEmpty(urlList)) {
                        for (String url : urlList) {
                            // 添加下载操作
                            ((IClientViewProxy)view.getService(IClientViewProxy.class)).addAction("download", url);
                        }
                        view.showSuccessNotification(ResManager.loadKDString("差异凭证导出完毕。",
                                "SynVoucherCheckUtilPlugin_1",
                                "fi-gl-formplugin",
                                new Object[0]));
                    } else {
                        view.showTipNotification(ResManager.loadKDString("没有待导出的差异凭证。",
                                "SynVoucherCheckUtilPlugin_2",
                                "fi-gl-formplugin",
                                new Object[0]));
                    }

                } else {
                    // Logs the busy key and tells the user to wait; no check runs in this branch.
                    LOG.info(String.format("lockKey: %s 已加锁，请等当前凭证检查完成！", lockKey));
                    view.showTipNotification(ResManager.loadKDString("已有检查凭证同步任务，请等上一检查任务完成！",
                            "SynVoucherCheckUtilPlugin_3",
                            "fi-gl-formplugin",
                            new Object[0]));
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty property = e.getProperty();
        // Book type lookup: lists only types used by books of the selected orgs whose curperiod is
        // above 0. With no orgs selected, the list is left unfiltered.
        if (KEY_BOOKTYPE.equals(property.getName())) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            if (orgs != null && !orgs.isEmpty()) {
                Set<Long> orgIds = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                QFilter f2 = new QFilter("org", "in", orgIds);
                f2.and(new QFilter("curperiod", ">", 0L));
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype",
                        new QFilter[] {f2});
                List<Long> list = new ArrayList<>();
                for (DynamicObject book : books) {
                    list.add(book.getLong("bookstype"));
                }
                // If no book qualifies, the filter is an empty id list.
                QFilter fid = new QFilter("id", "in", list);
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(fid);
            }
        } else if (KEY_PERIOD.equals(property.getName())) {
            // Period lookup: restricted to the period type last stored by propertyChanged; with no
            // period type stored, the list is unfiltered.
            DynamicObject periodtype = (DynamicObject) this.getModel().getValue("periodtype");
            if (periodtype != null) {
                QFilter periodtypeF = new QFilter("periodtype", "=", periodtype.get("id"));
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(periodtypeF);
            }
        }
    }

}
