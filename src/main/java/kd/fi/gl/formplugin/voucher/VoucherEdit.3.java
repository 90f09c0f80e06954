/*
 * Edit-form plugin for a general-ledger voucher. When the form opens it picks a default book for
 * the organization, then fills the fields that follow from that book: period, local currency and
 * voucher type. It also works out the booked date, business date and period, and sets a minimum
 * booked date. On the entry grid, a single click refreshes the cash-flow panel and the
 * account-total labels, and a double click swaps a row's debit and credit amounts. State is shared
 * through the page cache under "local-bal-key", "book_curperiod" and "isShow". The setup order is
 * initBook, then setBook, then setBookRef, then initPeriodAndCurRef.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateIgnoreService;
import kd.fi.gl.formplugin.voucher.service.MechanismVFormControlService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditShowBalanceService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证卡片单据插件
 * 账簿：当账簿为空时，默认取当前组织下第一个可用账簿
 * 币别：账簿选择后，按账簿带出币别默认为本位币
 *
 */
public class VoucherEdit extends AbstractComAssistBillPlugin
        implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener,
        CellClickListener, ProgresssListener, EntryGridBindDataListener, FlexControlMetaPreRenderListener {

    /**
     * Holds the enabled state of each entry field per row. entryRowDoubleClick reads the
     * debitlocal and creditlocal states from it and ignores the double click when either of them
     * is disabled.
     */
    private VoucherEditControlStateRecoder controlStateRecoder;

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

}
