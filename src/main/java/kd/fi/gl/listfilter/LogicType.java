/*
 * Logic that joins the children of a group node in the condition tree.
 */
package kd.fi.gl.listfilter;

/**
 * 逻辑运算类型
 */
public enum LogicType {
    AND,
    OR
}
