/*
 * Maps the stored voucher sourcetype codes to named constants and their localized display names.
 */
package kd.fi.gl.common;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 凭证来源类型（sourcetype）
 */
public enum VoucherSourceType {

    /** 手工录入 */
    MANUAL("0", "手工录入"),
    /** 期末处理（结转损益等）生成 */
    ENDING_PROCESS("1", "期末处理"),
    /** 导入 */
    IMPORT("2", "导入"),
    /** 机制凭证 */
    MECHANISM("4", "机制凭证"),
    /** 余额结转 */
    CARRY_OVER("c", "余额结转"),
    /** 冲销 */
    REVERSE("e", "冲销");

    /**
     * The code stored in sourcetype; CARRY_OVER and REVERSE use letters rather than digits.
     */
    private final String value;

    private final String name;

    VoucherSourceType(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否期末处理生成的凭证
     */
    public static boolean fromEndingProcess(String sourceType) {
        // Comparing from the constant side makes a null sourceType simply false.
        return ENDING_PROCESS.value.equals(sourceType);
    }

    /**
     * 来源类型的名称，未知的来源类型取其值
     */
    public static String getTypeName(String sourceType) {
        // Finds the constant by code and loads its name from the fi-gl-common resources under
        // VoucherSourceType_ plus the constant name, e.g. VoucherSourceType_REVERSE; an unknown
        // code such as "9" is returned unchanged, and null gives null.
        return Arrays.stream(values()).filter(type -> type.value.equals(sourceType)).findFirst()
                .map(type -> ResManager.loadKDString(type.name, "VoucherSourceType_" + type.name(), "fi-gl-common"))
                .orElse(sourceType);
    }
}
