/*
 * Holds the gl_unacccurrent entity key; the private constructor prevents instances.
 */
package kd.fi.gl.constant.reciprocal;

/**
 * 未核销往来（不在往来记录 gl_acccurrent 中的往来初始数据）
 */
public class UnAcccurrent {

    /** 实体 */
    public static final String ENTITY = "gl_unacccurrent";

    private UnAcccurrent() {
    }
}
