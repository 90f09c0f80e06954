/*
 * Keeps each entry's business date (ebizdate) filled from the voucher's business date (bizdate),
 * and shows that column only when the general-ledger setting enables it. The setting is read
 * afresh on every call.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;

/**
 * 分录业务日期（ebizdate）：启用时显示该列，分录录入科目后、或业务日期被清空时取凭证业务日期
 */
public class VoucherEditBizDateService {

    private final VoucherEditView voucherEditView;

    public VoucherEditBizDateService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    private boolean isEnabled() {
        return GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
    }

    public void setVisibleOnBindData() {
        voucherEditView.getVchFormView().setVisible(isEnabled(), "ebizdate");
    }

    public void onAccountChanged(PropertyChangedArgs e) {
        // Only the first change in the set is read, and its row index picks the entry that is
        // checked and filled.
        int row = e.getChangeSet()[0].getRowIndex();
        IDataModel model = voucherEditView.getVoucherEditModel();
        if (isEnabled() && e.getChangeSet()[0].getNewValue() != null && model.getValue("ebizdate", row) == null) {
            model.setValue("ebizdate", model.getValue("bizdate"), row);
        }
    }

    public void onEntryBizDateChanged(PropertyChangedArgs e) {
        int row = e.getChangeSet()[0].getRowIndex();
        IDataModel model = voucherEditView.getVoucherEditModel();
        // Clearing the date on a row that already has an account refills it at once from bizdate,
        // so such a row cannot stay empty; a row without an account can.
        if (isEnabled() && e.getChangeSet()[0].getNewValue() == null && model.getValue("account", row) != null) {
            model.setValue("ebizdate", model.getValue("bizdate"), row);
        }
    }
}
