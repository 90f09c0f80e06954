/*
 * Static helpers on voucher state: whether image review is available at the configured point, the
 * localized name of a bill status, and resetting a row's cash-flow fields.
 */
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
        // A null demarcation is treated as submit, and any unrecognized value also falls to the
        // default branch.
        switch (demarcation == null ? "submit" : demarcation) {
            case "audit":
                return "C".equals(billStatus);
            case "check":
                return "1".equals(checkStatus);
            case "post":
                return isPost;
            default:
                // B or C passes, so a voucher already audited still qualifies under submit.
                return "B".equals(billStatus) || "C".equals(billStatus);
        }
    }

    /**
     * 凭证状态名称
     */
    public static String getVchStatusDesc(String billStatus) {
        // Null maps to "" only for the switch; unknown codes, including null, are returned
        // unchanged.
        switch (billStatus == null ? "" : billStatus) {
            case "A":
                // The text is loaded by resource id in the form plugin module, so the returned
                // name is localized.
                return ResManager.loadKDString("暂存", "VoucherUtils_0", GLApp.instance.formpluginModule());
            case "B":
                return ResManager.loadKDString("已提交", "VoucherUtils_1", GLApp.instance.formpluginModule());
            case "C":
                return ResManager.loadKDString("已审核", "VoucherUtils_2", GLApp.instance.formpluginModule());
            default:
                return billStatus;
        }
    }

    /**
     * 清空一行分录的现金流量：只清原币时清现金流量币别与原币金额，否则还清主表、附表项目及其核算维度和金额
     */
    public static void clearCashFlowRow(kd.bos.dataentity.entity.DynamicObject row, boolean isOnlyClearOri) {
        // Currency and original amounts are cleared in both modes. Amounts become zero rather than
        // null.
        row.set("maincfcurrency", null);
        row.set("maincforiamount", java.math.BigDecimal.ZERO);
        row.set("suppcforiamount", java.math.BigDecimal.ZERO);
        if (!isOnlyClearOri) {
            row.set("maincfitem", null);
            row.set("maincfassgrp", null);
            row.set("maincfamount", java.math.BigDecimal.ZERO);
            row.set("suppcfitem", null);
            row.set("suppcfamount", java.math.BigDecimal.ZERO);
        }
    }
}
