package kd.fi.gl.constant.voucher;

/**
 * 用户操作记录类型
 */
public enum RecordType {

    /** 总账首页公告不再提示 */
    SHOW_HOME_NOTICE,
    /** 凭证编辑通知面板不再提示 */
    SHOW_NOTICE
}
