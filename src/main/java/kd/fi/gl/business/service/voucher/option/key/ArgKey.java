package kd.fi.gl.business.service.voucher.option.key;

/**
 * 凭证选项
 */
public enum ArgKey {

    /** 按业务日期取汇率 */
    ratebybizdate
}
