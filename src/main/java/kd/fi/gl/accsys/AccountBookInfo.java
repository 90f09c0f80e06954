/*
 * Immutable snapshot of one accounting book's settings (type, period type and current, start and
 * cash-flow start periods, base currency, account table, exchange-rate table, budget and
 * business-unit flags). It is built either by querying gl_accountbook by org and book type, or
 * from a row already read by AccSysUtil. Only the accounting-system id is read lazily, with a
 * fresh query on each call.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计账簿信息：核算组织与账簿类型确定的会计账簿（gl_accountbook）：账簿类型、期间类型和当前期间，本位币、科目表、汇率表
 */
public class AccountBookInfo {

    /**
     * Unlike AccSysUtil's field list, org is not selected here, because the public constructor
     * takes orgId as an argument.
     */
    private static final String FIELDS = "bookstype,periodtype,curperiod,basecurrency,accounttable,isbudget,exratetable,cashinitperiod,isbizunit,startperiod";

    private final long bookTypeId;

    private final long periodTypeId;

    private final long curPeriodId;

    private final long baseCurrencyId;

    private final long accountTableId;

    /**
     * A single query runs here. When no book exists for the org and type, every id is 0 and both
     * flags are false, but orgId and bookTypeId still keep the arguments.
     */
    public AccountBookInfo(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", FIELDS,
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        this.bookTypeId = bookTypeId;
        this.periodTypeId = book == null ? 0L : book.getLong("periodtype");
        this.curPeriodId = book == null ? 0L : book.getLong("curperiod");
        this.cashinitPeriodId = book == null ? 0L : book.getLong("cashinitperiod");
        this.baseCurrencyId = book == null ? 0L : book.getLong("basecurrency");
        this.accountTableId = book == null ? 0L : book.getLong("accounttable");
        this.budget = book != null && book.getBoolean("isbudget");
        this.orgId = orgId;
        this.exrateTableId = book == null ? 0L : book.getLong("exratetable");
        this.bizUnit = book != null && book.getBoolean("isbizunit");
        this.startPeriodId = book == null ? 0L : book.getLong("startperiod");
    }

    /**
     * The row must carry org and every column in FIELDS; the rows from AccSysUtil's enabledBooks
     * do. A missing column makes these reads fail.
     */
    AccountBookInfo(DynamicObject book) {
        this.bookTypeId = book.getLong("bookstype");
        this.periodTypeId = book.getLong("periodtype");
        this.curPeriodId = book.getLong("curperiod");
        this.cashinitPeriodId = book.getLong("cashinitperiod");
        this.baseCurrencyId = book.getLong("basecurrency");
        this.accountTableId = book.getLong("accounttable");
        this.budget = book.getBoolean("isbudget");
        this.orgId = book.getLong("org");
        this.exrateTableId = book.getLong("exratetable");
        this.bizUnit = book.getBoolean("isbizunit");
        this.startPeriodId = book.getLong("startperiod");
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

    /**
     * 账簿的本位币；没有时为 0
     */
    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    /**
     * 账簿当前使用的科目表；没有时为 0
     */
    public long getAccountTableId() {
        return accountTableId;
    }

    /** 是否启用预算会计的账簿 */
    private final boolean budget;

    public boolean isBudget() {
        return budget;
    }

    private final long orgId;

    private final long exrateTableId;

    public long getOrgId() {
        return orgId;
    }

    /**
     * 账簿的汇率表；没有时为 0
     */
    public long getExrateTableId() {
        return exrateTableId;
    }

    /**
     * 账簿所属的会计体系；没有时为 0
     */
    public long getAccountingsysId() {
        // This queries the book on every call, by the stored org and type, so it reflects the
        // current row rather than the snapshot.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accountingsys",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accountingsys");
    }

    /** 账簿的组织是否为业务单元（实体组织，非虚体） */
    private final boolean bizUnit;

    public boolean isIsbizunit() {
        return bizUnit;
    }

    /** 账簿的启用期间；没有时为 0 */
    private final long startPeriodId;

    public long getStartPeriodId() {
        return startPeriodId;
    }
}
