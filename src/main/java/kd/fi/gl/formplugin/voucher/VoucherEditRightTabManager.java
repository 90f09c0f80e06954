/*
 * Controls the right side of the split container on the voucher form. It shows or hides the notice
 * and related-documents tabs and the right panel as a whole, and loads the related-documents form
 * into its tab. Notice checks delegate to VoucherEditNoticeUtils and query on each call.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;

/**
 * 凭证编辑界面右侧面板（splitcontainerap1 的右侧）：通知单页签（noticetab）、相关单据页签（relationtab）
 */
public class VoucherEditRightTabManager {

    private final VoucherEditView voucherEditView;

    public VoucherEditRightTabManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    /**
     * 分录是否有已勾稽的通知单
     */
    public boolean getEntryRowNoticeCheckStatus(int row) {
        DynamicObject entry = voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", row);
        // Unlike VoucherEditNoticeUtils.checkedEntries, this query ignores the page cache and runs
        // on every call. An unsaved row with id 0 returns false without querying.
        return entry != null && entry.getLong("id") != 0L
                && !VoucherEditNoticeUtils.checkedEntryIds(Collections.singleton(entry.getLong("id"))).isEmpty();
    }

    /**
     * 凭证有分录生成了往来或现金流量通知单时显示通知单页签
     */
    public void setNoticeTabVisiable() {
        // Covers all loaded entries. A voucher with no entries passes an empty list, so the tab is
        // hidden.
        boolean hasNotice = VoucherEditNoticeUtils.hasNotice(VoucherEditNoticeUtils.entryIds(voucherEditView.getVoucherEditModel()));
        voucherEditView.getVchFormView().setVisible(hasNotice, "noticetab");
    }

    /**
     * 已保存的凭证显示相关单据页签
     */
    public void setRelationTabVisiable() {
        // A voucher id of 0 means the voucher has not been saved, so the tab is hidden.
        voucherEditView.getVchFormView().setVisible(voucherEditView.getValueGetter().getId() != 0L, "relationtab");
    }

    public void setRightSplitPanelVisiable() {
        setRightSplitPanelVisiable(true);
    }

    public void setRightSplitPanelVisiable(boolean visible) {
        SplitContainer splitContainer = voucherEditView.getVchFormView().getControl("splitcontainerap1");
        // hidePanel takes a hide flag, so visible is negated: true shows the right panel and false
        // hides it.
        splitContainer.hidePanel(SplitDirection.right, !visible);
    }

    /**
     * 在相关单据页签中显示凭证的相关单据
     */
    public void showRelationView() {
        IFormView view = voucherEditView.getVchFormView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_voucherrelationview");
        parameter.setCustomParam("voucherid", voucherEditView.getValueGetter().getId());
        parameter.setCustomParam("orgid", voucherEditView.getValueGetter().getOrgId());
        // The form opens inside the relationtab container rather than in a new window, with the
        // voucher and org ids passed as custom parameters.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("relationtab");
        view.showForm(parameter);
    }
}
