/*
 * Registers voucher-editing keyboard shortcuts with the client and turns the reported key presses
 * into voucher actions. The client reports each press as a shortCuts custom event, and customEvent
 * dispatches it to an operation or a helper. The helpers copy summaries, move or copy entry rows,
 * balance amounts, swap debit and credit, adjust the main cash-flow amount, or open the replace
 * and summary forms. Editability is checked through the voucher status and a control-state
 * recorder kept in the page cache. The page id of the replace form is cached so it can be reused,
 * and closed once the voucher becomes unmodifiable.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillViewPluginProxy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.fi.bd.consts.VoucherStatus;
import kd.fi.gl.formplugin.voucher.args.AutoBalanceArg;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateIgnoreService;
import kd.fi.gl.formplugin.voucher.service.IAutoBalanceService;

public class ShortCutsPlugin extends AbstractFormPlugin {

    /**
     * Key of the voucher entry grid; every row-level shortcut reads the current row index of this
     * entry, which is zero-based.
     */
    private static final String GL_VOUCHER_ENTRY = "entries";

    // 摘要
    private static final String KEY_EDESCRIPTION = "edescription";

    private static final String KEY_DEBITLOCAL = "debitlocal";// 本位币借方金额

    private static final String KEY_CREDITLOCAL = "creditlocal";// 本位币贷方金额

    /**
     * Page-cache key holding the page id of the floating replace form, so a later press can reuse
     * that form and afterDoOperation can close it.
     */
    private static final String CACHEKEY_SUBPAGEID = "subpageid";

    /**
     * Created lazily by getControlStateRecoder from the page cache; answers whether a field is
     * editable on a given entry row.
     */
    private VoucherEditControlStateRecoder controlStateRecoder;

    private VoucherEditView voucherEditView;

    /**
     * Built on first call and then reused, so every auto-balance argument gets the same wrapper
     * over this plugin's view, model and page cache.
     */
    public VoucherEditView getVoucherEditView() {
        if (voucherEditView == null) {
            voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
        }
        return voucherEditView;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setShortCuts();
        addItemClickListeners("tbmain");
        this.addClickListeners("shortcuts","shortcutspg");
    }

    // 注册快捷键 设置快捷键
    private void setShortCuts() {
        // Each entry asks the client to report a key-up of one combination; presses come back as a
        // shortCuts custom event whose argument is a key-code list.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "ctrl+s");
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "alt+n");
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "ctrl+r");
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "ctrl+p");
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "ctrl+enter");
        arrayItem.add(item);

        // 自动填充借贷方金额
        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "=");
        arrayItem.add(item);

        // 借贷互换
        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "space");
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "F4");
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "alt+g");
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "alt+c");
        arrayItem.add(item);

        // The entries are wrapped in a second array because the action takes its parameters as a
        // list; the whole set goes to the client as one setShortCuts action.
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only shortCuts events are handled; the argument string is matched exactly against the
        // lists below, and an unknown string falls to default and does nothing.
        if ("shortCuts".equalsIgnoreCase(e.getEventName())) {
            String key = e.getEventArgs();
            switch (key) {
                case "[17,83]": // 保存：
                    this.getView().invokeOperation("save");
                    break;
                case "[17,13]": // 提交
                    this.getView().invokeOperation("submit");
                    break;
                case "[18,78]":// 新增
                case "alt+":
                    this.getView().invokeOperation("new");
                    break;
                case "[17,82]": // 复制
                    this.getView().invokeOperation("copy");
                    break;
                case "[17,80]":// 打印
                    this.getView().invokeOperation("printpreview");
                    break;
                case "[191,191]":// /向下复制摘要
                    // Copies the summary of row 0 into the current row; on row 0 itself nothing
                    // happens.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    if (rowIndex > 0) {
                        Object explation = this.getModel().getValue(KEY_EDESCRIPTION, 0);
                        this.getModel().setValue(KEY_EDESCRIPTION, explation, rowIndex);
                    }
                    break;
                case "[190,190]":// .向上复制摘要
                    // Copies the summary of the row just above, e.g. on row 3 it takes row 2's
                    // value; row 0 has no row above and is skipped.
                    rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    if (rowIndex > 0) {
                        Object explation = this.getModel().getValue(KEY_EDESCRIPTION, rowIndex - 1);
                        this.getModel().setValue(KEY_EDESCRIPTION, explation, rowIndex);
                    }
                    break;
                case "[187]": // 自动平衡金额
                    this.autoBalanceAmount();
                    break;
                case "[32]": // 空格 借贷互换
                    this.exchangeDebitAndCredit();
                    break;
                case "[18,38]": // 上移分录
                     rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    // Row 0 cannot move up, so the move is skipped there.
                    if (rowIndex > 0) {
                        this.getModel().moveEntryRowsUp(GL_VOUCHER_ENTRY, new int[]{rowIndex});
                    }
                    break;
                case "[18,40]": // 下移分录
                    int entryRowCount = this.getModel().getEntryRowCount(GL_VOUCHER_ENTRY);
                     rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    // With 4 rows and current index 3, 4 > 4 is false, so the last row is never
                    // moved down.
                    if (entryRowCount > rowIndex + 1) {
                        this.getModel().moveEntryRowsDown(GL_VOUCHER_ENTRY, new int[]{rowIndex});
                    }
                    break;
                case "[16,67]":
                    this.copyPreRow();// 复制上行分录
                    break;
                case "[115]":
                    this.autoBalMainCFAmt();

                    break;
                case "[18,71]":
                    this.replace();
                    break;
                case "[18,67]":
                    this.showDescRepo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only when the focus is on the summary column, the voucher is modifiable, and that cell
     * is editable on the current row.
     */
    private void showDescRepo() {
        EntryGrid entryGrid = this.getControl(GL_VOUCHER_ENTRY);
        String focusField = entryGrid.getEntryState().getFocusField();
        if (!focusField.equals(KEY_EDESCRIPTION)) {
            return;
        }
        if (!VoucherStatus.canModify((DynamicObject)getModel().getDataEntity())) {
            return;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);

        if (!getControlStateRecoder().getEntryState(KEY_EDESCRIPTION, rowIndex)) {
            return;
        }
        TextEdit edescEdit = this.getControl(KEY_EDESCRIPTION);
        // Registers the first VoucherEdit plugin on this view as click listener of the summary
        // field, then fires a click so that plugin handles it as if the user clicked the field.
        BillViewPluginProxy pluginProxy = (BillViewPluginProxy) getView().getService(FormViewPluginProxy.class);
        // 模拟点击事件
        pluginProxy.getPlugIns().stream().filter(plugin -> plugin instanceof VoucherEdit)
                .findFirst().ifPresent(edescEdit::addClickListener);
        edescEdit.click();
    }

    private void replace() {
        if (!VoucherStatus.canModify((DynamicObject)getModel().getDataEntity())) {
            return;
        }
        // 获取已打开的替换界面页面标识
        String subPageId = this.getPageCache().get(CACHEKEY_SUBPAGEID);
        // A cached id may belong to a form already closed; only when the session still holds the
        // view is it brought to front and the action sent to the client, otherwise a new form
        // opens.
        if (subPageId != null) {
            IFormView replaceView = SessionManager.getCurrent().getView(subPageId);
            if (replaceView != null) {
                replaceView.activate();
                this.getView().sendFormAction(replaceView);
                return;
            }
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("gl_voucher_search");
        show.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(show);
        // The page id is stored after showForm, so the next press and tryCloseReplaceView can find
        // this form.
        this.getPageCache().put(CACHEKEY_SUBPAGEID, show.getPageId());
    }

    private void autoBalMainCFAmt() {
        // Adds the unallocated cash amount to the main cash-flow amount, signed by the direction
        // of the main cash-flow item.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
        IDataModel model = this.getModel();
        DynamicObject mainCf = (DynamicObject) model.getValue("maincf");
        if (null == (model.getValue("account", rowIndex)) || null == mainCf) {// 必须有会计科目和主表项目才能执行快捷操作
            return;
        }
        // 以录入的未分配余额为准
        BigDecimal cashunused = (BigDecimal) model.getValue("cashunused");
        if (cashunused.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // Example: cashunused 100 with direction "o" gives dc -1, so maincfamt 50 becomes -100 +
        // 50 = -50; any other direction gives 150.
        int dc = "o".equals(mainCf.getString("direction")) ? -1 : 1; // 流量 流入 1， 流出 -1

        BigDecimal maincfamt = (BigDecimal) model.getValue("maincfamt");
        model.setValue("maincfamt", ( cashunused.multiply(new BigDecimal(dc)) ).add(maincfamt));

    }

    /**
     * When the focus is on an empty local debit or credit cell, copies the amount from the
     * opposite side of the same row into it.
     */
    private void exchangeDebitAndCredit() {
        EntryGrid entryGrid = this.getControl(GL_VOUCHER_ENTRY);
        String focusField = entryGrid.getEntryState().getFocusField();
        if (!focusField.equalsIgnoreCase(KEY_DEBITLOCAL) && !focusField.equalsIgnoreCase(KEY_CREDITLOCAL)) {
            return;
        }

        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);

        // 是否允许编辑
        if (!isLocalAmountEditable(rowIndex, KEY_DEBITLOCAL, KEY_CREDITLOCAL)) {
            return;
        }

        // 焦点列已有金额时不互换
        BigDecimal focusLocalAmount = (BigDecimal) this.getModel().getValue(focusField, rowIndex);
        // A non-zero amount in the focused cell means there is nothing to swap into, so the press
        // is ignored.
        if (focusLocalAmount.signum() != 0) {
            return;
        }
        String srcField = (focusField.equals(KEY_DEBITLOCAL)) ? KEY_CREDITLOCAL : KEY_DEBITLOCAL;

        // 屏蔽回算服务互换的字段
        BackCalculateIgnoreService.setIgnore(rowIndex, KEY_DEBITLOCAL);
        BackCalculateIgnoreService.setIgnore(rowIndex, KEY_CREDITLOCAL);
        BackCalculateIgnoreService.setIgnore(rowIndex, "oriamount");
        this.getModel().setValue(focusField, this.getModel().getValue(srcField, rowIndex), rowIndex);
    }

    // 自动平衡金额 快捷键
    private static final List<IAutoBalanceService> SERVICES = new ArrayList<>(2);

    public static synchronized void register(IAutoBalanceService service) {
        SERVICES.add(service);
    }

    private void autoBalanceAmount() {
        //自动填充金额

        //界面动作 调用自动平衡行
        EntryGrid entryGrid = getView().getControl(GL_VOUCHER_ENTRY);
        //焦点列
        String focusField = entryGrid.getEntryState().getFocusField();

        // Eligible focus fields are the union of all registered services' fields plus the two
        // local amount fields; a focus anywhere else ends the shortcut.
        Set<String> fields = SERVICES.stream().flatMap(x -> Arrays.stream(x.fields())).collect(Collectors.toSet());
        fields.addAll(Arrays.asList(KEY_CREDITLOCAL, KEY_DEBITLOCAL));

        if (!fields.contains(focusField)) {
            return;
        }

        int currentRow = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);

        // 是否允许编辑
        if (!isLocalAmountEditable(currentRow, focusField)) {
            return;
        }

        DynamicObjectCollection items = this.getModel().getEntryEntity(GL_VOUCHER_ENTRY);

        AutoBalanceArg arg = new AutoBalanceArg();
        arg.setView(getVoucherEditView());
        arg.setFocusField(focusField);
        arg.setRowIndex(currentRow);
        arg.setEntries(items);

        // The built-in balancing acts only on the local amount fields; afterwards every service
        // receives the same argument object.
        this.doAutoBalance(arg);
        for (IAutoBalanceService service : SERVICES) {
            service.autoBalance(arg);
        }
    }

    private void doAutoBalance(AutoBalanceArg arg) {

        String focusField = arg.getFocusField();
        if (!focusField.equalsIgnoreCase(KEY_DEBITLOCAL) && !focusField.equalsIgnoreCase(KEY_CREDITLOCAL)) {
            return;
        }
        // Entry seq is one-based while the row index is zero-based, so adding 1 lets the loop skip
        // the current row and total only the other rows.
        int currentSeq = arg.getRowIndex() + 1;
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        for (DynamicObject obj : arg.getEntries()) {
            if (obj.getInt("seq") == currentSeq) {
                continue;
            }
            BigDecimal deAmount = obj.getBigDecimal(KEY_DEBITLOCAL);
            debitAmount = debitAmount.add(deAmount);
            BigDecimal crAmount = obj.getBigDecimal(KEY_CREDITLOCAL);
            creditAmount = creditAmount.add(crAmount);
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("localcur");
        int scale = currency.getInt("amtprecision");
        // Example: other rows total debit 300 and credit 100 at precision 2, giving 200.00; focus
        // on credit writes 200.00 so credits reach 300, focus on debit writes -200.00 so debits
        // fall to 100, balancing the voucher either way.
        BigDecimal amount = debitAmount.subtract(creditAmount).setScale(scale, RoundingMode.HALF_UP);

        if (focusField.equals(KEY_DEBITLOCAL)) {
            amount = amount.multiply(new BigDecimal(-1));
        }

        this.getModel().setValue(focusField, amount, arg.getRowIndex());
    }

    private void copyPreRow() {
        // Copies the current row, then moves the copy up until it sits just below its source; the
        // loop treats the copy as the row at index entryRowCount, the old row count. Example: 5
        // rows, current row 1: the copy is moved up from 5, 4 and 3 (5 - 1 - 1 = 3 moves) and ends
        // at index 2.
        int entryRowCount = this.getModel().getEntryRowCount(GL_VOUCHER_ENTRY);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
        this.getModel().copyEntryRow(GL_VOUCHER_ENTRY, new int[]{rowIndex}, true);
        ((BillModel) this.getModel()).setEntryCurrentRowIndex(GL_VOUCHER_ENTRY, entryRowCount, true);
        for (int i = 0; i < entryRowCount - rowIndex - 1; i++) {
            this.getModel().moveEntryRowsUp(GL_VOUCHER_ENTRY, new int[]{entryRowCount - i});
        }
    }

    /**
     * Returns false whenever the voucher status forbids changes; otherwise every named field must
     * be editable on the row, and a null field array counts as editable.
     */
    private boolean isLocalAmountEditable(int rowIndex, final String... fields) {
        if (!VoucherStatus.canModify((DynamicObject)getModel().getDataEntity())) {
            return false;
        }

        if (fields != null) {
            return Arrays.stream(fields).allMatch(x -> getControlStateRecoder().getEntryState(x,
                    rowIndex));
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Showinfo();
    }

    private void Showinfo() {
        // Opened non-modal at a fixed 450 by 500 pixels, so the voucher stays usable while it is
        // shown.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NonModal);
        StyleCss css = new StyleCss();
        css.setWidth("450px");
        css.setHeight("500px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setFormId("gl_vouchershortcutset");
        this.getView().showForm(parameter);
    }

    VoucherEditControlStateRecoder getControlStateRecoder() {
        if (this.controlStateRecoder == null) {
            this.controlStateRecoder = new VoucherEditControlStateRecoder(this.getPageCache());
        }
        return this.controlStateRecoder;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 凭证不可修改时关闭替换界面
        if (!VoucherStatus.canModify((DynamicObject)getModel().getDataEntity())) {
            tryCloseReplaceView();
        }
    }

    /**
     * Returns true only when a cached replace form still exists in the session and was closed; the
     * cached id itself stays in the page cache.
     */
    private boolean tryCloseReplaceView() {

        // 获取已打开的替换界面页面标识
        String subPageId = this.getPageCache().get(CACHEKEY_SUBPAGEID);
        if (subPageId == null) {
            return false;
        }
        IFormView replaceView = SessionManager.getCurrent().getViewNoPlugin(subPageId);
        if (replaceView == null) {
            return false;
        }
        replaceView.close();
        // Pushes the close to the client.
        this.getView().sendFormAction(replaceView);
        return true;
    }
}
