package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计账簿信息：核算组织与账簿类型确定的会计账簿（gl_accountbook）：账簿类型、期间类型和当前期间
 */
public class AccountBookInfo {

    private static final String FIELDS = "bookstype,periodtype,curperiod,cashinitperiod";

    private final long bookTypeId;

    private final long periodTypeId;

    private final long curPeriodId;

    public AccountBookInfo(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", FIELDS,
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        this.bookTypeId = bookTypeId;
        this.periodTypeId = book == null ? 0L : book.getLong("periodtype");
        this.curPeriodId = book == null ? 0L : book.getLong("curperiod");
        this.cashinitPeriodId = book == null ? 0L : book.getLong("cashinitperiod");
    }

    AccountBookInfo(DynamicObject book) {
        this.bookTypeId = book.getLong("bookstype");
        this.periodTypeId = book.getLong("periodtype");
        this.curPeriodId = book.getLong("curperiod");
        this.cashinitPeriodId = book.getLong("cashinitperiod");
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    /**
     * 账簿的期间类型；没有账簿或账簿未设期间类型时为 0
     */
    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    private final long cashinitPeriodId;

    /**
     * 账簿的现金流量启用期间；未设时为 0
     */
    public long getCashinitPeriodId() {
        return cashinitPeriodId;
    }
}
