/*
 * Base for single-row events. Stores the edit view, the entry data object and its row index in
 * final fields, set once by subclasses through the protected constructor and exposed read-only.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 分录行事件：一行分录及其行号
 */
public abstract class RowEventArgs {

    private final VoucherEditView voucherEditView;

    private final DynamicObject row;

    private final int rowIndex;

    protected RowEventArgs(VoucherEditView voucherEditView, DynamicObject row, int rowIndex) {
        this.voucherEditView = voucherEditView;
        this.row = row;
        this.rowIndex = rowIndex;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public DynamicObject getRow() {
        return row;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
