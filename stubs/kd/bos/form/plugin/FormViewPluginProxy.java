// Stand-in for the platform's plugin proxy of a form view: the plugins the view drives, in order.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugIns;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<AbstractFormPlugin> getPlugIns() {
        return plugIns;
    }
}
