package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计账簿信息：核算组织与账簿类型确定的会计账簿（gl_accountbook）：账簿类型、期间类型和当前期间，科目表、本位币、汇率表
 */
public class AccountBookInfo {

    private static final String FIELDS = "bookstype,periodtype,curperiod,org,accounttable,basecurrency,exratetable,isbudget";

    private final long bookTypeId;

    private final long periodTypeId;

    private final long curPeriodId;

    public AccountBookInfo(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", FIELDS,
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        this.bookTypeId = bookTypeId;
        this.periodTypeId = book == null ? 0L : book.getLong("periodtype");
        this.curPeriodId = book == null ? 0L : book.getLong("curperiod");
        this.orgId = orgId;
        setBook(book);
    }

    AccountBookInfo(DynamicObject book) {
        this.bookTypeId = book.getLong("bookstype");
        this.periodTypeId = book.getLong("periodtype");
        this.curPeriodId = book.getLong("curperiod");
        this.orgId = book.getLong("org");
        setBook(book);
    }

    private final long orgId;

    private long accountTableId;

    private long baseCurrencyId;

    private long exrateTableId;

    private boolean budget;

    private void setBook(DynamicObject book) {
        if (book != null) {
            this.accountTableId = book.getLong("accounttable");
            this.baseCurrencyId = book.getLong("basecurrency");
            this.exrateTableId = book.getLong("exratetable");
            this.budget = book.getBoolean("isbudget");
        }
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * 账簿的科目表；未设科目表时为 0
     */
    public long getAccountTableId() {
        return accountTableId;
    }

    /**
     * 账簿的本位币
     */
    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    /**
     * 账簿的汇率表
     */
    public long getExrateTableId() {
        return exrateTableId;
    }

    /**
     * 是否预算账簿（政府会计的预算会计账簿）
     */
    public boolean isBudget() {
        return budget;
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
}
