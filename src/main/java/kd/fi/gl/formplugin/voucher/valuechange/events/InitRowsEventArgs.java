/*
 * Carries, in final fields, the edit view and the rows being bound, each with its own row index.
 * Aspects can therefore handle many rows in one call instead of one RowEventArgs per row.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 分录行绑定到界面
 */
public class InitRowsEventArgs {

    private final VoucherEditView voucherEditView;

    private final List<RowDataEntity> rows;

    public InitRowsEventArgs(VoucherEditView voucherEditView, List<RowDataEntity> rows) {
        this.voucherEditView = voucherEditView;
        this.rows = rows;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }
}
