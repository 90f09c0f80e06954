/*
 * Immutable snapshot of the anti-post parameter. getAntiPostInfo is the only way to get one; it
 * reads the GL app parameter each time it is called and treats an absent value as false.
 */
package kd.fi.gl.voucher.antipost;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLApp;

/**
 * 反过账的支持情况：总账参数 fi.gl.voucher.unsupportantipost 为真时不支持反过账
 */
public class AntiPostInfo {

    private final boolean unsupported;

    private AntiPostInfo(boolean unsupported) {
        this.unsupported = unsupported;
    }

    public static AntiPostInfo getAntiPostInfo() {
        return new AntiPostInfo(BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.voucher.unsupportantipost", false));
    }

    /**
     * 是否不支持反过账
     */
    public boolean isUnsupported() {
        return unsupported;
    }
}
