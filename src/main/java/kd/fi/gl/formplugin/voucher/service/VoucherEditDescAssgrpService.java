package kd.fi.gl.formplugin.voucher.service;

import kd.bos.dataentity.entity.DynamicObject;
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
            visible = visible || entry.getDynamicObject("descflexes") != null;
        }
        voucherEditView.getVchFormView().setVisible(visible, "descflexes", "descassgrp");
        return visible;
    }
}
