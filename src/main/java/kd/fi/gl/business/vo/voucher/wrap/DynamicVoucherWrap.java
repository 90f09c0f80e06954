/*
 * Reads the organization id, book type id and booked date of a voucher data package straight from
 * the properties org_id, booktype_id and bookeddate.
 */
package kd.fi.gl.business.vo.voucher.wrap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证数据包
 */
public class DynamicVoucherWrap {

    private final DynamicObject voucher;

    public DynamicVoucherWrap(DynamicObject voucher) {
        this.voucher = voucher;
    }

    public long getOrgId() {
        return voucher.getLong("org_id");
    }

    public long getBookTypeId() {
        return voucher.getLong("booktype_id");
    }

    public java.util.Date getBookedDate() {
        return voucher.getDate("bookeddate");
    }
}
