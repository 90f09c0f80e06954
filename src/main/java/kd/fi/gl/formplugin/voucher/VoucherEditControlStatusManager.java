/*
 * Re-enables each field that the page-cache state recorder lists as disabled, whether a whole
 * column or a single entry row, and records each one as enabled again so that the recorder matches
 * the view.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 凭证编辑界面控件状态管理：恢复默认状态，即把记录为不可用的字段（整列或某行）重新设为可用
 */
public class VoucherEditControlStatusManager {

    private final VoucherEditView voucherEditView;

    public VoucherEditControlStatusManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void resetToDefault() {
        IFormView view = voucherEditView.getVchFormView();
        VoucherEditControlStateRecoder recoder = new VoucherEditControlStateRecoder(voucherEditView.getPageCache());
        for (Map.Entry<String, Boolean> state : recoder.getDisabledStates().entrySet()) {
            String key = state.getKey();
            // Each key has the form "field#row" and is split at the last '#'. So "account#3" gives
            // field account and row 3, while a negative row such as "account#-1" takes the
            // whole-column branch.
            String field = key.substring(0, key.lastIndexOf('#'));
            int row = Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
            if (row < 0) {
                view.setEnable(Boolean.TRUE, field);
            } else {
                view.setEnable(Boolean.TRUE, row, field);
            }
            // 视图不经代理时（如凭证模板）自行记下
            recoder.record(true, row, field);
        }
    }
}
