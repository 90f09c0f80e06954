// Stand-in for the print engine's event after a grid widget is output on a page: the grid with its output rows.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.model.widget.grid.PWGrid;

public class AfterOutputGridEvent extends AfterOutputWidgetEvent {
    private final PWGrid widget;

    public AfterOutputGridEvent(String widgetKey, int pageIndex, PWGrid widget) {
        super(widgetKey, pageIndex, null);
        this.widget = widget;
    }

    public PWGrid getWidget() {
        return widget;
    }
}
