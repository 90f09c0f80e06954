/*
 * Holds a per-thread flag marking whether the current operation comes from voucher editing.
 */
package kd.fi.gl.common;

/**
 * 凭证操作选项：本线程的操作是否来自凭证编辑界面
 */
public class VoucherOpOption {

    private static final ThreadLocal<Boolean> EDIT_ACTION = new ThreadLocal<>();

    public static void setEditAction(Boolean editAction) {
        EDIT_ACTION.set(editAction);
    }
}
