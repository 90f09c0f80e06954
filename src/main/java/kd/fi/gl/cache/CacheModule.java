package kd.fi.gl.cache;

/**
 * 缓存模块
 */
public enum CacheModule {

    /** 核算体系 */
    accSys
}
