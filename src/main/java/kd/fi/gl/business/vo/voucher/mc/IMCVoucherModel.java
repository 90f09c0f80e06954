/*
 * Supplies what a multi-currency calculation reads: the voucher header, and the currency and
 * original debit and credit amounts of each row. It also takes back values written per row.
 */
package kd.fi.gl.business.vo.voucher.mc;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 多本位币计算所用的凭证数据
 */
public interface IMCVoucherModel {

    long getOrgId();

    long getBookTypeId();

    Date getBookedDate();

    long getCurrencyId(int rowIndex);

    BigDecimal getDebitOriAmt(int rowIndex);

    BigDecimal getCreditOriAmt(int rowIndex);

    void setValue(String key, Object value, int rowIndex);
}
