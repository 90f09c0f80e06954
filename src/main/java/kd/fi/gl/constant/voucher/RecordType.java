package kd.fi.gl.constant.voucher;

/**
 * 用户操作记录类型
 */
public enum RecordType {

    /** 总账首页公告不再提示 */
    SHOW_HOME_NOTICE
}
