/*
 * Event data for a deleted entry row; it adds nothing to RowEventArgs beyond naming the event.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 分录行删除
 */
public class DeleteRowEventArgs extends RowEventArgs {

    public DeleteRowEventArgs(VoucherEditView voucherEditView, DynamicObject row, int rowIndex) {
        super(voucherEditView, row, rowIndex);
    }
}
