/*
 * Codes and descriptions of the reciprocal-data check types, looked up by code.
 */
package kd.fi.gl.enums;

/**
 * 往来数据检查修复的检查类型: 编码与描述
 */
public enum ReciprocalDataRepairEnum {
    /** 往来记录与其凭证分录不一致 */
    RECIPROCALVOUCHER("1", "往来记录与凭证分录不一致"),
    /** 科目表版本化后往来单位记录未结转 */
    RECIPROCALTRANSUNIT("2", "科目表版本化往来单位记录未结转");

    private final String code;

    private final String desc;

    ReciprocalDataRepairEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 按编码取检查类型; 没有时为 null
     */
    public static ReciprocalDataRepairEnum getDataRepairEnumByCode(String code) {
        // Matches by code string; null or an unknown code such as "3" yields null, so callers must
        // check the result.
        for (ReciprocalDataRepairEnum repairEnum : values()) {
            if (repairEnum.code.equals(code)) {
                return repairEnum;
            }
        }
        return null;
    }
}
