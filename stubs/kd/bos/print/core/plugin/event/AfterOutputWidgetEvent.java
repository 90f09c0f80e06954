// Stand-in for the print engine's event after a widget is output: the widget, its page and its output value.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.field.Field;

public class AfterOutputWidgetEvent {
    private final String widgetKey;
    private final int pageIndex;
    private final Field outputValue;

    public AfterOutputWidgetEvent(String widgetKey, int pageIndex, Field outputValue) {
        this.widgetKey = widgetKey;
        this.pageIndex = pageIndex;
        this.outputValue = outputValue;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Field getOutputValue() {
        return outputValue;
    }
}
