package kd.fi.gl.formplugin.voucher.cashflow;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证的现金流量汇总
 */
public interface ICashflowInfo {

    /**
     * 汇总凭证的现金、损益发生额和已指定的现金流量金额
     *
     * @param voucher  凭证（或凭证模板）
     * @param localSet 是否本方指定
     */
    Result calCfInfo(DynamicObject voucher, boolean localSet);
}
