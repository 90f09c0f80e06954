/*
 * Carries the inputs of an automatic balance step: the voucher edit view, the field that has
 * focus, the current row and the voucher's entries.
 */
package kd.fi.gl.formplugin.voucher.args;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 自动平衡金额的参数：凭证视图、焦点字段、当前行号和凭证分录
 */
public class AutoBalanceArg {

    private VoucherEditView view;

    private String focusField;

    /**
     * Position of the current row within entries.
     */
    private int rowIndex;

    private DynamicObjectCollection entries;

    public void setView(VoucherEditView view) {
        this.view = view;
    }

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public DynamicObjectCollection getEntries() {
        return entries;
    }

    public void setEntries(DynamicObjectCollection entries) {
        this.entries = entries;
    }
}
