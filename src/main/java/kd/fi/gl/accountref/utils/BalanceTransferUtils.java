/*
 * Builds the query condition that keeps only the account versions still valid on a given date, for
 * use when an account table's references are switched.
 */
package kd.fi.gl.accountref.utils;

import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * 余额转移（科目表引用切换）工具
 */
public class BalanceTransferUtils {

    private BalanceTransferUtils() {
    }

    /**
     * 科目在该日期有效的版本（失效日期不早于该日期）；没有日期时为 null（不限）
     */
    public static QFilter getAccountRefFilter(Date date) {
        return date == null ? null : new QFilter("enddate", ">=", date);
    }
}
