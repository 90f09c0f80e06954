/*
 * Common basedata field keys; Entity_Enable.key is the enable status field.
 */
package kd.fi.gl.constant.basedata;

/**
 * 基础资料的通用字段
 */
public enum BaseDataConstant {

    /** 启用状态 */
    Entity_Enable("enable");

    public final String key;

    BaseDataConstant(String key) {
        this.key = key;
    }
}
