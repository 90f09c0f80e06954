/*
 * Visibility values for list columns: hide is 0, show is 1.
 */
package kd.fi.gl.enums;

/**
 * 列表列的可见性取值
 */
public enum ControlVisible {
    hide(0), show(1);

    public final int value;

    ControlVisible(int value) {
        this.value = value;
    }
}
