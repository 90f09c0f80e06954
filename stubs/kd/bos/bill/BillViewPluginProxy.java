// Stand-in for the platform's plugin proxy of a bill view.
package kd.bos.bill;

import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;

public class BillViewPluginProxy extends FormViewPluginProxy {
    public BillViewPluginProxy(List<AbstractFormPlugin> plugIns) {
        super(plugIns);
    }
}
