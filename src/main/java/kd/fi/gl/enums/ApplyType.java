/*
 * Template applytype codes exposed by getType: "0" for manual entry, "1" for electronic vouchers.
 */
package kd.fi.gl.enums;

/**
 * 凭证模板的受理类型（gl_templatevoucher.applytype）
 */
public enum ApplyType {

    /** 手工录入 */
    MANUAL("0"),
    /** 电子凭证 */
    ELECTRONIC("1");

    private final String type;

    ApplyType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
