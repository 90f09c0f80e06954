/*
 * Drives a find and replace dialog over the description column of its parent voucher edit form.
 * The search and replace text come from this dialog's own model, while rows are read and written
 * through a VoucherEditView built lazily from the parent view. Toolbar items dispatch to replace
 * all, replace or search, each only after verify succeeds. Every search scans only the current
 * entry page, and changes in the parent are pushed to the client with sendFormAction.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLApp;

public class VoucherSearchAndReplacePlugin extends AbstractFormPlugin {
    // 查找、替换内容字段
    private static final String SEARCH_TEXT = "searchtext";
    private static final String REPLACE_TEXT = "replacetext";

    /**
     * Built on first access from the parent view, its model and its page cache, then reused for
     * later clicks.
     */
    private VoucherEditView voucherEditView;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.click(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "replaceall":
                if (verify()) {
                    replaceAll();
                }
                break;
            case "replace":
                if (verify())
                    replace();
                break;
            case "searchnext":
                if (verify())
                    search();
                break;
            default:
                break;
        }
    }

    /**
     * 全部替换：依次对摘要进行查找和替换，循环直到找不到后提示
     */
    void replaceAll() {
        // 获取数据，
        String target = (String)getModel().getValue(SEARCH_TEXT);
        String replacement = (String)getModel().getValue(REPLACE_TEXT);
        // Starting at -1 makes the first scan begin at row 0. Wrap-around is off, so the loop ends
        // after the last matching row; for example, matches on rows 1 and 4 are visited in turn,
        // then -1 stops it.
        int nextIndex = -1;
        int successCnt = 0;
        IDataModel voucherModel = this.getVoucherEditView().getVoucherEditModel();
        // Brackets all edits in init mode; the grid is refreshed through updateView only if at
        // least one row changed.
        voucherModel.beginInit();
        while ((nextIndex = findNext(nextIndex + 1, target, false)) != -1) {
            String description = getVoucherEditView().getValueGetter().getDescription(nextIndex);
            // Rows whose description state is not editable are still passed over by the search but
            // are neither changed nor counted.
            if (getVoucherEditView().getControlStateRecoder().getEntryState("edescription", nextIndex)
                    && !StringUtils.isEmpty(description)) {
                // Replaces every occurrence within the row, for example "aXbX" with X replaced by
                // Y becomes "aYbY".
                String replaceEach = org.apache.commons.lang3.StringUtils.replaceEach(description, new String[] {target}, new String[] {replacement});
                voucherModel.setValue("edescription", replaceEach, nextIndex);
                successCnt++;
            }
        }
        voucherModel.endInit();

        if (successCnt > 0) {
            this.getVoucherEditView().getVchFormView().updateView("entries");
            getView().sendFormAction(voucherEditView.getVchFormView());
        }
        // The reported count is the number of rows changed, not the number of occurrences.
        getView().showSuccessNotification(
            ResManager.loadKDString("全部完成，共替换%s处。", "VoucherSearchAndReplacePlugin_2", GLApp.instance.formpluginModule(), successCnt));
    }

    /**
     * 校验是否已输入查找内容
     * 
     * @return 已输入时为true
     */
    boolean verify() {
        // An empty search text would match every non-empty description, so all actions are blocked
        // until text is entered.
        String val = (String)getModel().getValue(SEARCH_TEXT);
        if (StringUtils.isEmpty(val)) {
            getView().showTipNotification(ResManager.loadKDString("请先输入查找内容。", "VoucherSearchAndReplacePlugin_0", "fi-gl-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取当前分录选择行的摘要内容，进行替换(replace all 和replace的区别仅在于此)
     */
    void replace() {
        // 当前分录行摘要查找
        String target = (String)getModel().getValue(SEARCH_TEXT);
        String replacement = (String)getModel().getValue(REPLACE_TEXT);
        VoucherEditValueGetter valueGetter = getVoucherEditView().getValueGetter();
        int currentRowIndex = valueGetter.getEntriesCurrentRowIndex();
        String description = valueGetter.getDescription(currentRowIndex);
        // The current row is changed only if it contains the text and its description is editable;
        // otherwise the call behaves as a plain search.
        if (!StringUtils.isBlank(description) && description.contains(target)
                && getVoucherEditView().getControlStateRecoder().getEntryState("edescription", currentRowIndex)) {
            String replaceEach = org.apache.commons.lang3.StringUtils.replaceEach(description, new String[] {target}, new String[] {replacement});
            getVoucherEditView().getVoucherEditModel().setValue("edescription", replaceEach, currentRowIndex);
            // Moves focus to the next match, wrapping to the top; this can land back on the same
            // row if the replaced text still contains the target.
            int next = findNext(currentRowIndex + 1, target, true);
            if (next >= 0) {
                getVoucherEditView().getVoucherEntryGrid().focusCell(next, "edescription");
            }
            getView().sendFormAction(getVoucherEditView().getVchFormView());
            return;
        }
        // 当前行不可替换时，与查找下一个相同
        search();
    }

    /**
     * 从当前行之后查找，未找到时从头查找；找到则定位到该行，否则提示无法找到您所查找的内容
     */
    void search() {
        String target = (String)getModel().getValue(SEARCH_TEXT);
        int currentRowIndex = getVoucherEditView().getValueGetter().getEntriesCurrentRowIndex();
        EntryGrid entryGrid = getVoucherEditView().getVoucherEntryGrid();
        // Scanning starts after the current row, so repeated clicks step through the matches and
        // wrap at the end of the page.
        int next = findNext(currentRowIndex + 1, target, true);
        if (next >= 0) {
            entryGrid.focusCell(next, "edescription");
        } else {
            getView().showTipNotification(ResManager.loadKDString("无法找到您所查找的内容。", "VoucherSearchAndReplacePlugin_3", GLApp.instance.formpluginModule()));
        }
        getView().sendFormAction(getVoucherEditView().getVchFormView());
    }

    /**
     * 从指定行开始查找，获取当前页分录，取name='摘要'，且值包含查找内容的第一行
     * 
     * @param beginIndex
     *            从这一index开始查找（含）
     * @param findStr
     *            查找字符串
     * @param restartFromStart
     *            未找到，是否重新从顶部开始查找
     * @return 找到的行索引，未找到为-1
     */
    int findNext(int beginIndex, String findStr, boolean restartFromStart) {
        int entryCurrentPageSize = getVoucherEditView().getEntryCurrentPageSize();
        VoucherEditValueGetter valueGetter = getVoucherEditView().getValueGetter();
        // The first pass runs from beginIndex to the end of the current page.
        for (int i = beginIndex; i < entryCurrentPageSize; i++) {
            // 摘要内容非空 且包含查询内容
            String description = valueGetter.getDescription(i);
            if (StringUtils.isNotEmpty(description) && description.contains(findStr)) {
                return i;
            }
        }
        if (!restartFromStart)
            return -1;

        // The second pass covers the rows before beginIndex; for example, beginIndex 5 with page
        // size 8 scans rows 5 to 7 and then 0 to 4.
        for (int i = 0; i < Math.min(beginIndex, entryCurrentPageSize); i++) {
            // 摘要内容非空 且包含查询内容
            String description = valueGetter.getDescription(i);
            if (StringUtils.isNotEmpty(description) && description.contains(findStr)) {
                return i;
            }
        }
        return -1;
    }

    VoucherEditView getVoucherEditView() {
        IFormView voucherFormView = getView().getParentView();
        if (voucherEditView == null) {
            voucherEditView = new VoucherEditView(voucherFormView, voucherFormView.getModel(), voucherFormView.getPageCache());
        }
        return voucherEditView;
    }
}
