package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计账簿信息：核算组织与账簿类型确定的会计账簿（gl_accountbook）
 */
public class AccountBookInfo {

    private final long periodTypeId;

    public AccountBookInfo(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "periodtype",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        this.periodTypeId = book == null ? 0L : book.getLong("periodtype");
    }

    /**
     * 账簿的期间类型；没有账簿或账簿未设期间类型时为 0
     */
    public long getPeriodTypeId() {
        return periodTypeId;
    }
}
