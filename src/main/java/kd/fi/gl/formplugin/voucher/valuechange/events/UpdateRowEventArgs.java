/*
 * Describes one field change with its key, row index, old and new values, all fixed at
 * construction; only the cancel flag can change afterwards.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 字段值改变（分录字段带行号，表头字段行号为 -1）；切面可取消后续处理
 */
public class UpdateRowEventArgs {

    private final VoucherEditView voucherEditView;

    private final String key;

    private final int rowIndex;

    private final Object oldValue;

    private final Object newValue;

    /**
     * Starts false. AspectPluginProxy.fireOnUpdate reads it before calling each further aspect, so
     * setting it true stops later aspects from seeing the change.
     */
    private boolean cancel;

    public UpdateRowEventArgs(VoucherEditView voucherEditView, String key, int rowIndex, Object oldValue, Object newValue) {
        this.voucherEditView = voucherEditView;
        this.key = key;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public String getKey() {
        return key;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
