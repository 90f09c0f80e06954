/*
 * Five check items of the notice check scheme, each with a code and, for both the item name and
 * its explanation, a default text with a resource key. The getters resolve the localized text from
 * the "fi-gl-common" resources on every call, and the static lookup maps a stored code back to its
 * constant.
 */
package kd.fi.gl.notice.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来通知单勾稽方案的勾稽项：编码、勾稽项名称与勾稽说明。
 */
public enum ACNoticeCheckTypeEnum {
    /**
     * Each code equals its constant's name, so a lookup by code finds the constant whose name is
     * that string.
     */
    SAMEVCHANDRORGCHECK("SAMEVCHANDRORGCHECK", "同凭证", "ACNoticeCheckTypeEnum_0", "发送与接收通知单来自同一张凭证。", "ACNoticeCheckTypeEnum_1"),
    SAMERECEIVEORGAPCHECK("SAMERECEIVEORGAPCHECK", "不同凭证", "ACNoticeCheckTypeEnum_2", "发送与接收通知单来自不同凭证。", "ACNoticeCheckTypeEnum_3"),
    DAPCHECK("DAPCHECK", "DAP关系", "ACNoticeCheckTypeEnum_4", "发送与接收通知单的凭证存在DAP关系。", "ACNoticeCheckTypeEnum_5"),
    VOUCHERAGAINSTCHECK("VOUCHERAGAINSTCHECK", "冲销凭证", "ACNoticeCheckTypeEnum_6", "通知单的凭证与其冲销凭证。", "ACNoticeCheckTypeEnum_7"),
    TIMESEQUENCECHECK("TIMESEQUENCECHECK", "双方勾稽", "ACNoticeCheckTypeEnum_8", "发送与接收双方勾稽。", "ACNoticeCheckTypeEnum_9");

    private final String code;
    private final String itemDesc;
    private final String itemDescId;
    private final String checkDesc;
    private final String checkDescId;

    ACNoticeCheckTypeEnum(String code, String itemDesc, String itemDescId, String checkDesc, String checkDescId) {
        this.code = code;
        this.itemDesc = itemDesc;
        this.itemDescId = itemDescId;
        this.checkDesc = checkDesc;
        this.checkDescId = checkDescId;
    }

    /**
     * Loads the text on each call without caching, so the result follows the current request's
     * language.
     */
    public String getItemDesc() {
        return ResManager.loadKDString(itemDesc, itemDescId, "fi-gl-common", new Object[0]);
    }

    public String getCheckDesc() {
        return ResManager.loadKDString(checkDesc, checkDescId, "fi-gl-common", new Object[0]);
    }

    /** 按编码取勾稽项，未知编码返回 null。 */
    public static ACNoticeCheckTypeEnum getACNoticeCheckTypeEnumByCode(String code) {
        // Linear scan over five values. The code field is the receiver of equals, so a null
        // argument returns null instead of throwing.
        for (ACNoticeCheckTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
