/*
 * Extension hook for voucher entry events. Each method has an empty default, so an implementation
 * overrides only the events it needs, and an event it does not override does nothing.
 */
package kd.fi.gl.formplugin.voucher.valuechange;

import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * 凭证编辑分录的切面（扩展插件）：分录绑定、值改变（可取消）、新增、删除时被通知
 */
public interface IVoucherEditAspect {

    default void onInit(InitRowsEventArgs args) {
    }

    default void onUpdate(UpdateRowEventArgs args) {
    }

    default void onCreate(CreateRowEventArgs args) {
    }

    default void onDelete(DeleteRowEventArgs args) {
    }
}
