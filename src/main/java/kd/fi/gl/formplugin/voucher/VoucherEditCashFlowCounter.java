/*
 * This stores three account counts as strings in the view's page cache under fixed keys, so they
 * last across requests for the same page. Readers get -1 until a setter has stored a value.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.form.IPageCache;

/**
 * 分录科目计数：现金类（cashAcctCount）、损益类（plAcctCount）、非现金非损益类（nnAcctCount），记在页面缓存；未初始化时为 -1
 */
public class VoucherEditCashFlowCounter {

    private final VoucherEditView voucherEditView;

    public VoucherEditCashFlowCounter(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    private int get(String key) {
        String value = voucherEditView.getPageCache().get(key);
        // A return of -1 marks a count that was never set, which is distinct from a real count of
        // 0.
        return value == null ? -1 : Integer.parseInt(value);
    }

    private void put(String key, int count) {
        IPageCache pageCache = voucherEditView.getPageCache();
        pageCache.put(key, String.valueOf(count));
    }

    public int getCashCount() {
        return get("cashAcctCount");
    }

    public void setCashCount(int count) {
        put("cashAcctCount", count);
    }

    public int getPLCount() {
        return get("plAcctCount");
    }

    public void setPLCount(int count) {
        put("plAcctCount", count);
    }

    public int getNonCashNonPLCount() {
        return get("nnAcctCount");
    }

    public void setNonCashNonPLCount(int count) {
        put("nnAcctCount", count);
    }
}
