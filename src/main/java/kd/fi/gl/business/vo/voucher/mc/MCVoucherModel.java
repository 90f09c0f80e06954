/*
 * Adapts the voucher edit form's value getter to IMCVoucherModel. Each method forwards to the
 * VoucherEditValueGetter method of the same name, so reads see the form's current values and
 * setValue writes go straight to the form.
 */
package kd.fi.gl.business.vo.voucher.mc;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;

/**
 * 凭证编辑界面上的多本位币计算数据
 */
public class MCVoucherModel implements IMCVoucherModel {

    /**
     * Every read and write goes through this getter, and the model keeps no values of its own, so
     * the getter must stay valid for as long as the model is used.
     */
    private final VoucherEditValueGetter valueGetter;

    public MCVoucherModel(VoucherEditValueGetter valueGetter) {
        this.valueGetter = valueGetter;
    }

    @Override
    public long getOrgId() {
        return valueGetter.getOrgId();
    }

    @Override
    public long getBookTypeId() {
        return valueGetter.getBookTypeId();
    }

    @Override
    public Date getBookedDate() {
        return valueGetter.getBookedDate();
    }

    @Override
    public long getCurrencyId(int rowIndex) {
        return valueGetter.getCurrencyId(rowIndex);
    }

    @Override
    public BigDecimal getDebitOriAmt(int rowIndex) {
        return valueGetter.getDebitOriAmt(rowIndex);
    }

    @Override
    public BigDecimal getCreditOriAmt(int rowIndex) {
        return valueGetter.getCreditOriAmt(rowIndex);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        valueGetter.setValue(key, value, rowIndex);
    }
}
