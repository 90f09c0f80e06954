package kd.fi.gl.report.accbalance.v2.model;

/**
 * 科目余额表（新版）行类型
 */
public enum RowType {
    /** 明细行 */
    DEFAULT,
    /** 科目小计 */
    ACCT_SUMMARY,
    /** 币别小计 */
    CURR_SUMMARY,
    /** 明细维度小计 */
    DETAIL_SUMMARY,
    /** 组织小计 */
    ORG_SUMMARY,
    /** 合计 */
    TOTAL
}
