package kd.fi.gl.business.service.voucher.option.key;

/**
 * 凭证选项
 */
public enum ArgKey {

    /** 按业务日期取汇率 */
    ratebybizdate,
    /** 新增凭证以系统日期为记账日期 */
    isusesystime,
    /** 录入科目后自动平衡 */
    isautobalance,
    /** 审核后自动跳到下一张 */
    isautomovedown,
    /** 自动保存 */
    autosave,
    /** 日期变化后更新汇率 */
    updaterate,
    /** 点击分录自动显示科目余额 */
    autoshowbal
}
