package kd.fi.gl.formplugin.voucher.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 机制凭证的界面控制：会计平台生成的分录（isdap）锁定科目、核算维度、币别与金额，不能删除
 */
public class MechanismVFormControlService {

    private static final String[] LOCKED_FIELDS = {"account", "assgrp", "currency", "localrate", "oriamount", "debitori", "creditori",
        "debitlocal", "creditlocal", "measureunit", "quantity", "price"};

    private final VoucherEditView voucherEditView;

    public MechanismVFormControlService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void setEnableOnBindData() {
        int row = 0;
        for (DynamicObject entry : voucherEditView.getVoucherEditModel().getEntryEntity("entries")) {
            lock(entry, row++);
        }
    }

    public void setEnableOnEntryBindData(EntryGridBindDataEvent e) {
        for (RowDataEntity row : e.getRows()) {
            lock(row.getDataEntity(), row.getRowIndex());
        }
    }

    public void setEnableOnEntryRowClick(RowClickEvent evt) {
        DynamicObject entry = voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", evt.getRow());
        if (entry != null) {
            lock(entry, evt.getRow());
        }
    }

    /**
     * 要删除的行中有会计平台生成的分录时不能删除
     */
    public boolean isDeletable(BeforeDeleteRowEventArgs e) {
        for (int row : e.getRowIndexs()) {
            DynamicObject entry = voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", row);
            if (entry != null && entry.getBoolean("isdap")) {
                voucherEditView.getVchFormView().showTipNotification(String.format(ResManager.loadKDString(
                        "第%s行分录由会计平台生成，不能删除。", "MechanismVFormControlService_0", "fi-gl-formplugin"), row + 1));
                e.setCancel(true);
                return false;
            }
        }
        return true;
    }

    private void lock(DynamicObject entry, int row) {
        if (entry.getBoolean("isdap")) {
            voucherEditView.getVchFormView().setEnable(false, row, LOCKED_FIELDS);
        }
    }
}
