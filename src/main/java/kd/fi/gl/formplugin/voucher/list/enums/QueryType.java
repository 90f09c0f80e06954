package kd.fi.gl.formplugin.voucher.list.enums;

/**
 * 凭证列表的查询类型
 */
public enum QueryType {
    /** 开放接口列表 */
    RESTFULL_API_LIST,
    /** 引出 */
    EXPORT,
    /** 全选 */
    SELECT_ALL,
    /** 查询 */
    SEARCH,
    /** 计数（按分录或凭证） */
    GET_REAL_COUNT,
    /** 凭证计数 */
    GET_BILL_DATA_COUNT,
    /** 合计 */
    GET_SUMMARY_RESULTS
}
