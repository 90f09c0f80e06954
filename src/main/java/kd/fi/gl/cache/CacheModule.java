package kd.fi.gl.cache;

/**
 * 缓存分区（模块）
 */
public enum CacheModule {
    /** 业务凭证启用参数 */
    ISBIZVOUCHER,

    /** 核算体系 */
    accSys,
    /** 报表 */
    report,
    /** 开放接口凭证列表（计数） */
    RestFull_Voucher_List,
    /** 凭证列表查询（按列表页面） */
    voucherList
}
