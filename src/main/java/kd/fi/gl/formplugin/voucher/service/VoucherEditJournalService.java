/*
 * Locks entries counted as posted to the cash journal: the header ischeck is "c" and
 * GLUtil.isCashAcct accepts the row's account. Such rows get the LOCKED_FIELDS disabled when the
 * whole form binds and when grid rows rebind. A delete on such a row is cancelled with a tip that
 * gives the 1-based row number.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.util.GLUtil;

/**
 * 出纳日记账：出纳复核过（ischeck 为 c）的凭证，其现金类科目分录已登日记账，锁定科目与金额，不能删除
 */
public class VoucherEditJournalService {

    /**
     * Fields disabled on a locked row; other fields on that row stay editable.
     */
    private static final String[] LOCKED_FIELDS = {"account", "currency", "oriamount", "localrate", "debitlocal", "creditlocal"};

    private final VoucherEditView voucherEditView;

    public VoucherEditJournalService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    private boolean isJournalEntry(DynamicObject entry) {
        // ischeck is a header value, so within one voucher either all cash-account rows are locked
        // or none are.
        return "c".equals(voucherEditView.getVoucherEditModel().getValue("ischeck")) && GLUtil.isCashAcct(entry.getDynamicObject("account"));
    }

    public void lockOnBindData() {
        int row = 0;
        for (DynamicObject entry : voucherEditView.getVoucherEditModel().getEntryEntity("entries")) {
            if (isJournalEntry(entry)) {
                voucherEditView.getVchFormView().setEnable(false, row, LOCKED_FIELDS);
            }
            row++;
        }
    }

    public void lockOnEntryGridBindData(EntryGridBindDataEvent e) {
        for (RowDataEntity row : e.getRows()) {
            if (isJournalEntry(row.getDataEntity())) {
                voucherEditView.getVchFormView().setEnable(false, row.getRowIndex(), LOCKED_FIELDS);
            }
        }
    }

    /**
     * Sets cancel on the event and returns false when the row is locked. Returns true when it may
     * be deleted, including when no entry exists at that index.
     */
    public boolean onDeleteRow(BeforeDeleteRowEventArgs e, int row) {
        DynamicObject entry = voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", row);
        if (entry != null && isJournalEntry(entry)) {
            voucherEditView.getVchFormView().showTipNotification(String.format(ResManager.loadKDString(
                    "第%s行分录已登出纳日记账，不能删除。", "VoucherEditJournalService_0", "fi-gl-formplugin"), row + 1));
            e.setCancel(true);
            return false;
        }
        return true;
    }
}
