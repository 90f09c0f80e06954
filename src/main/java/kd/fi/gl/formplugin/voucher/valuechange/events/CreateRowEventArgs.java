/*
 * Event data for a newly created entry row, holding only what RowEventArgs stores: the view, the
 * row and its index.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 分录行新增
 */
public class CreateRowEventArgs extends RowEventArgs {

    public CreateRowEventArgs(VoucherEditView voucherEditView, DynamicObject row, int rowIndex) {
        super(voucherEditView, row, rowIndex);
    }
}
