/*
 * Pairs a voucher wrapper with the list of its entries to process; both are plain mutable fields
 * that the setters store without copying or checking.
 */
package kd.fi.gl.business.service.voucher.mc.arg;

import java.util.List;

import kd.fi.gl.business.vo.voucher.wrap.DynamicVoucherWrap;

/**
 * 一张凭证及其要处理的分录
 */
public class VoucherEntries<T> {

    private DynamicVoucherWrap voucher;

    private List<T> entries;

    public DynamicVoucherWrap getVoucher() {
        return voucher;
    }

    public void setVoucher(DynamicVoucherWrap voucher) {
        this.voucher = voucher;
    }

    public List<T> getEntries() {
        return entries;
    }

    public void setEntries(List<T> entries) {
        this.entries = entries;
    }
}
