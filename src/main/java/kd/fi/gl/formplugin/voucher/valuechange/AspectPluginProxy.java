/*
 * Each fire method hands one lambda to PluginProxy.callReplace, which runs it against the
 * IVoucherEditAspect plugins of the extension point. The lambda calls the matching callback and
 * returns null as its result, and the same args object is passed to every aspect.
 */
package kd.fi.gl.formplugin.voucher.valuechange;

import kd.bos.extplugin.PluginProxy;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * 通知安装在凭证编辑扩展点上的分录切面；值改变被某个切面取消后不再通知其它切面
 */
public class AspectPluginProxy {

    private final PluginProxy<IVoucherEditAspect> proxy = PluginProxy.create(null, IVoucherEditAspect.class,
            "kd.sdk.fi.gl.extpoint.voucher.IVoucherEditAspect", null);

    public void fireOnInit(InitRowsEventArgs args) {
        proxy.callReplace(aspect -> {
            aspect.onInit(args);
            return null;
        });
    }

    public void fireOnUpdate(UpdateRowEventArgs args) {
        proxy.callReplace(aspect -> {
            // The cancel flag is checked before each aspect, so once one aspect cancels the
            // update, later aspects are skipped; the other events have no such check.
            if (!args.isCancel()) {
                aspect.onUpdate(args);
            }
            return null;
        });
    }

    public void fireOnCreate(CreateRowEventArgs args) {
        proxy.callReplace(aspect -> {
            aspect.onCreate(args);
            return null;
        });
    }

    public void fireOnDelete(DeleteRowEventArgs args) {
        proxy.callReplace(aspect -> {
            aspect.onDelete(args);
            return null;
        });
    }
}
