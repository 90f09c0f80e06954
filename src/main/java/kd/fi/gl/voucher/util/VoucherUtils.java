package kd.fi.gl.voucher.util;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

/**
 * 凭证状态工具
 */
public class VoucherUtils {

    /**
     * 影像审核是否可用：按分界点（submit 提交后、audit 审核后、check 复核后、post 过账后）与凭证状态判断
     */
    public static boolean imageReviewIsEnable(String demarcation, String billStatus, String checkStatus, boolean isPost) {
        switch (demarcation == null ? "submit" : demarcation) {
            case "audit":
                return "C".equals(billStatus);
            case "check":
                return "1".equals(checkStatus);
            case "post":
                return isPost;
            default:
                return "B".equals(billStatus) || "C".equals(billStatus);
        }
    }

    /**
     * 凭证状态名称
     */
    public static String getVchStatusDesc(String billStatus) {
        switch (billStatus == null ? "" : billStatus) {
            case "A":
                return ResManager.loadKDString("暂存", "VoucherUtils_0", GLApp.instance.formpluginModule());
            case "B":
                return ResManager.loadKDString("已提交", "VoucherUtils_1", GLApp.instance.formpluginModule());
            case "C":
                return ResManager.loadKDString("已审核", "VoucherUtils_2", GLApp.instance.formpluginModule());
            default:
                return billStatus;
        }
    }
}
