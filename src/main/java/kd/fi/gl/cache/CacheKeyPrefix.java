package kd.fi.gl.cache;

/**
 * 缓存键前缀
 */
public enum CacheKeyPrefix {
    /** 凭证编辑中的科目版本替换结果 */
    GL_ACCOUNT_REPLACE_VOUCHER_EDIT,
    /** 核算维度替换结果 */
    GL_ASSGRP_ID_REPLACE
}
