/*
 * Codes used in account formulas to pick a balance, amount or quantity; each currency basis and
 * the quantity group have four constants in the same order: opening balance, debit, credit,
 * closing balance.
 */
package kd.fi.gl.enums.acct;

/**
 * 科目公式的取数类型：按币别口径（原币、本位币、集团本位币、第二本位币、第三本位币）和数量分组，
 * 每组有期初余额、借方发生额、贷方发生额、期末余额。
 */
public enum AcctFetchType {

    /**
     * Original-currency codes carry no prefix (C, JF, DF, Y); the other groups prefix them, e.g. B
     * for local currency giving BC, BJF, BDF, BY, and Q for quantity giving QC, QJF, QDF, QY.
     */
    FOR_BEGIN("C", "原币期初余额"),
    FOR_DEBIT("JF", "原币借方发生额"),
    FOR_CREDIT("DF", "原币贷方发生额"),
    FOR_END("Y", "原币期末余额"),

    LOC_BEGIN("BC", "本位币期初余额"),
    LOC_DEBIT("BJF", "本位币借方发生额"),
    LOC_CREDIT("BDF", "本位币贷方发生额"),
    LOC_END("BY", "本位币期末余额"),

    GRP_BEGIN("GC", "集团本位币期初余额"),
    GRP_DEBIT("GJF", "集团本位币借方发生额"),
    GRP_CREDIT("GDF", "集团本位币贷方发生额"),
    GRP_END("GY", "集团本位币期末余额"),

    SEC_BEGIN("SC", "第二本位币期初余额"),
    SEC_DEBIT("SJF", "第二本位币借方发生额"),
    SEC_CREDIT("SDF", "第二本位币贷方发生额"),
    SEC_END("SY", "第二本位币期末余额"),

    TRD_BEGIN("TC", "第三本位币期初余额"),
    TRD_DEBIT("TJF", "第三本位币借方发生额"),
    TRD_CREDIT("TDF", "第三本位币贷方发生额"),
    TRD_END("TY", "第三本位币期末余额"),

    QTY_BEGIN("QC", "期初数量"),
    QTY_DEBIT("QJF", "借方数量"),
    QTY_CREDIT("QDF", "贷方数量"),
    QTY_END("QY", "期末数量");

    /**
     * fetchType is the code written in formulas; name is the label returned by getName.
     */
    private final String fetchType;
    private final String name;

    AcctFetchType(String fetchType, String name) {
        this.fetchType = fetchType;
        this.name = name;
    }

    /** 取数类型编码（公式中写的值） */
    public String getFetchType() {
        return fetchType;
    }

    /** 取数类型名称 */
    public String getName() {
        return name;
    }

    /**
     * Each group getter returns a new array in opening, debit, credit, closing order, so callers
     * may index by position or change the array without affecting other callers.
     */
    public static AcctFetchType[] getForCurrencyFetchType() {
        return new AcctFetchType[] {FOR_BEGIN, FOR_DEBIT, FOR_CREDIT, FOR_END};
    }

    public static AcctFetchType[] getLocalCurrencyFetchType() {
        return new AcctFetchType[] {LOC_BEGIN, LOC_DEBIT, LOC_CREDIT, LOC_END};
    }

    public static AcctFetchType[] getGrpLocalCurrencyFetchType() {
        return new AcctFetchType[] {GRP_BEGIN, GRP_DEBIT, GRP_CREDIT, GRP_END};
    }

    public static AcctFetchType[] getSecLocalCurrencyFetchType() {
        return new AcctFetchType[] {SEC_BEGIN, SEC_DEBIT, SEC_CREDIT, SEC_END};
    }

    public static AcctFetchType[] getTrdLocalCurrencyFetchType() {
        return new AcctFetchType[] {TRD_BEGIN, TRD_DEBIT, TRD_CREDIT, TRD_END};
    }

    public static AcctFetchType[] getQuantityFetchType() {
        return new AcctFetchType[] {QTY_BEGIN, QTY_DEBIT, QTY_CREDIT, QTY_END};
    }
}
