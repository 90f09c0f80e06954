/*
 * Controls the summary-kit (descflexes) and summary-dimension (descassgrp) columns of voucher
 * entries. Both columns show only if some entry has a kit, and descassgrp is editable per row only
 * where that row has a kit. Its value is copied from the row's assgrp, or cleared, to follow the
 * kit. Clearing a row's account clears both fields before that row's editable state is recomputed.
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 凭证分录的摘要套件（descflexes）与摘要核算维度（descassgrp）
 */
public class VoucherEditDescAssgrpService {

    private final VoucherEditView voucherEditView;

    public VoucherEditDescAssgrpService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    /**
     * 有分录设了摘要套件时显示摘要套件和摘要核算维度列，否则隐藏
     *
     * @return 是否显示
     */
    public boolean setDescAssgrpVisible() {
        boolean visible = false;
        for (DynamicObject entry : voucherEditView.getVoucherEditModel().getEntryEntity("entries")) {
            // The loop does not stop early, but the result is the same: one entry with a kit makes
            // visible true, and with no entries both columns are hidden.
            visible = visible || entry.getDynamicObject("descflexes") != null;
        }
        voucherEditView.getVchFormView().setVisible(visible, "descflexes", "descassgrp");
        return visible;
    }

    /**
     * 有摘要套件的分录才可录摘要核算维度
     */
    public void setDescAssgrpEnable(DynamicObject descFlexes, int row) {
        voucherEditView.getVchFormView().setEnable(descFlexes != null, row, "descassgrp");
    }

    public void setDescAssgrpEnable(List<RowDataEntity> rows) {
        for (RowDataEntity row : rows) {
            setDescAssgrpEnable(row.getDataEntity().getDynamicObject("descflexes"), row.getRowIndex());
        }
    }

    /**
     * 选了摘要套件后，摘要核算维度取分录的核算维度；清空套件时一并清空
     */
    public void autoSetDescAssgrp(DynamicObject descFlexes, int row) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        model.setValue("descassgrp", descFlexes == null ? null : model.getValue("assgrp", row), row);
    }

    /**
     * 科目清空后分录的摘要套件、摘要核算维度随之清空
     */
    public void setDescFlexesAfterAcctChanged(DynamicObject account, int row) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        if (account == null && model.getValue("descflexes", row) != null) {
            model.setValue("descflexes", null, row);
            model.setValue("descassgrp", null, row);
        }
        // Runs whether or not anything was cleared, and reads descflexes back from the model so
        // the editable state matches the stored value.
        setDescAssgrpEnable((DynamicObject) model.getValue("descflexes", row), row);
    }

    /**
     * 各分录摘要核算维度的可录状态
     */
    public void setDescFlexesInit() {
        // The index counts up from 0 in the order getEntryEntity returns the entries.
        int row = 0;
        for (DynamicObject entry : voucherEditView.getVoucherEditModel().getEntryEntity("entries")) {
            setDescAssgrpEnable(entry.getDynamicObject("descflexes"), row++);
        }
    }
}
