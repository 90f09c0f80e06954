// Stand-in for the print engine's plugin base: the print events, which do nothing until a plugin overrides them.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;

public abstract class AbstractPrintPlugin {
    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void afterOutputWidget(AfterOutputWidgetEvent evt) {
    }

    public void endExport(EndExportEvent evt) {
    }

    public void beforeLoadData(kd.bos.print.core.plugin.event.BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(kd.bos.print.core.plugin.event.AfterLoadDataEvent evt) {
    }

    private final java.util.Map<String, Object> extParam = new java.util.HashMap<>();

    /** The print request's extra parameters. */
    public java.util.Map<String, Object> getExtParam() {
        return extParam;
    }
}
