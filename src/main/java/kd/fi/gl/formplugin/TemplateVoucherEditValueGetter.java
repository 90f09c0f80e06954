/*
 * This redirects the inherited entry lookups (current row, row collection and row count) to the
 * template's voucherentity entry, through the voucherEditModel that the superclass constructor
 * sets up.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;

/**
 * 凭证模板编辑上取值：分录在 voucherentity
 */
public class TemplateVoucherEditValueGetter extends VoucherEditValueGetter {

    /**
     * All three overrides use this one key, so they read the same entry.
     */
    private static final String ENTRY_KEY = "voucherentity";

    public TemplateVoucherEditValueGetter(IDataModel model) {
        super(model);
    }

    @Override
    public int getEntriesCurrentRowIndex() {
        return voucherEditModel.getEntryCurrentRowIndex(ENTRY_KEY);
    }

    @Override
    public DynamicObjectCollection getVoucherEntries() {
        return voucherEditModel.getEntryEntity(ENTRY_KEY);
    }

    @Override
    public int getEntryCount() {
        return voucherEditModel.getEntryRowCount(ENTRY_KEY);
    }
}
