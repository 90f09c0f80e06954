/*
 * Binds one row index of the form's data model to IVoucherEntry, so reads and writes for that row
 * go through the model, and the model's own value-change handling applies to writes.
 */
package kd.fi.gl.business.vo.voucher.wrap;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;

/**
 * 界面模型上的一行凭证分录（entries）：通过模型读写，写入会触发值改变事件
 */
public class DataModelEntryWrap implements IVoucherEntry {

    /**
     * The index is fixed at construction. If rows are inserted or deleted above it, the wrapper
     * then points at whichever row has this index.
     */
    private final int rowIndex;

    private final IDataModel model;

    public DataModelEntryWrap(int rowIndex, IDataModel model) {
        this.rowIndex = rowIndex;
        this.model = model;
    }

    @Override
    public Object getValue(String field) {
        return model.getValue(field, rowIndex);
    }

    @Override
    public void setValue(String field, Object value) {
        model.setValue(field, value, rowIndex);
    }
}
