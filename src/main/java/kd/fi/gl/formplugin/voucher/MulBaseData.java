/*
 * This is an immutable pair from a multi-select basedata link table: the owning row's key and the
 * selected basedata's key.
 */
package kd.fi.gl.formplugin.voucher;

/**
 * 多选基础资料的一行关联：所属单据（分录、子分录）的主键与所选基础资料的主键
 */
public class MulBaseData {

    private final Object fid;
    private final Object fBaseDataId;

    public MulBaseData(Object fid, Object fBaseDataId) {
        this.fid = fid;
        this.fBaseDataId = fBaseDataId;
    }

    public Object getFid() {
        return fid;
    }

    public Object getfBaseDataId() {
        return fBaseDataId;
    }
}
