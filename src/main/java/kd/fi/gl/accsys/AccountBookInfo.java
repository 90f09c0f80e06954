package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算体系中的账簿：账簿类型和当前期间
 */
public class AccountBookInfo {

    private final long bookTypeId;

    private final long curPeriodId;

    AccountBookInfo(DynamicObject book) {
        this.bookTypeId = book.getLong("bookstype");
        this.curPeriodId = book.getLong("curperiod");
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }
}
