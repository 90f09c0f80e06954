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
    report
}
