/*
 * Keeps the lock state of voucher entry rows in step with each row's isdap flag on the edit view.
 * Bind, grid-bind and row-click events each pass rows through setLockState, and deletion is
 * refused when any of the rows to delete is flagged. The row indexes this service has locked are
 * kept as a comma-separated string in the page cache. A row is therefore only unlocked if it was
 * locked here.
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 机制凭证的界面控制：会计平台生成的分录（isdap）锁定科目、核算维度、币别与金额，不能删除；
 * 不再是会计平台生成的分录（如复制后），本服务锁定过的字段解锁（页面缓存记下所锁的行，其它代码的锁定不动）
 */
public class MechanismVFormControlService {

    /**
     * The cached set is sorted as strings, so rows 0, 2 and 10 are stored as "0,10,2".
     */
    private static final String LOCKED_ROWS = "mechanismLockedRows";

    private static final String[] LOCKED_FIELDS = {"account", "assgrp", "currency", "localrate", "oriamount", "debitori", "creditori",
        "debitlocal", "creditlocal", "measureunit", "quantity", "price"};

    private final VoucherEditView voucherEditView;

    public MechanismVFormControlService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void setEnableOnBindData() {
        // The row index follows the order of the "entries" collection.
        int row = 0;
        for (DynamicObject entry : voucherEditView.getVoucherEditModel().getEntryEntity("entries")) {
            setLockState(entry, row++);
        }
    }

    public void setEnableOnEntryBindData(EntryGridBindDataEvent e) {
        for (RowDataEntity row : e.getRows()) {
            setLockState(row.getDataEntity(), row.getRowIndex());
        }
    }

    public void setEnableOnEntryRowClick(RowClickEvent evt) {
        DynamicObject entry = voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", evt.getRow());
        if (entry != null) {
            setLockState(entry, evt.getRow());
        }
    }

    /**
     * 要删除的行中有会计平台生成的分录时不能删除
     */
    public boolean isDeletable(BeforeDeleteRowEventArgs e) {
        for (int row : e.getRowIndexs()) {
            DynamicObject entry = voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", row);
            // Stops at the first flagged row and shows its 1-based number, so index 3 is reported
            // as row 4.
            if (entry != null && entry.getBoolean("isdap")) {
                voucherEditView.getVchFormView().showTipNotification(String.format(ResManager.loadKDString(
                        "第%s行分录由会计平台生成，不能删除。", "MechanismVFormControlService_0", "fi-gl-formplugin"), row + 1));
                e.setCancel(true);
                return false;
            }
        }
        return true;
    }

    private void setLockState(DynamicObject entry, int row) {
        String cached = voucherEditView.getPageCache().get(LOCKED_ROWS);
        // A missing or empty cache value means no rows are locked yet.
        Set<String> lockedRows = new TreeSet<>(cached == null || cached.isEmpty() ? Collections.emptySet() : Arrays.asList(cached.split(",")));
        boolean isDap = entry.getBoolean("isdap");
        if (isDap) {
            lockedRows.add(String.valueOf(row));
        } else if (!lockedRows.remove(String.valueOf(row))) {
            return;
        }
        // Disables the listed fields of this row when it is flagged and enables them when it was
        // unlocked.
        voucherEditView.getVchFormView().setEnable(!isDap, row, LOCKED_FIELDS);
        // The cache is rewritten for every flagged row, even one already recorded.
        voucherEditView.getPageCache().put(LOCKED_ROWS, String.join(",", lockedRows));
    }
}
