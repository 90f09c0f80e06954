/*
 * Gives read and write access to one voucher entry by field key, whatever object holds the entry.
 */
package kd.fi.gl.business.vo.voucher;

/**
 * 凭证分录：按字段标识读写
 */
public interface IVoucherEntry {

    Object getValue(String field);

    void setValue(String field, Object value);
}
